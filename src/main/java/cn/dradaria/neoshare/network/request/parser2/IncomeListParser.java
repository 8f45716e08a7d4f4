/*
 * Parses a top-level JSON array of monthly bills into BillModel objects, one per element, through
 * parseIncome, and keeps the list for getIncomes. Each element must carry an id, a year, a month
 * and an income string that parses as a double.
 */
package cn.dradaria.neoshare.network.request.parser2;

import android.text.TextUtils;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.sell.model.BillModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeListParser extends JsonBaseParser{
    List<BillModel> incomes;

	@Override
	public Object getParsedResult() {
		return getIncomes();
	}

	public List<BillModel> getIncomes() {
		return incomes;
	}

	@Override
	protected void parseData(String json) throws JSONException {
        // For a null or empty body incomes is never assigned, so callers get null instead of an
        // empty list.
        if (!TextUtils.isEmpty(json)) {
            JSONArray incomeList = new JSONArray(json);
            int count = incomeList.length();
            // The list is presized to the number of array elements.
            incomes = new ArrayList<BillModel>(count);
            for (int i = 0; i < count; i++) {
                incomes.add(parseIncome(incomeList.getJSONObject(i)));
            }    
        }
	}
	
	private BillModel parseIncome(JSONObject json) throws JSONException {
        BillModel bill=new BillModel();
        if(json!=null){
            bill.setId(json.getString("id"));
            bill.setYear(json.getInt("year"));
            bill.setMonth(json.getInt("month"));
            bill.setIncome(Double.parseDouble(json.getString("income")));
        }
       
        return bill;
	}
}
