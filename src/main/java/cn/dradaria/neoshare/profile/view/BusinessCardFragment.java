/*
 * Shows a shareable business card for one user and lets the viewer save it as an image or open a
 * QR scanner. newInstance packs the user, a type and a bottom-button flag into arguments, which
 * onCreate reads. onCreateView then fills the card either from that user or, for type 1 with no
 * user, from a login request. Once filled, a handler on the main thread checks every second
 * whether the cover image has finished loading, then captures the card view into cardBitmap.
 * Saving writes that bitmap as PNG on a worker thread and returns the result to the same handler.
 * The shared state is coverPath, loadedImages, cardBitmap and runningCount.
 */
package cn.dradaria.neoshare.profile.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.github.shenyuanqing.zxingsimplify.zxing.Activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Instrumented
public class BusinessCardFragment extends Fragment implements OnClickListener {
    /**
     * Tag for every log line written from this fragment.
     */
    private static final String TAG = BusinessCardFragment.class.getSimpleName();
    private Activity activity;
    private SocialRepository userRepository;
    private CancelableRegistry requestQueue;
    private ImageView backButton;
    private TextView scanView;
    private TextView saveView;
    private ImageView qrCodeView;
    private TextView nameView;
    private TextView signView;
    private View generateView;
    private TextView medalView;
    private TextView worksView;
    private CircleView avatarView;
    private LinearLayout cardLayout;
    private ImageView cardImage;
    private TextView recommendView;
    private TextView certificationView;
    private TextView titleView;
    private User user;
    /**
     * Read from the arguments with a default of 2. A value of 1 marks the viewer's own card: it
     * picks the "mine" title and default sign, and it is the only value that triggers loadUser
     * when no user was passed.
     */
    private int type;
    /**
     * Count of saves in flight. saveCard refuses to start while it is above zero, and
     * MSG_SAVE_DONE lowers it again.
     */
    private int runningCount = 0;
    private boolean showBottomButton;
    private LoadingView loadingView;

    private String coverPath;
    /**
     * Upper bound in pixels for the cover image height, computed once in initViews and applied by
     * computeCardHeight.
     */
    private int maxCardHeight;
    /**
     * Snapshot of generateView taken once the cover is ready. saveCard needs it to be non-null.
     */
    private Bitmap cardBitmap;
    /**
     * Maps a cover URL to true once its load has either succeeded or failed. isImageReady reads it
     * to decide whether the card can be captured.
     */
    private Map<String, Boolean> loadedImages;

    private final int MSG_CHECK_READY = 101;
    private final int MSG_SAVE_DONE = 102;
    private final int CHECK_DELAY_MILLIS = 1000;
    /**
     * Created without an explicit looper, so it runs on the looper of the thread that constructs
     * the fragment. This is how the worker thread in saveCard hands its result back to view code.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_READY:
                    // MSG_CHECK_READY reschedules itself every CHECK_DELAY_MILLIS until the cover
                    // is ready, with no retry limit. Polling ends only when isImageReady returns
                    // true or onDetach clears the queue.
                    if (isImageReady()) {
                        // generateView is captured rather than the whole fragment view, so only
                        // the card area ends up in the saved image.
                        cardBitmap = BitmapUtil.captureView(generateView);
                        if (cardBitmap != null && bitmapCallback != null) {
                            bitmapCallback.onBitmapReady(cardBitmap);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_CHECK_READY, CHECK_DELAY_MILLIS);
                    }
                    break;
                case MSG_SAVE_DONE:
                    // This releases the single-save guard taken in saveCard. The worker thread
                    // sends this message both when the save succeeds and when it throws, the
                    // latter with an empty path so an error is shown.
                    runningCount--;
                    if (msg.obj == null) {
                        NeoLog.error(TAG, "Handle image card share with a invalid path.");
                        return;
                    }
                    String path = (String) msg.obj;
                    // arg1 carries the id of the button that started the save. Only the save
                    // button is handled here.
                    switch (msg.arg1) {
                        case R.id.tv_business_card_save:
                            showSaveResult(path);
                            break;
                    }
                    break;
            }
        }

    };

    private BitmapCallback bitmapCallback;

    /**
     * The three values go into the argument bundle, so they survive re-creation of the fragment
     * and are read back in onCreate.
     */
    public static BusinessCardFragment newInstance(User user, int type, boolean showBottomButton) {
        BusinessCardFragment fragment = new BusinessCardFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putInt("type", type);
        args.putBoolean("showBottomButton", showBottomButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored so later callbacks, such as finish, dipToPx and sendBroadcast, can use it without
        // calling getActivity again.
        activity = getActivity();
        userRepository = new SocialRepository();

        // Collects cancelable requests, currently only the login from loadUser, so onDetach can
        // cancel them together.
        requestQueue = new CancelableRegistry();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A null user is allowed. initViews then either loads the user (type 1) or leaves the card
        // empty.
        user = bundle.getParcelable("user");
        type = bundle.getInt("type", 2);
        showBottomButton = bundle.getBoolean("showBottomButton", false);
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        View view = inflater.inflate(R.layout.fragment_business_card, container, false);
        initViews(view);
        ActivityInfo.endTraceFragment(getClass().getName());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NeoLog.debug(TAG, "从Activity分离");
        if (handler != null) {
            // Dropping queued messages stops the ready-check loop and any pending save result from
            // touching views after detach.
            handler.removeCallbacksAndMessages(null);
        }
        // Cancels the login request so its callback is not delivered after detach.
        requestQueue.cancelAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.iv_business_card_back:
                activity.finish();
                break;
            case R.id.tv_business_card_scan:
                openScanner();
                break;
            case R.id.tv_business_card_save:
                saveCard(R.id.tv_business_card_save);
                break;
        }
    }

