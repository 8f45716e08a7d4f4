/*
 * Turns an order JSON string into a PayOrder and returns null when the text is not valid JSON.
 * Missing fields get the opt* defaults: empty string, NaN or 0.
 */
package cn.dradaria.neoshare.pay;

import cn.dradaria.neoshare.pay.model.PayOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderParser {

    public static PayOrder parse(String data) {

        PayOrder order = null;
        try {
            JSONObject dataObj = new JSONObject(data);
            order = new PayOrder();
            order.setOrderId(dataObj.optString("cp_order_id"));
            order.setProductName(dataObj.optString("product_name"));
            order.setProductDes(dataObj.optString("product_des"));
            order.setAmount(dataObj.optDouble("amount"));
            order.setProductNum(dataObj.optInt("product_num"));
            order.setDataTimestamp(dataObj.optString("data_timestamp"));
            if (dataObj.has("product_price")) {
                order.setProductPrice(dataObj.optDouble("product_price"));
            } else {
                // Without product_price, the unit price is derived: amount 30.0 and product_num 3
                // give 10.0. A product_num of 0 yields Infinity or NaN from the double division
                // rather than an exception.
                order.setProductPrice(order.getAmount() / order.getProductNum());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return order;
    }

}
