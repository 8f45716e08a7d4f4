/*
 * Builds a shareable image card from a user, a cover URL, a timestamp and a sentence, then saves a
 * capture of the card's content layout as a PNG in a temporary file. bindData fills the views,
 * sizes the cover and starts the cover load. The load callback records success or failure per URL
 * in readyMap and resizes the cover to the loaded bitmap. shareCard reads that map and, while no
 * result exists, polls through the view's handler once a second. When the cover is ready it
 * captures the layout once and writes it on a background thread, which posts the path back to the
 * handler for a toast and a media scan; runningCount keeps saves from overlapping.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AnnualActiveImageCardView extends FrameLayout {
    private final String logTag = AnnualActiveImageCardView.class.getSimpleName();
    private Context context;

    private LinearLayout contentLayout;

    private TextView timeView;
    private TextView sentenceView;

    private TextView sentenceEditorView;
    private TextView photographerView;
    private ImageView coverImage;
    private ImageView profileImage;
    private ImageView qrCodeImage;

    private String coverUrl;

    /**
     * Upper bound in pixels for the cover height, fixed in setupView and applied by
     * computeCoverHeight.
     */
    private int maxCoverHeight;

    /**
     * Cover load outcome keyed by URL: true once loaded, false after a failure, and no key while
     * the load is still pending. The three cases drive the branches in shareCard and in the
     * handler's poll.
     */
    private Map<String, Boolean> readyMap;
    /**
     * Cleared by bindData and set by createCardBitmap, so each bind leads to at most one capture.
     */
    private Bitmap cardBitmap;
    /**
     * Number of saves in flight. It is raised before the writer thread starts and lowered when
     * that thread's saveMessage is handled, so a share that arrives in between is dropped.
     */
    private int runningCount = 0;

    public AnnualActiveImageCardView(Context context) {
        this(context, null);
    }

    public AnnualActiveImageCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnnualActiveImageCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    public AnnualActiveImageCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupView(context);
    }

    private void setupView(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_annual_active_image_card, this);
        contentLayout = (LinearLayout) findViewById(R.id.ll_annual_active_image_card_content);
        timeView = (TextView) findViewById(R.id.tv_annual_active_image_card_time);
        sentenceView = (TextView) findViewById(R.id.tv_annual_active_image_card_sentence);
        sentenceEditorView = (TextView) findViewById(R.id.tv_annual_active_image_card_sentence_editer);
        photographerView = (TextView) findViewById(R.id.tv_annual_active_image_card_photographer);
        coverImage = (ImageView) findViewById(R.id.siv_annual_active_image_card);
        profileImage = (ImageView) findViewById(R.id.iv_annual_active_image_card_profile);
        qrCodeImage = (ImageView) findViewById(R.id.iv_annual_active_image_card_qrcode);

        readyMap = new HashMap<>();

        int deviceHeight = XApplication.getDeviceHeight();
        int topHeight = CommonUtils.dipToPx(context, 140);
        CommonUtils.dipToPx(context, 105);
        // Device height less 140, 12 and 10 dp. For example, 1920 px at density 3 gives 1920 - 420
        // - 36 - 30 = 1434 px.
        maxCoverHeight = deviceHeight
                - topHeight
                - CommonUtils.dipToPx(context, 12)
                - CommonUtils.dipToPx(context, 10);
        NeoLog.info(logTag, "setupView mSinglePhotoMaxHeight:" + maxCoverHeight);
    }

    /**
     * Requires a non-null user and a non-empty coverUrl; otherwise it only logs, and the views and
     * coverUrl keep their earlier values. Clearing cardBitmap makes the next share capture the new
     * content.
     */
    public void bindData(User user,
                         String coverUrl,
                         long time,
                         String sentence,
                         String editor,
                         float imageRatio) {
        if (user != null && !TextUtils.isEmpty(coverUrl)) {
            this.coverUrl = coverUrl;
            cardBitmap = null;

            int width = XApplication.getDeviceWidth();
            // imageRatio is the height as a percentage of the width: a 1080 px wide device with
            // ratio 75 gives 810. applyCoverSize then receives the device width, so the cover is
            // 810 px unless that exceeds maxCoverHeight.
            int height = (int) (XApplication.getDeviceWidth() * imageRatio / 100F);
            applyCoverSize(width, height);

            // time is multiplied by 1000 before formatting, so it is taken in seconds.
            timeView.setText(DateUtils2.formatSlashDate(time * 1000));
            sentenceView.setText(sentence);
            sentenceEditorView.setText("—" + editor);

            photographerView.setText(getContext().getResources()
                    .getString(R.string.annual_active_photographer, user.getTitle(), user.getBirthday()));

            // Only this load carries a callback, so the card's readiness depends on the cover
            // alone.
            ImageLoader.INSTANCE.displayImage(context,
                    coverImage,
                    coverUrl,
                    ImageOptions.configOptions(Bitmap.Config.ARGB_8888),
                    new ImageLoadCallback(coverUrl));
            // The avatar has no callback, so a share can capture the card before the avatar
            // appears.
            ImageLoader.INSTANCE.displayImage(context,
                    profileImage,
                    user.getAvatarUrl(),
                    ImageOptions.avatarOptions(),
                    null);

            int size = CommonUtils.dipToPx(context, 68);
            // A square QR code of 68 dp that encodes the user's home link.
            Bitmap qrCodeBitmap = com.github.shenyuanqing.zxingsimplify.zxing.encoding.EncodingUtils.createQRCode(
                    user.getHomeLink(), size, size, null);
            qrCodeImage.setImageBitmap(qrCodeBitmap);
        } else {
            NeoLog.error(logTag, "Data can not be null.");
        }
    }

    /**
     * If the cover is not ready yet, polls once a second until it is; a cover that failed ends
     * the wait with an error toast.
     */
    public void shareCard() {
        if (isCardReady()) {
            createCardBitmap();
            saveCardToFile();
        } else if (readyMap.containsKey(coverUrl)) {
            ToastUtil.showToast(R.string.fedd_card_load_fail);
        } else {
            ToastUtil.showToast(R.string.letter_wait);
            scheduleCheck();
        }
    }

    /**
     * Message codes for the handler: checkMessage re-runs the readiness check and saveMessage
     * carries the writer thread's result. checkDelay is in milliseconds.
     */
    private final int checkMessage = 101;
    private final int saveMessage = 102;
    private final int checkDelay = 1000;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the view. The writer thread posts to it, so toasts and the broadcast happen on that looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Same decision as shareCard, but it shows no waiting toast, so repeated polls
                // stay silent.
                case checkMessage:
                    if (isCardReady()) {
                        createCardBitmap();
                        saveCardToFile();
                    } else if (readyMap.containsKey(coverUrl)) {
                        ToastUtil.showToast(R.string.fedd_card_load_fail);
                    } else {
                        scheduleCheck();
                    }
                    break;
                case saveMessage:
                    // The count drops before the outcome is checked, so a failed write also lets
                    // the next share through.
                    runningCount--;
                    // A null obj comes from the writer thread's catch block.
                    if (msg.obj == null) {
                        NeoLog.error(logTag, "Handle image card share with a invalid path.");
                        notifySaved(null);
                    } else {
                        String path = (String) msg.obj;
                        notifySaved(path);
                    }
                    break;
            }
        }
    };

    private void scheduleCheck() {
        handler.sendEmptyMessageDelayed(checkMessage, checkDelay);
    }

    /**
     * Only the height is set; the width stays as the layout gives it. Sizes that are zero or
     * negative are logged and ignored.
     */
    private void applyCoverSize(int width, int height) {
        if (width > 0 && height > 0) {
            float coverHeight = computeCoverHeight(width, height);
            final ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
            layoutParams.height = (int) coverHeight;
            coverImage.setLayoutParams(layoutParams);
        } else {
            NeoLog.error(logTag, "Invalid cover size.");
        }
    }

    /**
     * Scales the height so that the image fills the device width, then caps it. A 800x1200 bitmap
     * on a 1080 px device gives 1080 / 800 * 1200 = 1620, which is cut to maxCoverHeight, for
     * example 1434.
     */
    private float computeCoverHeight(int width, int height) {
        int deviceWidth = XApplication.getDeviceWidth();
        int singlePhotoHeightTemp = (int) ((float) deviceWidth / width * (float) height);
        if (singlePhotoHeightTemp > maxCoverHeight) {
            singlePhotoHeightTemp = maxCoverHeight;
        }
        return singlePhotoHeightTemp;
    }

    /**
     * Both a pending load (no key) and a failed load (false) give false.
     */
    private boolean isCardReady() {
        boolean ready = false;
        if (readyMap.containsKey(coverUrl)) {
            ready = readyMap.get(coverUrl);
        }
        NeoLog.debug(logTag, "是否准备好生成图卡:" + ready);
        return ready;
    }

    private void createCardBitmap() {
        // The capture is made once and reused until the card is bound again.
        if (cardBitmap != null) {
            NeoLog.debug(logTag, "Image card had created.");
        } else {
            // The capture covers contentLayout as currently laid out, which includes the cover,
            // the text, the avatar and the QR code.
            cardBitmap = BitmapUtil.captureView(contentLayout);
        }
    }

    /**
     * Does nothing while another save runs, and shows a failure toast when no capture exists.
     */
    private void saveCardToFile() {
        if (runningCount > 0) {
            NeoLog.error(logTag, "option abandoned. runningCount: " + runningCount);
            return;
        }

        if (cardBitmap == null) {
            ToastUtil.showToast(R.string.fedd_card_load_fail);
            return;
        }

        runningCount++;

        // The PNG is written to a temporary path derived from the cover URL, not to the cover file.
        final String path = resolveSharePath(coverUrl);
        NeoLog.info(logTag, "saveToShare path:" + path);
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            // Any earlier file at this path is removed before the new PNG is written.
            if (file.exists()) {
                file.delete();
            }

            // Held in a final local so that the thread writes this capture even if bindData clears
            // the field meanwhile.
            final Bitmap bitmap = cardBitmap;
            new Thread() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            // The path is posted only after compress returns. An exception sends
                            // the same message with no obj.
                            Message msg = handler.obtainMessage(saveMessage);
                            msg.obj = path;
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            Message msg = handler.obtainMessage(saveMessage);
                            handler.sendMessage(msg);
                            NeoLog.info(logTag, "exception:" + e.getMessage());
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * A null URL gives a null path, and saveCardToFile then skips the write.
     */
    private String resolveSharePath(String url) {
        if (url == null) {
            return null;
        }

        return CommonUtils.getTempPathFor("AnnualActive", url);
    }

    /**
     * A null or empty path shows the save-error toast. Otherwise it shows success and broadcasts a
     * media-scanner request so the file can show up in media listings.
     */
    private void notifySaved(String path) {
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showToast(R.string.save_error);
        } else {
            ToastUtil.showToast(R.string.save_message);
            final File file = new File(path);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    /**
     * Discards queued polls and save results, so none of them runs after the view leaves the
     * window.
     */
    @Override
    public void onDetachedFromWindow() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        NeoLog.debug(logTag, "从Window分离");
    }

    /**
     * Records the outcome under the URL it was created with, not the current coverUrl, so a late
     * result from an earlier bind lands under its own key.
     */
    private class ImageLoadCallback implements LoadCallback<Bitmap> {
        private String url;

        public ImageLoadCallback(String url) {
            this.url = url;
        }

        @Override
        public void onStart2() {
            NeoLog.debug(logTag, "onLoadStart:" + url);
        }

        @Override
        public void onResourceReady(Bitmap bitmap) {
            NeoLog.debug(logTag, "onLoadComplete:" + url);
            if (bitmap != null) {
                NeoLog.debug(logTag, "onLoadComplete Bitmap width:" + bitmap.getWidth());
                NeoLog.debug(logTag, "onLoadComplete Bitmap height:" + bitmap.getHeight());

                // The flag is set before the resize, and the next poll reads it.
                readyMap.put(url, true);
                applyCoverSize(bitmap.getWidth(), bitmap.getHeight());
            }
        }

        @Override
        public void onFailure(Exception e) {
            NeoLog.debug(logTag, "onLoadFail:" + url);
            readyMap.put(url, false);
        }
    }
}