    /**
     * Grabs every view, wires the three clickable ones, and sets default visibilities. It then
     * either fills the card or starts loading the user. With no user and a type other than 1, no
     * ready check is scheduled, so cardBitmap stays null and saving only shows the load-failure
     * toast.
     */
    private void initViews(View view) {
        loadedImages = new HashMap<>();
        // The guard computes the cap only on the first view creation. The device height is reduced
        // by the status bar and four fixed dp amounts that add up to 306 dp.
        if (maxCardHeight <= 0) {
            maxCardHeight = XApplication.getDeviceHeight()
                    - XApplication.getStatusBarHeight()
                    - CommonUtils.dipToPx(activity, 50.0F)
                    - CommonUtils.dipToPx(activity, 29.0F)
                    - CommonUtils.dipToPx(activity, 97.0F)
                    - CommonUtils.dipToPx(activity, 130.0F);
        }
        backButton = (ImageView) view.findViewById(R.id.iv_business_card_back);
        titleView = (TextView) view.findViewById(R.id.tv_business_card_title);
        cardImage = (ImageView) view.findViewById(R.id.siv_business_card);
        generateView = view.findViewById(R.id.rl_business_card_generate);
        avatarView = (CircleView) view.findViewById(R.id.cv_business_card);
        qrCodeView = (ImageView) view.findViewById(R.id.tv_business_card_qr_code);
        nameView = (TextView) view.findViewById(R.id.tv_business_card_name);
        recommendView = (TextView) view.findViewById(R.id.tv_business_card_recommend);
        signView = (TextView) view.findViewById(R.id.tv_business_card_sign);
        medalView = (TextView) view.findViewById(R.id.tv_business_card_medal);
        worksView = (TextView) view.findViewById(R.id.tv_business_card_works);
        certificationView = (TextView) view.findViewById(R.id.tv_business_card_certification);
        cardLayout = (LinearLayout) view.findViewById(R.id.ll_business_card);
        scanView = (TextView) view.findViewById(R.id.tv_business_card_scan);
        saveView = (TextView) view.findViewById(R.id.tv_business_card_save);
        loadingView = (LoadingView) view.findViewById(R.id.lv_business_card);

        backButton.setOnClickListener(this);
        scanView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        // These are defaults until showUser runs. The bottom button row stays hidden unless
        // showBottomButton is true.
        cardImage.setVisibility(View.VISIBLE);
        recommendView.setVisibility(View.GONE);
        cardLayout.setVisibility(View.GONE);

        if (user != null) {
            showUser();
        } else {
            if (type == 1) {
                loadUser();
            }
        }

    }

