/*
 * Turns native URIs from the web page into app actions, chosen by the first path segment with case
 * ignored, with any id taken from the second. Most actions start an activity. showShare, close and
 * savecard go to the SchemeListener, and share opens a share popup. saveimage renders the web view
 * to a bitmap and writes it in the background, and sendFeed hands the images saved so far to
 * ShareReceiverActivity. An instance keeps its saved paths across calls, so images must be saved
 * before sendFeed can send them.
 */
package cn.dradaria.neoshare.web;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.view.ContestSharePopWindow;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SchemeHandler {
    
    /**
     * True from the save task's onPreExecute to its onPostExecute; the web view's touch listener
     * returns it, consuming touches while a screenshot is written.
     */
    private boolean isSaving = false;
    /**
     * Paths of screenshots written successfully, in save order; entries are only added, and
     * sendFeed reads them through collectSavedUris.
     */
    private List<String> savedPaths = new ArrayList<String>(8);

    public interface SchemeListener {
        void onShowShare();
        
        void onClose();
        
        void onSaveCard(Uri uri);
    }
 
    /**
     * Needs at least one path segment: segs.get(0) throws on an empty path, and get(1) throws for
     * the id-taking actions when the id is absent. Unknown actions do nothing. For example path
     * /album/7 opens AlbumDetailActivity with album id 7.
     */
    public void handle(final H5WebView webView, Context context, Uri uri, SchemeListener listener, long openTime) throws Exception {
        
        NeoLog.debug("SchemeUtil", uri.toString());
 
        List<String> segs = uri.getPathSegments();
        String action = segs.get(0);
        
        if ("login".equalsIgnoreCase(action)) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        }
        // 发送分享
        else if ("sendFeed".equalsIgnoreCase(action)) {
            // A null or empty list means nothing was saved or every saved file is gone, so the
            // user picks images in ImageSelectionActivity instead.
            List<Uri> list = collectSavedUris();
            if (list == null || list.size() == 0) {
                context.startActivity(new Intent(context, ImageSelectionActivity.class));
            } else {
                Intent intent = new Intent();
                // An explicit component in this package; queryIntentActivities confirms it
                // resolves before the images are attached and sent.
                intent.setComponent(new ComponentName(
                        "cn.dradaria.neoshare", "cn.dradaria.neoshare.share.ShareReceiverActivity"));
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.putExtra("from_H5_2017", true);
                
                List<ResolveInfo> rList = context.getPackageManager().queryIntentActivities(intent, 0); 
                if (rList == null || rList.size() == 0) {
                    ToastUtil.showToast("");
                } else {
                    // The cast holds because collectSavedUris builds an ArrayList, and Uri is
                    // Parcelable.
                    intent.putParcelableArrayListExtra(
                            Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) list);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } 
        else if ("topic".equalsIgnoreCase(action)) {
            // For path /topic/abc the subject extra is "abc".
            String subject = segs.get(1);
            Intent intent = new Intent(context, CircleTopicDetailActivity.class);
            intent.putExtra("subject", subject);
            context.startActivity(intent);
        } 
        else if ("album".equalsIgnoreCase(action)) {
            String albumId = segs.get(1);
            Intent intent = new Intent(context, AlbumDetailActivity.class);
            // Stored as a boxed Integer extra; non-numeric text throws NumberFormatException.
            intent.putExtra("neo_album_id", Integer.valueOf(albumId));
            context.startActivity(intent);
        } 
        else if ("tag".equalsIgnoreCase(action)) {
            String tagId = segs.get(1);
            NeoLabel label = new NeoLabel();
            // The tag and activity ids are parsed to int the same way and throw on non-numeric
            // text.
            label.setId(Integer.parseInt(tagId));
            label.setType("hot_tag");

            label.showLabelDetailActivity(context);
        } 
        else if ("activity".equalsIgnoreCase(action)) {
            String actionId = segs.get(1);
            Intent intent = new Intent(context, ContestActivity.class);
            intent.putExtra("action_id", Integer.parseInt(actionId));
            context.startActivity(intent);
        } 
        // 进入用户的个人主页
        else if ("user".equalsIgnoreCase(action)) {
            String userId = segs.get(1);
            ProfileInfoFragmentActivity.start(context, userId);
        } 
        else if ("feed".equalsIgnoreCase(action)) {
            String feedId = segs.get(1);
            Intent intent = new Intent(context, FeedDetailActivity.class);
            intent.putExtra("feed_id", feedId);
            context.startActivity(intent);
        } 
        else if ("showShare".equalsIgnoreCase(action)) {
            if (listener != null) {
                listener.onShowShare();
            }
        } 
        // 分享
        else if ("share".equalsIgnoreCase(action)) {
            // context must be an Activity here or the cast throws, and the popup is built only
            // when checkLoginAndNotify returns false. Title, description, thumbnail and target URL
            // come from the neoShare query parameters and may be null.
            if (!AccountPrefs.checkLoginAndNotify((Activity) context)) {
                NeoLog.debug("SchemeUtil", "share:" + uri);
                String title = uri.getQueryParameter("neoShareTitle");
                String description = uri.getQueryParameter("neoShareDescription");
                NeoLog.debug("SchemeUtil", "neoShareDescription:" + description);
                String imageUrl = uri.getQueryParameter("neoShareThumbImage");
                String targetUrl = uri.getQueryParameter("neoShareUrl");
                ForwardInfo.Builder builder = new ForwardInfo.Builder();
                builder.withTitle(title)
                       .withImageUrl(imageUrl)
                       .withTargetUrl(targetUrl)
                       .withDescription(description);
                
                ForwardInfo forwardInfo = new ForwardInfo(builder);
                Window window = ((Activity) context).getWindow();
                View rootView = window.getDecorView();
                ContestSharePopWindow sharePopWindow = new ContestSharePopWindow((Activity) context, forwardInfo, 5);
                // The popup is anchored on the window's decor view.
                sharePopWindow.show(rootView);
            }
        } 
        // 保存图片
        else if ("saveimage".equalsIgnoreCase(action)) {
            NeoLog.debug("SchemeUtil", "saveimage");
            // Each save sets a new listener, replacing any earlier one on the view.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return isSaving;
                }
            });
            // File.getName keeps only the last name component, and openTime is fixed per page, so
            // openTime 123 with segment card.jpg gives 123card.jpg. The same name saved again in
            // one visit yields the same base name, which the save task checks for an existing
            // file.
            String name = new File(segs.get(segs.size() - 1)).getName();
            String path = openTime + "" + name;
            saveScreenshot(webView, path);
        } 
        // 关闭当前页面
        else if ("close".equalsIgnoreCase(action)) {
            if (listener != null) {
                listener.onClose();
            }
        }
        // 保存卡片
        else if ("savecard".equalsIgnoreCase(action)) {
            if (listener != null) {
                listener.onSaveCard(uri);
            }
        }
    }
    
    /**
     * Draws the web view's visible area at its current size into an ARGB_8888 bitmap on the
     * calling thread; a zero width or height makes createBitmap throw. The file is then written by
     * an AsyncTask, with isSaving set for the length of the write.
     */
    private void saveScreenshot(H5WebView webView, final String path) {
        int w = webView.getWidth();
        int h = webView.getHeight();
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        final Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, w, h, paint);
        webView.draw(canvas);
        
        NeoLog.debug("SchemeUtil", "pathLast: " + path);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isSaving = true;
            }
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a background thread; an existing file at the target path is neither
                // rewritten nor added to savedPaths again.
                CommonUtils.ensureDirExists(Constant.screenShotPath);
                String filePath = CommonUtils.getNamedFilePath(path, "jpeg");
                File file = new File(filePath);
                if (file.isFile() && file.exists()) {
                    NeoLog.debug("SchemeUtil", "screen_shot avoid duplicate");
                } else {
                    // Only successful writes are recorded, so sendFeed never offers a file that
                    // failed to save.
                    boolean isSuccess = BitmapUtil.saveBitmapWithoutCompress(filePath, bitmap);
                    if (isSuccess) {
                        savedPaths.add(filePath);
                    }
                    NeoLog.debug("SchemeUtil", "screen_shot save isSuccess=" + isSuccess);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                isSaving = false;
            }
        }.execute();
    }
    
    /**
     * Returns null when nothing has been saved. Otherwise it returns a new ArrayList of file Uris
     * for saved paths that are still files, sorted by Uri.compareTo, which orders them by their
     * string form. The list may be empty when every file has been removed.
     */
    private List<Uri> collectSavedUris() {
        List<Uri> list = new ArrayList<Uri>();
        if (savedPaths == null || savedPaths.size() == 0) {
            list = null;
        }
        else {
            for (String str : savedPaths) {
                File file = new File(str);
                if (file.isFile() && file.exists()) {
                    list.add(Uri.fromFile(file));
                }
            }
            Collections.sort(list, new Comparator<Uri>() {
                @Override
                public int compare(Uri lhs, Uri rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }
        return list;
    }
}
