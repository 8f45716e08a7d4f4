/*
 * Wraps a raw image reply: parse treats any non-empty byte array as success with code 0 and
 * decodes it into a Bitmap, and gives code -1 for a null or empty array.
 */
package cn.dradaria.accountsdk.http.model;

import android.graphics.Bitmap;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ImageCodeResponse extends BaseResponse {

    private Bitmap mImage;

    public ImageCodeResponse(int errorCode) {
        super(errorCode);
    }

    public ImageCodeResponse(int errorCode, String msg) {
        super(errorCode, msg);
    }

    public Bitmap getImage() {
        return mImage;
    }

    private void setImage(byte[] data) {
        try {
            // Decoding errors are only logged; if no bitmap results, getImage returns null while
            // the code stays 0, so check the image as well as the code.
            mImage = BitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ImageCodeResponse parse(byte[] binData) {
        ImageCodeResponse result;
        if (binData != null && binData.length > 0) {
            result = new ImageCodeResponse(0);
            result.setImage(binData);
        } else {
            result = new ImageCodeResponse(-1);
        }
        return result;
    }
}