    /**
     * Fills every card field from user and ends by scheduling the ready check. The cover image is
     * the only asynchronous part that the capture waits for; the avatar is loaded with no
     * callback, so the capture does not wait for it.
     */
    private void showUser() {
        NeoLog.debug(TAG, "user: " + user);
        if (user != null) {
            if (showBottomButton) {
                cardLayout.setVisibility(View.VISIBLE);
            } else {
                cardLayout.setVisibility(View.GONE);
            }
            if (type == 1) {
                titleView.setText(R.string.business_card_mine);
            } else {
                titleView.setText(R.string.business_card_other);
            }
            if (user.getLatestPost() != null) {
                if (!TextUtils.isEmpty(user.getLatestPost().getCoverUrl())) {
                    recommendView.setVisibility(View.VISIBLE);
                    // The cover URL itself is the format argument for the recommendation text.
                    recommendView.setText(getResources().getString(
                            R.string.profile_share_recomment, user.getLatestPost().getCoverUrl()));
                } else {
                    recommendView.setVisibility(View.GONE);
                }

                // The thumbnail is requested at device width, matching the width that
                // computeCardHeight scales to.
                coverPath =
                        user.getLatestPost().getThumbnailUrl(XApplication.getDeviceWidth());
                if (isInvalidUrl(coverPath)) {
                    showDefaultCover();
                } else {
                    // The cover is first sized from the post's stated dimensions so the layout is
                    // right before the bitmap arrives. ImageLoadListener then resizes it from the
                    // real bitmap.
                    adjustCardHeight(user.getLatestPost().getImageWidth() ,user.getLatestPost().getImageHeight());
                    ImageLoader.INSTANCE.displayImage(activity, cardImage, coverPath,
                            ImageOptions.configOptions(Config.ARGB_8888),
                            new ImageLoadListener(coverPath));
                }
            } else {
                recommendView.setVisibility(View.GONE);
                showDefaultCover();
            }

            ImageLoader.INSTANCE.displayImage(activity, avatarView, user.getOriginalAvatarUrl(), ImageOptions.avatarOptions(), null);
            avatarView.setLevel(user.getLevel());
            nameView.setText(user.getDisplayName());

            // The user's own sign wins. Otherwise the default text depends on whether this is the
            // viewer's own card.
            String sign = "";
            if (!TextUtils.isEmpty(user.getSign())) {
                sign = user.getSign();
            } else if (type == 1) {
                sign = getResources().getString(R.string.default_my_sign);
            } else {
                sign = getResources().getString(R.string.default_ta_sign);
            }
            signView.setText(sign);
            medalView.setText(user.getBio());
            updateCreditLevel();
            worksView.setText(getResources().getString(R.string.profile_share_info,
                    user.getPictures(), user.getVipLevel()));

            // Level 0 hides the certification line. Level 1, or level 2 with exactly 3 points,
            // shows the title. Any other level shows the line with empty text.
            if (user.getLevel() == 0) {
                certificationView.setVisibility(View.GONE);
            } else {
                String certification = "";
                if (user.getLevel() == 1) {
                    certification = user.getTitle();
                } else if (user.getLevel() == 2 && user.getPoints() == 3) {
                    certification = user.getTitle();
                }
                certificationView.setVisibility(View.VISIBLE);
                certificationView.setText(certification);
            }

            // The QR code encodes the user's home link in a square 68 dp wide, so a scanner can
            // open the profile.
            int qrSize = CommonUtils.dipToPx(activity, 68.0F);
            qrCodeView.setImageBitmap(com.github.shenyuanqing.zxingsimplify.zxing.encoding.EncodingUtils.createQRCode(
                    user.getHomeLink(), qrSize, qrSize, null));

            scheduleReadyCheck();
        }
    }

