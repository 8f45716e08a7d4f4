/*
 * Sends a ForwardInfo to the Weibo client through the caller's IWeiboShareAPI. shareToWeibo() is
 * the only public entry point. It does nothing without an API object; otherwise it picks a
 * text-plus-image multi message or a text-only message by the client's reported API level. Both
 * paths fill the TextObject the same way and stamp the request transaction with the current time
 * in milliseconds.
 */
package cn.dradaria.neoshare.sharesdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.NeoLog;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;

public class WeiboShareHelper {

    private static final String TAG = WeiboShareHelper.class.getSimpleName();

    private void shareText(Activity activity, ForwardInfo info, IWeiboShareAPI weiboAPI) {
        WeiboMessage message = new WeiboMessage();
        TextObject textObject = new TextObject();
        // The description is always used as the body, even when null. Title and action URL are set
        // only when non-empty.
        textObject.text = info.getDescription();
        if(!TextUtils.isEmpty(info.getTitle())) {
            textObject.title = info.getTitle();
        }
        if(!TextUtils.isEmpty(info.getTargetUrl())) {
            textObject.actionUrl = info.getTargetUrl();
        }
        message.mediaObject = textObject;

        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = message;

        weiboAPI.sendRequest(activity, request);
    }

    private void shareMultiMessage(Activity activity, ForwardInfo info, String thumbPath, IWeiboShareAPI weiboAPI) {
        WeiboMultiMessage multiMessage = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        textObject.text = info.getDescription();
        if(!TextUtils.isEmpty(info.getTitle())) {
            NeoLog.info(TAG, "shareToWeibo hasTitle");
            textObject.title = info.getTitle();
        }
        if(!TextUtils.isEmpty(info.getTargetUrl())) {
            NeoLog.info(TAG, "shareToWeibo hasTargetUrl");
            textObject.actionUrl = info.getTargetUrl();
        }
        multiMessage.textObject = textObject;

        // The image is attached only when a thumbnail path is given, and the file is decoded
        // through BitmapUtil. With an empty path only the text is sent.
        if(!TextUtils.isEmpty(thumbPath)) {
            NeoLog.info(TAG, "shareToWeibo hasThumb");
            Bitmap bitmap = BitmapUtil.decodeThumbnailFile(thumbPath);
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(bitmap);
            multiMessage.imageObject = imageObject;
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = multiMessage;

        NeoLog.info(TAG, "shareToWeibo send");
        weiboAPI.sendRequest(activity, request);
    }

    public void shareToWeibo(Activity activity, ForwardInfo info, String thumbPath, IWeiboShareAPI weiboAPI) {
        NeoLog.info(TAG, "shareToWeibo " + info);
        NeoLog.info(TAG, "shareToWeibo thumbPath" + thumbPath);
        // A null API object makes the call a silent no-op: nothing is sent and nothing is logged
        // beyond the two lines above.
        if(weiboAPI != null) {
            // newer Weibo clients accept text plus image in one message
            if (weiboAPI.getWeiboAppSupportAPI() >= 10351) {
                shareMultiMessage(activity, info, thumbPath, weiboAPI);
            } else {
                // Older clients get the text-only message, so the thumbnail path is ignored.
                shareText(activity, info, weiboAPI);
            }
        }
    }


}
