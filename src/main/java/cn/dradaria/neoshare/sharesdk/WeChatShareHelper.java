/*
 * Shares a web page link to WeChat. share() checks the WeChat client, then an AsyncTask on the
 * thread-pool executor builds a WXMediaMessage with a 100x100 thumbnail and sends it through
 * WXApi. shareType decides whether the API-level check runs and also serves as the request's scene
 * and transaction prefix. Nothing is returned to the caller; failures end in a toast or a printed
 * exception.
 */
package cn.dradaria.neoshare.sharesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

public class WeChatShareHelper {
    /**
     * Defaults to 1 but is always overwritten by the constructor. Type 1 is the only value that
     * also requires the API-level check in share().
     */
    private int shareType = 1;
    private Context context;

    public WeChatShareHelper(Context context, int shareType) {
        this.context = context;
        this.shareType = shareType;
    }

    /**
     * 在子线程中下载缩略图并分享网页给微信.
     */
    public void share(ForwardInfo info) {
        NeoLog.debug("devlog", "WXshare " + info.toString());
        // Installation is checked first, so a missing client shows only the not-installed toast.
        // The API level is checked only for type 1.
        if(!isWeChatInstalled() || (shareType == 1 && ! isWeChatApiSupported())) {
            return;
        }
        // Arguments are passed by position as targetUrl, imageUrl, title, shareType, description.
        // shareMessage() reads them back by these same indexes, so both sides must change
        // together.
        new WXShareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                info.getTargetUrl(), info.getImageUrl(), info.getTitle(), shareType,info.getDescription());
    }

    private boolean isWeChatInstalled() {
        boolean isInstalled = true;
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(XApplication.getContext().getResources().getString(R.string.wxapp_not_installed));
            isInstalled = false;
        }
        return isInstalled;
    }

    private boolean isWeChatApiSupported() {
        boolean isApiSupported = true;
        if (WXApi.INSTANCE.getWXAppSupportAPI() < 0x21020001) {
            ToastUtil.showToast(XApplication.getContext().getResources().getString(R.string.share_wx_friends_not_support));
            isApiSupported = false;
        }
        return isApiSupported;
    }

    /**
     * Appends the current time in milliseconds to type, or uses the time alone when type is null.
     * For example, "1:" gives "1:" followed by the millisecond count.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) :
                type + System.currentTimeMillis();
    }

    @Instrumented
    private class WXShareTask  extends AsyncTask{

        @Override
        protected Void doInBackground(Object[] objects) {
            return shareMessage(objects);
        }

        protected Void shareMessage(Object... params) {
            String targetUrl = (String) params[0];
            String imageUrl = (String) params[1];
            String title = (String) params[2];
            Integer shareType = (Integer) params[3];
            String description=(String) params[4];
            NeoLog.debug("devlog", "targetUrl: " + targetUrl + "\n" +"imageUrl: " + imageUrl+"\n"+"title: " + title+"\n"+"shareType: " + shareType+"\n"+"description: " + description);

            try {
                final WXMediaMessage msg = new WXMediaMessage();
                Bitmap bitmap = null;
                // The literal "app" selects the bundled drawable instead of a download. A failed
                // download, whether null or recycled, falls back to the same drawable.
                if(("app").equals(imageUrl)){
                    bitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(),R.drawable.xxss);
                }else {
                    bitmap = ImageLoader.INSTANCE.downloadOnly(context, imageUrl, 100, 100);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        NeoLog.info("WXShare", "width:" + bitmap.getWidth() + ";height:" + bitmap.getHeight());
                    } else {
                        bitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.xxss);
                    }
                }

                WXWebpageObject object = new WXWebpageObject(targetUrl);
                msg.mediaObject = object;
                // Whatever the source size, the thumbnail is forced to 100x100 before being turned
                // into bytes.
                bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
                msg.thumbData = BitmapUtil.bitmapToBytes(bitmap, true);
                msg.title = title;
                // A title longer than 50 characters is cut to its first 49. A null title throws
                // here, and the catch below drops the share.
                if (msg.title.length() > 50) {
                    msg.title = msg.title.substring(0, 49);
                }
                // A null description falls back to the title, which may already be truncated.
                if(description!=null){
                    msg.description=description;
                }else {
                    msg.description=msg.title;
                }

                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction(shareType+":");
                req.message = msg;
                // The scene sent to WeChat is the raw shareType.
                req.scene = shareType;
                WXApi.INSTANCE.sendReq(req);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
