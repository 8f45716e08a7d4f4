package cn.dradaria.neoshare.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.dradaria.neoshare.pay.model.PayOrder;
import cn.dradaria.neoshare.pay.sign.PaySignUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mall's order as the pay screen reads it, and the sorted query that its signature is made from. */
@RunWith(RobolectricTestRunner.class)
public class PayOrderTest {

    @Test
    public void orderFromTheMallPageWithAndWithoutAUnitPrice() {
        PayOrder order = PayOrderParser.parse("{\"cp_order_id\":\"o-9\",\"product_name\":\"Prints\",\"product_des\":\"A4\","
                + "\"amount\":30.0,\"product_num\":3,\"data_timestamp\":\"1700000000\"}");
        assertEquals("o-9", order.getOrderId());
        assertEquals(3, order.getProductNum());
        assertEquals(10.0, order.getProductPrice(), 0.0001);

        order = PayOrderParser.parse("{\"cp_order_id\":\"o-10\",\"amount\":30.0,\"product_num\":3,\"product_price\":12.5}");
        assertEquals(12.5, order.getProductPrice(), 0.0001);

        assertNull(PayOrderParser.parse("not json"));
    }

    @Test
    public void signedQueryIsSortedAndLeavesOutSignaturesAndEmptyValues() {
        Map<String, String> fields = new HashMap<>();
        fields.put("uid", "42");
        fields.put("amount", "30.0");
        fields.put("sign", "old");
        fields.put("sign_type", "MD5");
        fields.put("product_des", "");
        fields.put("cp_order_id", "o-9");
        assertEquals("amount=30.0&cp_order_id=o-9&uid=42", PaySignUtil.buildSortedQuery(fields));
    }
}
