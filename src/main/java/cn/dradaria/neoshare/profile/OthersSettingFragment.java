/*
 * Shows another user's profile: name, sign, sex, title, area, avatar and level. onCreateView
 * inflates the layout once, caches it in rootView and asks CircleService for the user's info. The
 * result comes back through requestCallback, which parses it and posts a message to handler.
 * Handler case 1 stores the User and asks EventBus for level info; the fragment registers itself
 * with EventBus and feeds onLevelLoaded/onLoadFailed into the same handler. Case 2 then fills
 * every view and dismisses the loading view, so nothing is shown until both the user and the level
 * info have arrived.
 */
package cn.dradaria.neoshare.profile;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.UserInfoResponse;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.EventBus;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.LoadingView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;

@Instrumented
public class OthersSettingFragment extends Fragment
        implements MedalInfoListener {
    /**
     * Shared loader from ImageLoaderHolder, used only to draw the avatar in handler case 2.
     */
    private ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();
    ImageView headerImage;
    private LinearLayout titleLayout;
    ProfileSettingActivity activity;
    private LinearLayout areaLayout;
    private ScrollView scrollView;
    private View rootView;
    private TextView nameView;
    private TextView signView;
    private TextView titleView;
    private TextView areaView;
    /**
     * Set only in handler case 2 and read right after it to fill the level and title rows.
     */
    private DarenInfo levelInfo;
    private TextView daRenView;
    private TextView levelView;
    private TextView sexView;
    /**
     * Written in handler case 1 and read in case 2. If case 2 arrives first, the profile views
     * stay unfilled but the loading view is still dismissed.
     */
    private User user;
    private Resources resources;
    private LoadingView loadingView;

    private String userId;
    private CircleService service;
    private Context context;
    /**
     * The parsed sex value is used directly as an index here. For example "1" gives sex_man and
     * "2" gives sex_woman. Index 0 is also the fallback when the value can't be parsed.
     */
    private int[] sexOptions = {R.string.sex_sec, R.string.sex_man, R.string.sex_woman};

    /**
     * Turns the raw response into a handler message: what=1 carries the User, and what=0 carries
     * the server error code.
     */
    private ServiceCallback requestCallback = new ServiceCallback() {
        @Override
        public void onSuccess(String response, String requestTag) {
            Message msg = handler.obtainMessage();
            UserInfoResponse resp = new UserInfoResponse();
            resp.parse(response);
            // A code of 1 means success. Any other code sends the error code so the handler can
            // choose between the retry and error screens.
            if (resp.getCode() == 1) {
                User user = resp.getUser();
                msg.what = 1;
                msg.obj = user;
            } else {
                msg.what = 0;
                msg.obj = resp.getErrorCode();
            }
            handler.sendMessage(msg);

        }

        @Override
        public void onError(ServiceError error, String requestTag) {
            // Network errors send what=0 with a null obj, which the handler shows as the plain
            // error screen, not retry.
            Message msg = handler.obtainMessage();
            msg.what = 0;
            handler.sendMessage(msg);
        }
    };
    /**
     * Created with no Looper, so it binds to the looper of the thread that constructs the
     * fragment. All view updates go through here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 0 is failure (from the request or from onLoadFailed), 1 is user info
            // loaded, 2 is level info loaded.
            switch (msg.what) {
                case 0:
                    Object message = msg.obj;
                    // Only the error code "1001" offers retry and passes the error to
                    // CommonUtils.handleRequestError under the same "getUserInfo" tag. A null or
                    // any other code shows the error view.
                    if (message != null && "1001".equals(message)) {
                        loadingView.showRetry();
                        CommonUtils.handleRequestError(context, "getUserInfo");
                    } else {
                        loadingView.showError();
                    }
                    break;
                case 1:
                    user = (User) msg.obj;
                    // Nothing is displayed yet. The screen stays in its loading state until level
                    // info arrives as message 2.
                    EventBus.getInstance().requestLevelInfo(userId);
                    break;
                case 2:
                    levelInfo = (DarenInfo) msg.obj;
                    scrollView.setVisibility(View.VISIBLE);
                    // A final local copy, so the click listener below keeps a reference to the
                    // user that was bound here.
                    final User user = OthersSettingFragment.this.user;
                    if (user != null) {
                        String avatarURL = user.getAvatarUrl();
                        imageLoader.displayImage(avatarURL, headerImage,
                                CommonUtils.getAvatarDisplayOptions(), null);
                        headerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.showAvatar(user);
                            }
                        });
                        nameView.setText(user.getDisplayName());
                        signView.setText(user.getSign());

                        Resources resources = context.getResources();
                        String strSex = user.getSex();
                        int sex = 0;
                        try {
                            // Integer.parseInt throws NumberFormatException for null or
                            // non-numeric text. The catch leaves sex at 0.
                            sex = Integer.parseInt(strSex);
                        } catch (Exception ex) {

                        }
                        sexView.setText(resources.getString(sexOptions[sex]));
                        // The title row appears only for users with a special role and a non-empty
                        // title. Otherwise the whole row is hidden.
                        if (user.hasSpecialRole()
                                && !TextUtils.isEmpty(user.getTitle())) {
                            titleView.setText(user.getTitle());
                        } else {
                            titleLayout.setVisibility(View.GONE);
                        }

                        // Area may be null, empty or the literal text "null"; each case hides the
                        // area row.
                        if (user.getArea() == null
                                || TextUtils.isEmpty(user.getArea())
                                || user.getArea().equals("null")) {
                            areaLayout.setVisibility(View.GONE);
                        } else {
                            // Area is stored as an index into the province_name array. "12" shows
                            // provinces[12], while "-1", text that doesn't parse, or an index past
                            // the end all fall back to provinces[0].
                            String[] provinces = OthersSettingFragment.this.resources
                                    .getStringArray(R.array.province_name);
                            int areaId = 0;
                            try {
                                areaId = Integer.parseInt(user.getArea());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            if (areaId > provinces.length - 1 || areaId < 0)
                                areaId = 0;
                            areaView.setText(provinces[areaId]);
                        }
                        if (levelInfo != null) {
                            daRenView.setText(levelInfo.getTitle());
                            // For level 3 and experience 120 this shows "Lv3 " followed by the
                            // experience label and "120".
                            levelView.setText("Lv" + levelInfo.getLevel() + " " + XApplication.getXResource().getString(R.string.experienc_value) + levelInfo.getExperience());
                        }
                    }

                    // Dismissed even when user is null, so the loading view never stays up after
                    // level info arrives.
                    loadingView.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public OthersSettingFragment() {
    }

    /**
     * Stores the id in the arguments Bundle, which onCreate reads back under the same "userId"
     * key.
     */
    public static OthersSettingFragment newInstance(String userId) {
        OthersSettingFragment fragment = new OthersSettingFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, so the fragment does not hold the activity through this
        // field.
        context = XApplication.getContext();
        service = CircleService.INSTANCE;
        userId = getArguments().getString("userId");
        resources = context.getResources();
        // The cast requires the host to be a ProfileSettingActivity. The avatar click calls
        // showAvatar on it.
        activity = (ProfileSettingActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // On reuse the cached view is detached from its old parent, because a View can have only
        // one parent. No new request is made in this case.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            View view = inflater.inflate(R.layout.fragment_other_profileinfo,
                    container, false);
            headerImage = (ImageView) view.findViewById(R.id.header);
            nameView = (TextView) view.findViewById(R.id.name);
            signView = (TextView) view.findViewById(R.id.sign);
            sexView = (TextView) view.findViewById(R.id.sex);
            titleView = (TextView) view.findViewById(R.id.title);
            titleLayout = (LinearLayout) view.findViewById(R.id.title_parent);
            areaView = (TextView) view.findViewById(R.id.area);
            areaLayout = (LinearLayout) view.findViewById(R.id.area_parent);
            scrollView = (ScrollView) view.findViewById(R.id.scrollview);
            loadingView = (LoadingView) view.findViewById(R.id.empty);
            daRenView = (TextView) view.findViewById(R.id.da_ren);
            levelView = (TextView) view.findViewById(R.id.level);
            // Without an id no request is sent, and the user sees the retry view straight away.
            if (userId == null || TextUtils.isEmpty(userId)) {
                loadingView.showRetry();
            } else {
                loadingView.showLoading();
                service.requestUserInfo(context, "getUserInfo", requestCallback, userId);

            }
            rootView = view;

        }
        // Registers on every onCreateView; this is paired with the unregister in onDestroyView.
        EventBus.getInstance().register(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Override
    public final void onLevelLoaded(DarenInfo info) {
        // A null info is ignored, which leaves the loading view as it is.
        if (info != null) {
            Message msg = handler.obtainMessage(2);
            msg.obj = info;
            msg.sendToTarget();
        }
    }

    @Override
    public final void onLoadFailed() {
        // Sends what=0 with a null obj, so the handler shows the error view.
        handler.obtainMessage(0).sendToTarget();
    }

    @Override
    public void onPause() {
        // Reports lifecycle changes to ActivityInfo under this fragment's class name.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
