/*
 * Plain holder for one order, filled by PayOrderParser and read by ThirdMallPayHelper to build the
 * pay request and its signature.
 */
package cn.dradaria.neoshare.pay.model;

/**
 * 订单信息
 */

public class PayOrder {

    private String orderId;
    private String productName;
    private String productDes;
    /**
     * Order total. When the JSON lacks product_price, the parser sets productPrice to amount /
     * productNum.
     */
    private double amount;
    private int productNum;
    /**
     * Kept as the raw JSON string. doPay sends this same text as data_timestamp and also passes it
     * to PaySigner.sign.
     */
    private String dataTimestamp;
    /**
     * Unit price, sent as price. It is not among the signed fields.
     */
    private double productPrice;


    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDes() {
        return productDes;
    }

    public void setProductDes(String productDes) {
        this.productDes = productDes;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getProductNum() {
        return productNum;
    }

    public void setProductNum(int productNum) {
        this.productNum = productNum;
    }

    public String getDataTimestamp() {
        return dataTimestamp;
    }

    public void setDataTimestamp(String dataTimestamp) {
        this.dataTimestamp = dataTimestamp;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and numbers are printed bare, so a null text
        // field shows as 'null' inside quotes.
        return "PayOrder{" +
                "orderId='" + orderId + '\'' +
                ", productName='" + productName + '\'' +
                ", productDes='" + productDes + '\'' +
                ", amount=" + amount +
                ", productNum=" + productNum +
                ", dataTimeStamp='" + dataTimestamp + '\'' +
                ", productPrice=" + productPrice +
                '}';
    }
}