    // 邮箱用户>≥1级；初级用户≥5级;中级用户≥9级；高级用户≥13级；资深用户≥17级；特级（一）用户≥21级；特级（二）用户≥25级；特级（三）用户≥30级
    private void updateCreditLevel() {
        // Maps user.getAge() into one of eight medal ranges: 1–4, 5–8, 9–12, 13–16, 17–20, 21–24,
        // 25–29, and 30 or more. For example, 13 selects senior_level. A value of 0 or below
        // leaves drawable null, which clears any medal icon on medalView.
        Drawable drawable = null;
        int creditLevel = user.getAge();
        NeoLog.debug("ldd", "creditLevel==" + creditLevel);
        if (creditLevel >= 1 && creditLevel <= 4) {
            drawable =
                    getResources().getDrawable(R.drawable.assistant_level);
        } else if (creditLevel > 4 && creditLevel <= 8) {
            drawable = getResources().getDrawable(R.drawable.practice_level);
        } else if (creditLevel > 8 && creditLevel <= 12) {
            drawable = getResources().getDrawable(R.drawable.formal_level);
        } else if (creditLevel > 12 && creditLevel <= 16) {
            drawable = getResources().getDrawable(R.drawable.senior_level);
        } else if (creditLevel > 16 && creditLevel <= 20) {
            drawable = getResources().getDrawable(R.drawable.advanced_level);
        } else if (creditLevel > 20 && creditLevel <= 24) {
            drawable = getResources().getDrawable(R.drawable.chief_level);
        } else if (creditLevel > 24 && creditLevel <= 29) {
            drawable = getResources().getDrawable(R.drawable.top_level);
        } else if (creditLevel > 29) {
            drawable = getResources().getDrawable(R.drawable.gold_top_level);
        }

        medalView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * A literal "null" string, in any case, counts as invalid as well as empty or null, so a
     * serialized null URL falls back to the default cover.
     */
    private boolean isInvalidUrl(String url) {
        return TextUtils.isEmpty(url) || "null".equalsIgnoreCase(url);
    }

    /**
     * Decodes the bundled cover and sizes the card to its aspect ratio, the same way a loaded
     * cover is sized.
     */
    private void showDefaultCover() {
        Bitmap defaultBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(),
                R.drawable.profile_cover);
        cardImage.setImageBitmap(defaultBitmap);
        NeoLog.debug(TAG, "width: " + defaultBitmap.getWidth() + " height: "
                + defaultBitmap.getHeight());
        adjustCardHeight(defaultBitmap.getWidth(), defaultBitmap.getHeight());
    }

    private void scheduleReadyCheck() {
        handler.sendEmptyMessageDelayed(MSG_CHECK_READY, CHECK_DELAY_MILLIS);
    }

