/*
 * Turns the response data, a JSON array of goods objects, into a list of Product, which
 * getParsedResult and getGoods both return.
 */
package cn.dradaria.neoshare.network.response;

import cn.dradaria.neoshare.discovery.model.Product;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsListParser extends JsonBaseParser {
    private static final String TAG = GoodsListParser.class.getSimpleName();
    private List<Product> goods;

    @Override
    public Object getParsedResult() {
        return getGoods();
    }

    public List<Product> getGoods() {
        return goods;
    }

    @Override
    public void parseData(String resDataStr) throws JSONException {
        // A fresh list is made on each call, so a reused parser keeps no earlier items. An element
        // that isn't an object makes getJSONObject throw, and the partly filled list is left in
        // place.
        goods = new ArrayList<Product>();
        JSONArray jsonArray = new JSONArray(resDataStr);
        int size = jsonArray.length();
        for (int i = 0; i < size; ++i) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            goods.add(parseGoodItem(jsonObject));
        }
    }

    /**
     * The opt getters don't throw on missing keys: an absent id becomes 0 and absent strings
     * become empty strings.
     */
    private Product parseGoodItem(JSONObject jsonObject) throws JSONException {
        Product product = new Product();
        product.setId(jsonObject.optInt("id"));
        product.setCode(jsonObject.optString("goodsCode"));
        product.setThumbUrl(jsonObject.optString("goodsThumbUrl"));
        product.setDetailUrl(jsonObject.optString("goodsDetailUrl"));
        product.setName(jsonObject.optString("goodsName"));
        product.setPrice(jsonObject.optString("goodsPrice"));
        return product;
    }
}
