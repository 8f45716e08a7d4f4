/*
 * Holds mutable static settings used by the payment code: timeouts, a cached byte buffer, a
 * default flag, an RSA public key, app ids, and the string keys for request parameters.
 */
package cn.dradaria.componentsdk.pay;

public class PayConstants {
    public static int connectTimeout = 15000;
    public static int readTimeout = 20000;

    /**
     * Cached bytes.
     */
    public static byte[] cachedBytes = null;

    public static byte defaultFlag = 0;

    /**
     * RSA public key
     */
    public static String rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDrmav30i8/RSX1+uxrOtVXa368s6tuY1aG"
                                        + "166qqdVdYwEEt2zqWiidl/G9m8XBP321NvuWpgtiPB+rTd18PtUKeG1GT2O8lA27GrJFHgGWiq"
                                        + "k30C4AGS9GXk7lED3d/gcnjWrUG2jY4JutqdAVm1HB7Y5sV50ZrAuCwhcvvZpXsQIDAQAB";
    public static String wxAppId = "YOUR_WX_APP_ID";
    public static String qqAppId = "YOUR_QQ_APP_ID";
    /**
     * This is built once, when the class loads, from the value qqAppId has at that moment.
     * Assigning qqAppId later does not update this scheme.
     */
    public static String qwalletScheme = "qwallet" + qqAppId;

    public  static String keySerialNumber = "serialNumber";
    public  static String keyTokenId = "tokenId";
    public  static String keyPubAcc = "pubAcc";
    public  static String keyPubAccHint = "pubAccHint";
    public  static String keyNonce = "nonce";
    public  static String keyTimeStamp = "timeStamp";
    public  static String keyBargainorId = "bargainorId";
    public  static String keySig = "sig";
    public  static String keySigType = "sigType";

}