    /**
     * The image view's parent must be a RelativeLayout, or the cast of its layout params fails.
     */
    private void adjustCardHeight(int width, int height) {
        float cardHeight = computeCardHeight(width, height);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) cardImage.getLayoutParams();
        params.height = (int) cardHeight;
        cardImage.setLayoutParams(params);
    }

    /**
     * Scales the image to device width and keeps its aspect ratio, truncating to int, then caps
     * the result at maxCardHeight. For example, with a width of 1080 and an 800x600 image,
     * 1080/800*600 = 810. A 600x1200 image gives 2160, which is replaced by the cap. A zero
     * imageWidth gives an infinite float, which the cast turns into Integer.MAX_VALUE and so also
     * into the cap, unless imageHeight is 0 too: NaN then casts to 0.
     */
    private float computeCardHeight(int imageWidth, int imageHeight) {
        int cardHeight =
                (int) ((float) XApplication.getDeviceWidth() / imageWidth * imageHeight);
        return cardHeight > maxCardHeight ? maxCardHeight : cardHeight;
    }

    /**
     * When there is no usable cover URL, the card is ready at once because the default cover is
     * decoded synchronously. Otherwise it waits for ImageLoadListener to record the URL. A
     * successful load with a null bitmap records nothing, so polling continues.
     */
    private boolean isImageReady() {
        boolean isReady = false;
        if (isInvalidUrl(coverPath)) {
            isReady = true;
        } else {
            if (loadedImages.containsKey(coverPath)) {
                isReady = loadedImages.get(coverPath);
            }
            NeoLog.info(TAG, "是否准备好生成图卡:" + isReady);
        }

        return isReady;
    }

    /**
     * id is passed through to the MSG_SAVE_DONE message so the handler knows which action
     * finished.
     */
    private void saveCard(final int id) {
        if (runningCount > 0) {
            NeoLog.error(TAG, "option abandoned. runningCount: " + runningCount);
            return;
        }
        if (cardBitmap == null) {
            ToastUtil.showToast(R.string.fedd_card_load_fail);
            return;
        }
        // The counter goes up before the thread starts, so a second tap during the write is
        // rejected by the check above.
        runningCount++;
        final String path = resolveSavePath(coverPath);
        NeoLog.info(TAG, "saveToShare path:" + path);
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            // An existing file at the target path is removed first, so the new PNG replaces it.
            if (file.exists()) {
                file.delete();
            }
            new Thread() {
                @Override
                public void run() {
                    if (cardBitmap != null) {
                        FileOutputStream out = null;
                        String savedPath = "";
                        try {
                            out = new FileOutputStream(file);
                            // Quality 100 has no effect for PNG, which is lossless.
                            cardBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            savedPath = path;
                        } catch (Exception e) {
                            NeoLog.info(TAG, "saveToShare exception:" + e.getMessage());
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Message msg = handler.obtainMessage(MSG_SAVE_DONE);
                        msg.arg1 = id;
                        msg.obj = savedPath;
                        // The result is posted to the main-thread handler because the toast and
                        // broadcast in showSaveResult must not run on this worker thread.
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
    }

    /**
     * Without a cover URL, a name is made from the current time plus ".jpg". Any path that does
     * not already exist as a local file, which includes a remote cover URL, is mapped through
     * getTempPathFor. The folder key is "single" while the card image is visible and "multi"
     * otherwise. A path that already exists is returned unchanged.
     */
    private String resolveSavePath(String path) {
        if (isInvalidUrl(path)) {
            path = System.currentTimeMillis() + ".jpg";
        }

        File file = new File(path);
        if (!file.exists()) {

            return CommonUtils.getTempPathFor(
                    cardImage.getVisibility() == View.VISIBLE ? "single" : "multi", path);
        }

        return path;

    }

    /**
     * An empty path means the write failed. On success, the media-scan broadcast makes the new
     * file show up in the device gallery.
     */
    private void showSaveResult(String path) {
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showToast(R.string.save_error);
        } else {
            ToastUtil.showToast(R.string.save_message);
            File file = new File(path);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Request code 1 is what onRequestPermissionsResult matches to resume opening the scanner.
     */
    private void openScanner() {
        // 先判断有无权限
        if ((ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            // 有权限，打开扫描界面
            openCaptureActivity();
        } else {
            // 没权限，申请权限
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    protected void openCaptureActivity() {
        Intent intent = new Intent(activity, CaptureActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request dialog is dismissed, does nothing. A
                // single denied entry shows the no-permission toast and stops.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            // 不同意授予权限
                            ToastUtil.showToast(String.format(
                                    getString(R.string.have_no_permission), getString(R.string.camera)));
                            return;
                        }
                    }
                    openCaptureActivity();
                }
                break;
        }
    }

    /**
     * Shows the loading view and asks the repository to log in with the stored token and uid. The
     * request is registered so onDetach can cancel it.
     */
    public void loadUser() {
        loadingView.showLoading();
        CancelableRequest request = userRepository.login(AccountPrefs.getAppTokenId(activity),
                AccountPrefs.getAppUid((Context) activity), new DataCallback() {

                    @Override
                    public void onSuccess3(Object o) {
                        handleUser((User) o);
                    }

                    public void handleUser(final User user) {
                        // The isAdded and not-hidden check keeps a late callback from updating the
                        // views of a detached or hidden fragment.
                        if (isAdded() && !isHidden()) {
                            if (user != null) {
                                // The loaded user replaces the field before showUser, which reads
                                // only that field.
                                BusinessCardFragment.this.user = user;
                                showUser();
                                loadingView.hideLoading();
                            } else {
                                ToastUtil.showToast(R.string.detail_network_error);
                                loadingView.hideLoading();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (isAdded() && !isHidden()) {
                            ToastUtil.showToast(R.string.detail_network_error);
                            loadingView.hideLoading();
                        }
                    }
                });
        requestQueue.register(request);
    }

    /**
     * Receives the captured card bitmap from the handler when bitmapCallback is non-null.
     */
    interface BitmapCallback {

        void onBitmapReady(Bitmap bitmap);

    }

    /**
     * Keyed by the URL it was created for, which equals coverPath, so isImageReady finds the
     * entry.
     */
    private class ImageLoadListener implements LoadCallback<Bitmap> {

        private String imageUrl;

        public ImageLoadListener(String url) {
            imageUrl = url;
        }

        @Override
        public void onStart2() {

        }

        @Override
        public void onResourceReady(Bitmap resource) {
            if (resource != null) {
                NeoLog.info(TAG, "onLoadComplete:" + imageUrl);
                // Recording true here ends the ready-check loop. The card is then resized to the
                // real bitmap's proportions.
                loadedImages.put(imageUrl, true);
                adjustCardHeight(resource.getWidth(), resource.getHeight());
            }
        }

        @Override
        public void onFailure(Exception e) {
            NeoLog.info(TAG, "onLoadFail:" + imageUrl);
            // A failure is also recorded as true, so polling stops. The card is captured with the
            // default cover shown instead.
            loadedImages.put(imageUrl, true);
            showDefaultCover();
        }

    }

    @Override
    public void onPause() {
        // The lifecycle overrides here and below only bracket the super calls with timing reports
        // to the instrumentation agent.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
