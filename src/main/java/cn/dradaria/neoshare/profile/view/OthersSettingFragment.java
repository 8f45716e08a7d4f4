/*
 * Shows another user's profile. onCreate reads the target user id from the arguments that
 * newInstance builds. onCreateView builds the layout or reuses it and starts loadUserInfo, which
 * fetches the User and then asks UserPointsManager for that user's points. The fragment registers
 * as a UserPointsListener in onCreateView and unregisters in onDestroyView. Only the points
 * callback binds the stored user and hides the loading view, so the profile appears after both
 * requests succeed. Tapping the memo name opens a bottom dialog whose confirm button saves a new
 * alias through the repository.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.presentation.widget.Dialog;
import cn.dradaria.neoshare.profile.callbacks.UserPointsListener;
import cn.dradaria.neoshare.profile.model.UserPoints;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.UserPointsManager;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class OthersSettingFragment extends Fragment implements View.OnClickListener,UserPointsListener{

	/**
	 * Application context from XApplication, used for resource lookups in bindUserInfo rather than
	 * the hosting activity.
	 */
	private Context context;

	/**
	 * views in rootView
	 */
	private CircleView avatarView;
	private TextView nameView;
	private TextView sexView;
	private LinearLayout titleParent;
	private TextView titleView;
	private TextView levelView;
	private TextView areaView;
	private LinearLayout areaParent;
	private LinearLayout dParent;
	private TextView dView;
	private TextView daRenView;
	private TextView certificateButton;
	private TextView signView;
	private ScrollView scrollView;
	private LoadingView loadingView;
	private LinearLayout memoNameParent;
	private TextView memoNameView;
	private Resources resources;
	private Dialog memoDialog;

	/**
	 * related data
	 */
	private int[] sexLabelIds = { R.string.sex_sec, R.string.sex_man, R.string.sex_woman };
	/**
	 * Set by the fetch callback before points are requested. bindUserInfo reads it when the points
	 * arrive.
	 */
	private User user;
	/**
	 * Latest points for this user. bindUserInfo fills the level, medal and avatar level only when
	 * this is non-null.
	 */
	private UserPoints userPoints;
	private SocialRepository userRepository;
	private String userId;
	/**
	 * Starts as a single space until bindUserInfo copies the alias of a mutual-follow user.
	 * saveMemoName compares new input against it to skip unchanged text.
	 */
	private String memoName = " ";
	/**
	 * Cast from getActivity() in onCreate, so the host must be a ProfileSettingActivity or the
	 * cast throws ClassCastException.
	 */
	private ProfileSettingActivity settingActivity;

	/**
	 * Kept across view recreation so the same hierarchy is returned and the user is not fetched
	 * again.
	 */
	private View rootView;

	/**
	 * onCreate reads the id back from the arguments bundle under the same "userId" key, so this
	 * factory is the expected way to create the fragment.
	 */
	public static OthersSettingFragment newInstance(String userid) {
		OthersSettingFragment others_fragment = new OthersSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userId", userid);
		others_fragment.setArguments(bundle);
		return others_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(this.getClass().getName());
		super.onCreate(savedInstanceState);
		this.context = XApplication.getContext();
		this.userId = getArguments().getString("userId");
		this.resources = context.getResources();
		this.settingActivity = (ProfileSettingActivity) getActivity();
		userRepository = new SocialRepository();
		ActivityInfo.endCreateFragment(this.getClass().getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(this.getClass().getName());
		// An existing view is first detached from its old parent, because a View that still has a
		// parent can't be added to a new container. Otherwise the view is built once, and building
		// it also starts the first user fetch.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = createContentView(inflater, container);
		}
		// Registered on every view creation and removed in onDestroyView, so points callbacks
		// reach the fragment only while its views exist.
		UserPointsManager.getInstance().addListener(this); 
		View rootViewHook = rootView;
		ActivityInfo.endTraceFragment(this.getClass().getName());
		return rootViewHook;
	}

	/**
	 * Assigns every view field before calling loadUserInfo, because that method and its callbacks
	 * write into these fields.
	 */
	private View createContentView(LayoutInflater inflater, ViewGroup container) {
		View root = inflater.inflate(R.layout.fragment_other_profileinfo, container, false);

		avatarView = (CircleView) root.findViewById(R.id.header);

		nameView = (TextView) root.findViewById(R.id.tv_profile_other_header_name);

		signView = (TextView) root.findViewById(R.id.tv_profile_other_header_sign);

		sexView = (TextView) root.findViewById(R.id.sex);

		titleView = (TextView) root.findViewById(R.id.title);

		titleParent = (LinearLayout) root.findViewById(R.id.title_parent);

		certificateButton = (TextView) root.findViewById(R.id.tv_go_certificate);
		// Both this button and the memo name label route to this fragment's onClick, which
		// dispatches on the view id.
		certificateButton.setOnClickListener(this);

		areaView = (TextView) root.findViewById(R.id.area);

		areaParent = (LinearLayout) root.findViewById(R.id.area_parent);

		dParent = (LinearLayout) root.findViewById(R.id.d_parent);

		dView = (TextView) root.findViewById(R.id.tv_d);

		scrollView = (ScrollView) root.findViewById(R.id.scrollview);
		loadingView = (LoadingView) root.findViewById(R.id.empty);

		daRenView = (TextView) root.findViewById(R.id.da_ren);

		levelView = (TextView) root.findViewById(R.id.level);

		memoNameParent = (LinearLayout) root.findViewById(R.id.ll_user_memo_name);
		memoNameView = (TextView) root.findViewById(R.id.tv_user_memo_name);
		memoNameView.setOnClickListener(this);

		loadUserInfo();
		return root;
	}
	
	@Override
	public void onDestroy() {
	    // Clearing the field means the next memo-name tap builds a new dialog.
	    if (memoDialog != null) {
	        memoDialog.dismissAllowingStateLoss();
	        memoDialog = null;
	    }
	    super.onDestroy();
	}
	
	@Override
    public void onDestroyView() {
        UserPointsManager.getInstance().removeListener(this);
        super.onDestroyView();
    }

	/**
	 * A null or empty id shows the failed state and sends no request. On success with data, the
	 * user is stored and a points request starts, but nothing is bound yet; binding happens in
	 * onSuccess(UserPoints). A null payload and a request failure both show the network error
	 * state.
	 */
	private void loadUserInfo() {
		if (userId != null && !TextUtils.isEmpty(userId)) {
			loadingView.showLoading();
			userRepository.fetchUser(userId, new DataCallback<ApiResponse<User>>() {
				@Override
				public void onSuccess3(ApiResponse<User> userApiResponse) {
					handleUserResponse(userApiResponse);
				}

				public void handleUserResponse(ApiResponse<User> userApiResponse) {
					User us = userApiResponse.getData();
					if (us!= null) {
						user = us;
						UserPointsManager.getInstance().requestUserPoints(userId);
					} else {
						loadingView.showNetworkError();
					}
				}

				@Override
				public void onFailure(Exception e) {
					loadingView.showNetworkError();
				}
			});
		} else {
			loadingView.showFailed();
		}
	}
	
	private void bindUserInfo(final User userInfo){
		// The scroll view is made visible even when userInfo is null.
		scrollView.setVisibility(View.VISIBLE);
		if (userInfo != null){
			ImageLoader.INSTANCE.displayImage(getActivity(), avatarView, userInfo.getAvatarUrl(), ImageOptions.avatarOptions(), null);
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    CrashTrail.getInstance().onClickEventEnter(v, OthersSettingFragment.class);
					settingActivity.showAvatar(userInfo);
				}
			});

			nameView.setText(userInfo.getDisplayName());

			signView.setText(userInfo.getSign());

			Resources resources = this.context.getResources();
			// A null or non-numeric sex string leaves the index at 0, so the first label is shown.
			// For example, "2" selects R.string.sex_woman.
			int sexIndex = 0;
			try {
				sexIndex = Integer.parseInt(userInfo.getSex());
			} catch (Exception e) {
			}
			sexView.setText(resources.getString(sexLabelIds[sexIndex]));

			// The rank decides which row shows the title. Rank 0 hides both rows, 1 uses the title
			// row and 2 uses the d row. Any other rank leaves both rows unchanged.
			if (userInfo.getRank() == 0) {
				titleParent.setVisibility(View.GONE);
				dParent.setVisibility(View.GONE);
			} else if (userInfo.getRank() == 1) {
				titleParent.setVisibility(View.VISIBLE);
				titleView.setText(userInfo.getTitle());
				dParent.setVisibility(View.GONE);
			} else if (userInfo.getRank() == 2) {
				titleParent.setVisibility(View.GONE);
				dParent.setVisibility(View.VISIBLE);
				dView.setText(userInfo.getTitle());
			}

			// The literal text "null" is treated the same as a missing area.
			if (userInfo.getArea() == null || TextUtils.isEmpty(userInfo.getArea())
					|| userInfo.getArea().equals("null")) {
				areaParent.setVisibility(View.GONE);
			} else {
				// The area is an index into province_name. Unparseable or out-of-range values fall
				// back to entry 0; for example, "5" with a 4-entry array shows entry 0.
				String[] stringArray = this.resources.getStringArray(R.array.province_name);
				int area = 0;
				try {
					area = Integer.parseInt(userInfo.getArea());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (area > stringArray.length - 1 || area < 0) {
					area = 0;
				}
				areaView.setText(stringArray[area]);
			}

			if (userPoints != null) {
				daRenView.setText(userPoints.getMetalName());
				// For level "3" and credit 120 this shows "Lv3 ", then the experience label, then
				// "120". The level string is also parsed to an int for the avatar.
				levelView.setText("Lv" + userPoints.getLevel() + " "
						+ XApplication.getXResource().getString(R.string.experienc_value) + userPoints.getCredit());
				avatarView.setLevel(Integer.parseInt(userPoints.getLevel()));
			}
			
			// The alias row appears only for mutual follows, and memoName is refreshed from the
			// alias so the edit dialog starts from it.
			if (userInfo.isMutualFollow()) {
			    memoNameParent.setVisibility(View.VISIBLE);
			    memoName = userInfo.getAlias();
			    memoNameView.setText(memoName);
			} else {
			    memoNameParent.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public void onSuccess(UserPoints userPoints) {
        if (userPoints != null){
            this.userPoints = userPoints;
            bindUserInfo(user);
            loadingView.hideLoading();
        }
    }

    @Override
    public void onFailure() {
        loadingView.showNetworkError();
    }

    @Override
	public void onClick(View v) {
	    CrashTrail.getInstance().onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.tv_go_certificate:
				CertificateCheckActivity.start(getActivity(), true);
				break;
			case R.id.tv_user_memo_name:
			    // A new EditText is inflated on each tap, pre-filled with memoName, with the
			    // cursor placed at its end.
			    final EditText input = (EditText) LayoutInflater.from(getContext()).inflate(
			            R.layout.et_input_memo_name_dialog, null);
                input.setText(memoName);
                input.setSelection(memoName.length());
                // The dialog is built on the first tap and reused until onDestroy clears it.
                if (memoDialog == null) {
                    // Button slot 1 confirms and saves, and slot 2 cancels. The keyboard is forced
                    // visible and the dialog sits at the bottom of the screen.
                    memoDialog = new Dialog.DialogBuilder(getContext()).setContentView(input)
                            .setButtonRes(1, R.string.comfirm,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CrashTrail.getInstance().onClickEventEnter(v, OthersSettingFragment.class);
                                            saveMemoName(input);
                                        }
                                    })
                            .setButtonRes(2, R.string.cancel,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CrashTrail.getInstance().onClickEventEnter(v, OthersSettingFragment.class);
                                        }
                                    })
                            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                            .setGravity(Gravity.BOTTOM)
                            .build();
                }
                memoDialog.showWithDefaultTag(getFragmentManager());
                // Focus is requested after showing so that typing goes into the input.
                input.requestFocus();
                break;
			default:
				break;
		}
	}

    /**
     * The trimmed text is compared with memoName, and unchanged input does nothing. Otherwise the
     * label and memoName update at once, before the server replies; a tracking event fires, and
     * bindAccount sends the id and alias. Only a result of "1" shows the success toast. Failures
     * are silent, and the local change stays.
     */
    private void saveMemoName(final EditText input) {
        String input_memo_name = input.getText().toString().trim();
        if (!input_memo_name.equals(memoName)) {
            memoNameView.setText(input_memo_name);
            memoName = input_memo_name;
            ReYunTracker.trackSetMemoNameClick(XApplication.getContext());
            userRepository.bindAccount(userId, input_memo_name, new DataCallback<String>() {
                @Override
                public void onSuccess3(String result) {
                    handleMemoNameResult(result);
                }

                public void handleMemoNameResult(String result) {
                    if ("1".equals(result)) {
                        ToastUtil.showToast(resources.getString(R.string.update_memo_name_success));
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        }
    }
    
    /**
     * These lifecycle overrides only report to ActivityInfo around the superclass calls.
     */
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
    	ActivityInfo.resumeActivity(this.getClass().getName(),this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
    	ActivityInfo.onStartTrace(this.getClass().getSimpleName());    
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
        
    }
    
    @Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
