/*
 * Base activity that builds a custom title bar and manages its optional buttons, status-bar
 * styling and skin colours for subclasses. `onCreate` either hides the title or inflates
 * `layout_actionbar_base`, then looks up the title views and registers a `SkinUpdater` with
 * `SkinManager` when the title is shown and the window is not full screen. Optional buttons live
 * in `ViewStub`s that the `show…` methods inflate on demand. All their clicks go through one
 * listener, which switches on view id to protected hooks such as `onBackClick` and `onNextClick`
 * for subclasses to override. Each skin change reapplies colours to every view that has been
 * looked up so far, and `onDestroy` unregisters the updater.
 */
package cn.dradaria.neoshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neopush.sdk.PushCommands;
import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.view.DbClickLayout;
import cn.dradaria.neoshare.view.DoubleClickLayout;
import cn.dradaria.neoshare.view.MenuPopupWindow2;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.github.shenyuanqing.zxingsimplify.zxing.Activity.CaptureActivity;

@SuppressLint("InlinedApi")
public class AbstractActivity extends BaseFragmentActivity {

    /**
     * Log tag built from this base class, so subclass instances log under the same tag.
     */
    private final String TAG = AbstractActivity.class.getSimpleName();
    /**
     * Set by `showMenuView` and cleared by `hideMenuView`; `onCreateOptionsMenu` reads it to
     * decide whether to add a placeholder menu item.
     */
    private boolean mMenuButtonShown;
    /**
     * True when the activity was already finishing during `onCreate`, in which case window setup,
     * title lookups and skin registration were all skipped.
     */
    protected boolean createInterrupt = false;
    /**
     * Derived from the window's `FLAG_FULLSCREEN` bit in `onCreate`; a full-screen window gets no
     * skin listener even with a title.
     */
    private boolean mFullScreen = false;
    private boolean mHasTitle = true;// if has title must change skin.
    private boolean mChangeSkinEnable = false;// if chang skin enable
    /**
     * Non-null only when `onCreate` registered it with `SkinManager`; `onDestroy` uses the null
     * check to decide whether to unregister it.
     */
    private Refreshable mSkinUpldateImpl;// for skin update
    /**
     * Wall-clock millis taken right after the debugger check in `onCreate`, exposed to subclasses.
     */
    protected long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The one-argument entry point always asks for the custom title bar; subclasses wanting no
        // title call the two-argument overload instead.
        LogUtil2.logErrorTag(TAG, "AbstractActivity onCreate 1");
        onCreate(savedInstanceState, true);
    }

    /**
     * Ends the process when this is not a test build and a debugger is attached; it runs on every
     * create, right after `super.onCreate`.
     */
    private void detectedDynamicDebug() {
        // 当debug归为false时 && debug调试开启时
        if (BuildConfig.isTestBuild() == false && Debug.isDebuggerConnected()) {
            // `killProcess` is followed by `System.exit(1)` so the process stops even if the kill
            // call returns.
            android.os.Process.killProcess(android.os.Process.myPid());// 结束自杀
            System.exit(1);
        }
    }

    protected void onCreate(Bundle savedInstanceState, boolean hasTitle) {
        LogUtil2.logErrorTag(TAG, "AbstractActivity onCreate 2");
        // `super.onCreate` must come first; the finishing check and all window and view setup
        // below depend on the activity being initialised.
        super.onCreate(savedInstanceState);
        detectedDynamicDebug();
        startTime = System.currentTimeMillis();
        // When finishing, no title views are found and `anchor`, `mTitle` and the other view
        // fields stay null, so later title calls are not usable.
        if (isFinishing()) {
            LogUtil2.logErrorTag("jdoe","AbstractActivity onCreate isFinishing");
            createInterrupt = true;
        } else {
            createInterrupt = false;
            if (getIntent() != null) {
                try {
                    // A push-launched intent carries its message id here; -1 is the default when
                    // the extra is absent, so only real ids are passed to
                    // `PushCommands.reportClick`.
                    long msgId = getIntent().getLongExtra("push_message_id", -1L);
                    if (msgId != -1L) {
                        PushCommands.reportClick(this, msgId);
                    }
                } catch (Exception e) {
                }
            }
            // `requestWindowFeature` must run before any content is set, which Android requires,
            // so it precedes `setContentView` in both branches.
            if (!hasTitle) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } else {
                requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
                this.setContentView(R.layout.layout_actionbar_base);
                // `setFeatureInt` installs the same layout as the custom title, after the content
                // is set, following the `FEATURE_CUSTOM_TITLE` pattern.
                this.getWindow()
                        .setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_actionbar_base);
                // `anchor` is the title bar itself; it is null if the layout lacks `titleBar`, and
                // then neither the double-click hook nor `mMenu` is created.
                anchor = (DbClickLayout) this.findViewById(R.id.titleBar);
                if (anchor != null) {
                    anchor.setOnDoubleClickListener(new DbClickLayout.OnDoubleClickListener() {
                        @Override
                        public void onDoubleClick(View view) {
                            onTitleDoubleClick();
                        }
                    });
                    // The popup menu is anchored to the title bar and forwards selections to
                    // `onXMenuItemSelected` through `mOnMenuItemClickListener`.
                    mMenu = new MenuPopupWindow2(this, anchor);
                    mMenu.setListener(mOnMenuItemClickListener);
                }
                mTitleLayout = findViewById(R.id.title_layout);
                mTitle = (TextView) findViewById(R.id.title);

                mIvOpenScan = (ImageView) findViewById(R.id.iv_open_scan);
            }
            mHasTitle = hasTitle;
            // Masks the window flags. For example, flags that contain `FLAG_FULLSCREEN` leave that
            // bit set after the AND, so the comparison is true and `mFullScreen` becomes true.
            mFullScreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
            setDarkStatusIcon(true);
            // `Integer.MIN_VALUE` is not `FLAG_TRANSLUCENT_STATUS`, so `addFlags` hands it
            // straight to `getWindow().addFlags` whenever the SDK and preference checks pass.
            addFlags(Integer.MIN_VALUE);
            // Skin tracking is enabled only when there is a title and the window is not full
            // screen; otherwise `mChangeSkinEnable` stays false and fixed white and black colours
            // are used.
            if (mHasTitle) {
                if (!mFullScreen) {
                    mChangeSkinEnable = true;// base default register
                    mSkinUpldateImpl = new SkinUpdater();
                    SkinManager.getInstance().addListener(mSkinUpldateImpl);
                }
            }
            // Runs whether or not skin tracking was enabled, so the title bar always gets either
            // the skin colours or the fixed defaults.
            updateBaseActivitySkin();// do update dynamic
        }
    }

    /**
     * Applies fixed light colours and the default back icon. It does nothing when there is no
     * title bar, and a back view is inflated if none exists yet.
     */
    protected void setWhiteTitleStyle() {
        if (anchor != null) {
            anchor.setBackgroundColor(XApplication.getXResource().getColor(R.color.f6f6f6));
            setStatusBarColor(XApplication.getXResource().getColor(R.color.f6f6f6));
            mTitle.setTextColor(XApplication.getXResource().getColor(R.color.c1a0909));
            setBackImage(R.drawable.action_bar_glyph_back);
        }
    }

    /**
     * Acts only above KitKat, with the immersive status bar preference on. On SDK above N_MR1 a
     * `FLAG_TRANSLUCENT_STATUS` request becomes light-status, layout-fullscreen and layout-stable
     * UI visibility flags instead of a window flag.
     */
    protected void addFlags(int flag) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && AccountPrefs.isImmersiveStatusBarEnabled()) {
                    if (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS == flag &&
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    } else {
                        getWindow().addFlags(flag);
                    }
                }
    }

    /**
     * Sets or clears only the light-status-bar bit, keeping the other visibility bits. With
     * `bDark` true the bit is ORed in; with false it is masked out with `&~`.
     */
    public void setDarkStatusIcon(boolean bDark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (bDark) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

    /**
     * The argument is applied directly as a colour value; callers pass colours already resolved
     * with `getColor`. It has the same SDK and preference gate as `addFlags`.
     */
    protected void setStatusBarColor(int colorId) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && AccountPrefs.isImmersiveStatusBarEnabled()) {
            getWindow().setStatusBarColor(colorId);
        }

    }

    /**
     * Title bar container; it is also the popup menu anchor and receives the skin background.
     */
    private DbClickLayout anchor;
    private TextView mTitle;
    private ImageView mBackIv;
    private TextView mOprBtn;
    private ImageView mArrowIv;
    private ImageView mIvOpenScan;
    private TextView mInviteView;
    private TextView mNextTextView;
    private DoubleClickLayout next3Step;
    private TextView mPublishTextView;
    private View mTitleLayout;

    /**
     * A `ViewStub` is gone from the hierarchy once inflated, so the null check makes repeat calls
     * do nothing. It also zeroes the title's left margin to sit beside the back button.
     */
    protected void showBackView() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.back_stub);
            if (stub != null) {
                stub.inflate();
                DoubleClickLayout next2 = (DoubleClickLayout) this
                        .findViewById(R.id.back_layout);
                next2.setOnClickListener(mOnClickListener);
                mBackIv = (ImageView) next2.findViewById(R.id.back);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 0;
                mTitle.setLayoutParams(lp);
                // Applies the skin or default back icon to the newly found `mBackIv`.
                updateDetailViewStubSkin();
            }
        }
    }

    protected void setTitleClickListener(OnClickListener listener) {
        mTitleLayout.setOnClickListener(listener);
    }

    /**
     * If the back view already exists, only its image changes. Otherwise it inflates `back_stub`
     * the same way `showBackView` does and sets the image, but does not run the skin refresh
     * afterwards.
     */
    protected void setBackImage(int res) {
        if (mBackIv != null) {
            mBackIv.setImageResource(res);
        } else {
            if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
                ViewStub stub = (ViewStub) this.findViewById(R.id.back_stub);
                stub.inflate();
                DoubleClickLayout next2 = (DoubleClickLayout) this.findViewById(R.id.back_layout);
                next2.setOnClickListener(mOnClickListener);
                mBackIv = (ImageView) this.findViewById(R.id.back);
                mBackIv.setImageResource(res);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 0;
                mTitle.setLayoutParams(lp);
            }
        }
    }

    private MenuPopupWindow2 mMenu;

    /**
     * Bridges `MenuPopupWindow2` selections to the overridable `onXMenuItemSelected`.
     */
    private MenuPopupWindow2.OnMenuItemSelectedListener mOnMenuItemClickListener = new MenuPopupWindow2.OnMenuItemSelectedListener() {
        @Override
        public boolean onMenuItemSelected(MenuPopupWindow2.MenuItem menuItem) {
            return onXMenuItemSelected(menuItem);
        }
    };

    /**
     * Inflates the more-operator stub only on the first call, then always finds `more1_layout`,
     * wires its click and shows it, so it works on repeat calls.
     */
    protected void showMoreView() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.more_operator);
            if (stub != null) {
                stub.inflate();
            }
            DoubleClickLayout next2 = (DoubleClickLayout) this
                    .findViewById(R.id.more1_layout);
            next2.setOnClickListener(mOnClickListener);
            next2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as `showMoreView()` but also replaces the icon in `more` with the given drawable
     * resource.
     */
    protected void showMoreView(int resid) {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.more_operator);
            if (stub != null) {
                stub.inflate();
            }
            DoubleClickLayout next2 = (DoubleClickLayout) this
                    .findViewById(R.id.more1_layout);
            next2.setOnClickListener(mOnClickListener);
            ((ImageView) this.findViewById(R.id.more)).setImageResource(resid);
            next2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the stub if needed so that `more1_layout` exists and can be set to `GONE` even
     * before it was ever shown.
     */
    protected void hideMoreView() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.more_operator);
            if (stub != null) {
                stub.inflate();
            }
            DoubleClickLayout more1_layout = (DoubleClickLayout) this
                    .findViewById(R.id.more1_layout);
            more1_layout.setVisibility(View.GONE);
        }
    }

    /**
     * The click on `more_layout` opens the popup menu via `showXPopupMenu`; the flag also makes
     * `onCreateOptionsMenu` add an item so the menu key routes to the popup.
     */
    protected void showMenuView() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            mMenuButtonShown = true;
            ViewStub stub = (ViewStub) this.findViewById(R.id.menu_stub);
            stub.inflate();
            ((DoubleClickLayout) this.findViewById(R.id.more_layout))
                    .setOnClickListener(mOnClickListener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 0;
        }
    }

    /**
     * Hides only the `menu` image and clears the flag so later option menus skip the placeholder
     * item.
     */
    protected void hideMenuView() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            mMenuButtonShown = false;
            ((ImageView) this.findViewById(R.id.menu)).setVisibility(View.GONE);
        }
    }

    /**
     * Ignored when the window has no title, because `mTitle` is never looked up in that case.
     */
    public void setTitleText(String title) {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            mTitle.setText(title);
        }
    }

    public void setTitleText(int title) {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            mTitle.setText(title);
        }
    }

    protected TextView getTitleView() {
        return mTitle;
    }

    /**
     * Shows the scan icon and, on click, records the event with `CrashTrail` before the camera
     * permission check.
     */
    protected void showScanIcon() {
        mIvOpenScan.setVisibility(View.VISIBLE);
        mIvOpenScan.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, AbstractActivity.class);
                checkCameraPermission();
            }
        });
    }

    /**
     * Opens the scanner straight away if camera access is granted; otherwise it asks for it with
     * request code 1, which `onRequestPermissionsResult` matches.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCaptureActivity();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, so nothing happens. Any
                // denied entry shows the no-permission toast, built from the camera string, and
                // returns without opening the scanner.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            ToastUtil.showToast(String.format(getString(R.string.have_no_permission), getString(R.string.camera)));
                            return;
                        }
                    }
                    openCaptureActivity();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Launches the QR capture screen; subclasses may override it to change what scanning opens.
     */
    protected void openCaptureActivity() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);
    }

    /**
     * Inflates `opr_stub` once, wires the click to `onOprBtnClick` and sets the text. `mOprBtn`
     * then tracks this button for skin colouring.
     */
    protected void setOprBtnText(int resY) {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.opr_stub);
            if (stub != null) {
                stub.inflate();
            }
            ((DoubleClickLayout) this.findViewById(R.id.opr_layout))
                    .setOnClickListener(mOnClickListener);

            mOprBtn = (TextView) this.findViewById(R.id.opr);
            mOprBtn.setText(resY);
            updateDetailViewStubSkin();
        }
    }

    /**
     * Uses a separate stub whose clicks go to `onOprBtnClick2`; it also assigns `mOprBtn`, so
     * whichever operator button was set last receives skin colours.
     */
    protected void setOprBtnText2(int resY) {
        LogUtil2.logErrorTag("Abstract", "setOprBtnText2");
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.opr_stub2);
            stub.inflate();
            ((DoubleClickLayout) this.findViewById(R.id.opr2_layout))
                    .setOnClickListener(mOnClickListener);

            mOprBtn = (TextView) this.findViewById(R.id.opr2);
            mOprBtn.setText(resY);
            updateDetailViewStubSkin();
        }
    }

    protected void showTriangleDown() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            // The arrow view is stored in `mArrowIv` so skin updates can swap its icon.
            mArrowIv = (ImageView) this.findViewById(R.id.triganle_down);
            mArrowIv.setVisibility(View.VISIBLE);
            updateDetailViewStubSkin();
        }
    }

    protected void rotateTriangleDown() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            mArrowIv = (ImageView) this.findViewById(R.id.triganle_down);
            // Rotation 0 shows the arrow in its drawn orientation; `rotateTriangleUp` flips it by
            // 180 degrees.
            mArrowIv.setRotation(0);
            updateDetailViewStubSkin();
        }
    }

    protected void rotateTriangleUp() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ImageView mArrowU = (ImageView) this.findViewById(R.id.triganle_down);
            mArrowU.setRotation(180);
            updateDetailViewStubSkin();
        }
    }

    /**
     * Shows a text-only publish button. Clearing compound drawables undoes any icon set earlier by
     * `showPublishViewWithDrawable` or `updatePublishImageRes`.
     */
    protected void showPublishView(int resid) {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.publish);
            if (stub != null) {
                stub.inflate();
            }
            DoubleClickLayout next2 = (DoubleClickLayout) this
                    .findViewById(R.id.publish_layout);
            next2.setOnClickListener(mOnClickListener);

            mPublishTextView = (TextView) this.findViewById(R.id.publish_feed);
            mPublishTextView.setText(resid);
            next2.setVisibility(View.VISIBLE);
            mPublishTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            updateDetailViewStubSkin();
        }
    }

    /**
     * Turns the publish button into an icon-only button by emptying the text and putting the
     * drawable on the left. It does not change visibility or call the skin refresh.
     */
    protected void showPublishViewWithDrawable(int resY) {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.publish);
            if (stub != null) {
                stub.inflate();
            }
            DoubleClickLayout next2 = (DoubleClickLayout) this
                    .findViewById(R.id.publish_layout);
            next2.setOnClickListener(mOnClickListener);

            mPublishTextView = (TextView) this.findViewById(R.id.publish_feed);
            mPublishTextView.setText("");
            mPublishTextView.setCompoundDrawablesWithIntrinsicBounds(resY, 0, 0, 0);
        }
    }

    /**
     * Sets an explicit text colour without calling `updateDetailViewStubSkin`, so the colour holds
     * until the next skin refresh, which recolours `mPublishTextView`.
     */
    protected void showPublishView(int resid, int color) {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.publish);
            if (stub != null) {
                stub.inflate();
            }
            DoubleClickLayout next2 = (DoubleClickLayout) this
                    .findViewById(R.id.publish_layout);
            next2.setVisibility(View.VISIBLE);
            mPublishTextView = (TextView) this.findViewById(R.id.publish_feed);
            mPublishTextView.setText(resid);
            mPublishTextView.setTextColor(color);
            next2.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * No-op if the publish stub was never inflated, because the layout id is then not found.
     */
    protected void hidePublishView() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            DoubleClickLayout next2 = (DoubleClickLayout) this
                    .findViewById(R.id.publish_layout);
            if (next2 != null) {
                next2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses the publish stub and view, so invite and publish share one button whose clicks go to
     * `onNextClick`.
     */
    protected void showInviteView() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.publish);

            if (stub != null) {
                stub.inflate();
            }
            DoubleClickLayout next2 = (DoubleClickLayout) this
                    .findViewById(R.id.publish_layout);

            mInviteView = (TextView) this.findViewById(R.id.publish_feed);
            mInviteView.setText(R.string.circle_invite);
            next2.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Inflates `next_stub2` with no null check, so it expects to be called once; its clicks go to
     * `onNextClick`.
     */
    protected void showNext2View() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ((ViewStub) this.findViewById(R.id.next_stub2)).inflate();
            ((DoubleClickLayout) this.findViewById(R.id.next2_layout)).setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Same as `showNext2View()` but also sets the `next` image from the given resource.
     */
    protected void showNext2View(int resY) {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.next_stub2);
            stub.inflate();
            DoubleClickLayout next2 = (DoubleClickLayout) this.findViewById(R.id.next2_layout);
            ((ImageView) this.findViewById(R.id.next)).setImageResource(resY);
            next2.setOnClickListener(mOnClickListener);
        }
    }

    protected DoubleClickLayout getNext2View() {
        return (DoubleClickLayout) this.findViewById(R.id.next2_layout);
    }

    /**
     * The `mNextTextView` null check keeps inflation to a single time; later calls do nothing.
     */
    protected void showNext3View() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            if (mNextTextView == null) {
                ViewStub stub = (ViewStub) this.findViewById(R.id.next_stub3);
                stub.inflate();

                ((DoubleClickLayout) this.findViewById(R.id.next3_layout))
                        .setOnClickListener(mOnClickListener);

                mNextTextView = (TextView) this.findViewById(R.id.next_step);
                updateDetailViewStubSkin();
            }
        }
    }

    /**
     * Acts only after `showNext3View(int, int)` or `setNext3ViewEnable` has stored `next3Step`.
     */
    protected void hideNext3View() {
        if (next3Step != null) {
            next3Step.setVisibility(View.GONE);
        }
    }

    /**
     * The stub null check makes only the first call take effect; later calls leave the text and
     * colour as they are. The skin refresh runs before the explicit colour so that a given colour
     * wins.
     */
    protected void showNext3View(int resY, int color) {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            ViewStub stub = (ViewStub) this.findViewById(R.id.next_stub3);
            if (stub != null) {
                stub.inflate();
                mNextTextView = (TextView) this.findViewById(R.id.next_step);
                mNextTextView.setText(resY);
                updateDetailViewStubSkin();
                // -1 means keep the skin text color. showNext3View(int) passes it.
                if (color != -1) {
                    mNextTextView.setTextColor(color);
                }
                next3Step = (DoubleClickLayout) this.findViewById(R.id.next3_layout);
                next3Step.setOnClickListener(mOnClickListener);
            }
        }
    }

    protected void showNext3View(int resId) {
        showNext3View(resId, -1);
    }

    /**
     * Looks the layout up again on each call and keeps it in `next3Step`, which also lets
     * `hideNext3View` work afterwards.
     */
    protected void setNext3ViewEnable(boolean enable) {
        next3Step = (DoubleClickLayout) this.findViewById(R.id.next3_layout);
        next3Step.setEnabled(enable);
    }

    /**
     * One listener serves every title-bar button and routes on view id. Several ids share
     * `onNextClick`, so subclasses cannot tell next, publish, dynamic and save clicks apart inside
     * that hook.
     */
    private DoubleClickLayout.OnDoubleClickListener mOnClickListener = new DoubleClickLayout.OnDoubleClickListener() {
        @Override
        public void onDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.opr_layout:
                    onOprBtnClick();
                    break;
                case R.id.opr2_layout:
                    onOprBtnClick2();
                    break;
                case R.id.delete_layout:
                    onDeleteClick();
                    break;
                case R.id.back_layout:
                case R.id.title:
                    onBackClick();
                    break;
                case R.id.save_layout:
                case R.id.finish_layout:
                case R.id.next2_layout:
                case R.id.publish_layout:
                    onNextClick();
                    break;
                case R.id.more1_layout:
                    onMoreClick();
                    break;
                case R.id.more_layout:
                    showXPopupMenu();
                    break;
                case R.id.next3_layout:
                    onNextClick();
                    break;
                case R.id.dynamic_display:
                    onNextClick();
                    break;
            }
        }
    };

    protected void onDeleteClick() {
    }

    /**
     * Defaults to the system back behaviour; subclasses override it to intercept back taps on the
     * title bar.
     */
    protected void onBackClick() {
        onBackPressed();
    }

    protected void onNextClick() {
    }

    protected void onMoreClick() {

    }

    protected void onOprBtnClick() {
    }

    protected void onOprBtnClick2() {
        LogUtil2.logErrorTag("Abstract", "onOprBtnClick2");
    }

    protected void onTitleDoubleClick() {

    }

    /**
     * Rebuilds the popup on each show, clearing old items and letting the subclass fill them
     * through `onCreateXPopupMenu`. It does nothing when there is no title.
     */
    private void showXPopupMenu() {
        if (!this.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            mMenu.clear();
            onCreateXPopupMenu(mMenu);
            mMenu.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean re = false;
        if (getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            re = super.onCreateOptionsMenu(menu);
        } else {
            // The placeholder item exists only so the system has a menu to open; `onMenuOpened`
            // then swaps in the popup.
            if (mMenuButtonShown) {
                menu.add("menu");
            }
            re = super.onCreateOptionsMenu(menu);
        }
        return re;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean re;
        if (getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            re = super.onMenuOpened(featureId, menu);
        } else {
            // If the popup is not already showing, it is shown and `false` is returned so the
            // system options menu stays hidden. If it is showing, the default handling runs.
            if (!mMenu.isShown()) {
                showXPopupMenu();
                re = false;
            } else {
                re = super.onMenuOpened(featureId, menu);
            }
        }
        return re;
    }

    /**
     * Hook to add items to the popup; the return value is ignored by `showXPopupMenu`.
     */
    protected boolean onCreateXPopupMenu(MenuPopupWindow2 menu) {
        return true;
    }

    protected boolean onXMenuItemSelected(MenuPopupWindow2.MenuItem item) {
        return true;
    }

    @Override
    protected void onDestroy() {
        LogUtil2.logErrorTag("asmith","onDestroy this:"+this);
        super.onDestroy();
        // Unregisters the skin listener so `SkinManager` stops calling refresh on a destroyed
        // activity.
        if (mSkinUpldateImpl != null) {// destroy the listener
            SkinManager.getInstance().removeListener(mSkinUpldateImpl);
        }
        if (createInterrupt) {
        }
    }

    /**
     * Shows the `dynamic_display` area from the base title layout with the given text; taps go to
     * `onNextClick`.
     */
    public void showDynamicView(String content){
        DoubleClickLayout next3 = (DoubleClickLayout) this.findViewById(R.id.dynamic_display);
        next3.setVisibility(View.VISIBLE);
        TextView dynamicText = (TextView) next3.findViewById(R.id.content);
        dynamicText.setText(content);
        next3.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * updateSpecialViewStubSkin, overridden by subclasses to update their own views
     */
    protected void updateSpecialViewStubSkin() {

    }

    /**
     * update top normal ui
     */
    protected void updateBaseActivitySkin() {
        // `mChangeSkinEnable` picks between `SkinManager` values and fixed white background, black
        // title and white status bar; null checks cover windows without a title.
        if (mChangeSkinEnable) {
            if (anchor != null) {
                anchor.setBackground(SkinManager.getInstance().getTitleBarBackground());
            }
            if (mTitle != null) {
                mTitle.setTextColor(SkinManager.getInstance().getTitleTextColor());
            }
            setStatusBarColor(SkinManager.getInstance().getStatusBarColor());
        } else {
            if (anchor != null) {
                anchor.setBackground(new ColorDrawable(XApplication.getXResource().getColor(
                        R.color.white)));
            }
            if (mTitle != null) {
                mTitle.setTextColor(XApplication.getXResource().getColor(R.color.black));
            }
            setStatusBarColor(XApplication.getXResource().getColor(R.color.white));
        }

    }

    /**
     * update skin of the title bar stub views
     */
    protected void updateDetailViewStubSkin() {
        // Recolours only views already looked up or inflated by the `show…` and `set…` methods, so
        // it is safe to call after each one and from `SkinUpdater`.
        if (mChangeSkinEnable) {
            if (mOprBtn != null) {
                mOprBtn.setTextColor(SkinManager.getInstance().getTitleTextColor());
            }
            if (mNextTextView != null) {
                mNextTextView.setTextColor(SkinManager.getInstance().getTitleBarAccentColor());
            }

            if (mPublishTextView != null) {
                mPublishTextView.setTextColor(SkinManager.getInstance().getTitleBarAccentColor());
            }

            if (mInviteView != null) {
                mInviteView.setTextColor(SkinManager.getInstance().getTitleBarAccentColor());
            }

            if (mBackIv != null) {
                mBackIv.setImageResource(SkinManager.getInstance().getBackIcon());
            }

            if (mArrowIv != null) {
                mArrowIv.setImageResource(SkinManager.getInstance().getTriangleIcon());
            }

            // The scan icon is changed only in the skin branch; without skin tracking it keeps the
            // layout's drawable.
            if (mIvOpenScan != null) {
                mIvOpenScan.setImageResource(SkinManager.getInstance().getScanIcon());
            }
        } else {
            if (mOprBtn != null) {
                mOprBtn.setTextColor(XApplication.getXResource().getColor(R.color.black));
            }
            if (mNextTextView != null) {
                mNextTextView.setTextColor(XApplication.getXResource().getColor(R.color.ffec232d));
            }

            if (mPublishTextView != null) {
                mPublishTextView.setTextColor(XApplication.getXResource().getColor(R.color.ffec232d));
            }

            if (mInviteView != null) {
                mInviteView.setTextColor(XApplication.getXResource().getColor(R.color.ffec232d));
            }
            if (mBackIv != null) {
                mBackIv.setImageResource(R.drawable.action_bar_glyph_back);
            }

            if (mArrowIv != null) {
                mArrowIv.setImageResource(R.drawable.triangle_down_new);
            }
        }

    }

    /**
     * Registered with `SkinManager` in `onCreate`. On refresh it reapplies the base title colours,
     * then the stub views, then the subclass's special views.
     */
    class SkinUpdater implements Refreshable {
        @Override
        public void refresh() {
            updateBaseActivitySkin();
            updateDetailViewStubSkin();
            updateSpecialViewStubSkin();// for special views of subclasses
        }
    }

    /**
     * Changing the flag does not repaint anything or register a listener; it takes effect on the
     * next `updateBaseActivitySkin` or `updateDetailViewStubSkin` call.
     */
    protected void setChangeSkinEnable(boolean changeSkinEnable) {
        mChangeSkinEnable = changeSkinEnable;
    }

    /**
     * Swaps the publish button to an icon-only form, and only if the publish view was already
     * shown.
     */
    protected void updatePublishImageRes(int id) {
        if (mPublishTextView != null) {
            mPublishTextView.setText("");
            mPublishTextView.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        }
    }

    protected boolean isChangeSkinEnable() {
        return mChangeSkinEnable;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        NeoLog.debug(TAG, "onTrimMemory level:" + level);
        // Passes the trim level to the image loader so it can shrink its memory cache.
        ImageLoader.INSTANCE.trimMemoryCache(this, level);
    }
}
