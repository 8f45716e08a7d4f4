/*
 * Reads an income summary object into an IncomeModel. The balance and income amounts arrive as
 * strings and are parsed to doubles, while the sale state and the number of pictures on sale are
 * integers.
 */
package cn.dradaria.neoshare.network.request.parser2;

import android.text.TextUtils;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.sell.model.IncomeModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBalanceParser extends JsonBaseParser {
    private IncomeModel balance;

    @Override
    public Object getParsedResult() {
        return getBalance();
    }

    public IncomeModel getBalance() {
        return balance;
    }

    @Override
    protected void parseData(String json) throws JSONException {
    	// A null or empty body leaves balance unassigned, so getBalance returns null on a fresh
    	// parser.
    	if (!TextUtils.isEmpty(json)) {	
    		balance=new IncomeModel();
    		JSONObject balanceJson = new JSONObject(json);
            // Double.parseDouble throws NumberFormatException on non-numeric text: "12.5" gives
            // 12.5, but "" fails.
            balance.setBalance(Double.parseDouble(balanceJson.getString("balance")));
            balance.setSignState(balanceJson.getInt("sale_state"));
            balance.setPicNumSelling(balanceJson.getInt("num_on_sale"));
            balance.setAccumulatedIncome(Double.parseDouble(balanceJson.getString("accumulated_income")));
            balance.setLastMonthIncome(Double.parseDouble(balanceJson.getString("last_month_income")));
    	}    	  
    }
}
