package cn.dradaria.neoshare.pay.sign;

import cn.dradaria.neoshare.constants.ApiConfig;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs a third-party mall order for the pay component: the MD5 (lower-case hex) of the order's
 * fields as a sorted query string (PaySignUtil) followed by "&key=" and the app secret.
 */
public class PaySigner {

    public static String sign(String uid, String orderId, String productName, String productDes,
                              String productNum, String amount, String dataTimestamp) {
        Map<String, String> fields = new HashMap<>();
        fields.put("uid", uid);
        fields.put("cp_order_id", orderId);
        fields.put("product_name", productName);
        fields.put("product_des", productDes);
        fields.put("number", productNum);
        fields.put("amount", amount);
        fields.put("data_timestamp", dataTimestamp);
        String content = PaySignUtil.buildSortedQuery(fields) + "&key=" + ApiConfig.secondaryAppSecret;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
