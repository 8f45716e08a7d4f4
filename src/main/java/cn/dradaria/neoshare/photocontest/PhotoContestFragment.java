/*
 * Shows one photo contest: a header filled from the contest detail, and a ViewPager with one
 * pull-to-refresh photo list per inner group of the contest. onCreateView builds the views (or
 * reuses the cached root) and calls startLoading, which fetches the detail, refreshing the login
 * token first if it has expired. Every network callback posts a Message to uiHandler, and the
 * handler does all view work, picking the page from msg.arg1. A detail success creates the list
 * views and their adapters, which are kept index-aligned in photoListViews and photoAdapters, and
 * then refreshes the selected page. The join bar runs a qualification check whose result opens
 * image selection, a web page, a group chooser or a dialog.
 */
package cn.dradaria.neoshare.photocontest;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.model.InnerGroup;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.discovery.model.ContestDetailResponse;
import cn.dradaria.neoshare.discovery.model.ContestListResponse;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.FeedResponseCallback;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ContestServiceListener;
import cn.dradaria.neoshare.service.callback.ParsedResult;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.QualifyParser;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.ChoosePopupBuilder;
import cn.dradaria.neoshare.view.JoinTopicBottomView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.adapter.FeedAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshForVPListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Deprecated
@Instrumented
public class PhotoContestFragment extends Fragment {
	/**
	 * Request tags are sent as one of these strings, a semicolon and the page index, e.g.
	 * "refresh;2"; dataCallback matches them with contains and parses the part after the semicolon
	 * back into msg.arg1. The qualification request uses its tag alone, with no index.
	 */
	private final String refreshTag = "refresh";
	private final String loadMoreTag = "loadMore";
	private final String contestDetailTag = "get_contest_detail";
	private final String qualificationTag = "check_contest_qualification";
	/**
	 * Message codes for uiHandler; handleMessage dispatches on them, so every value must stay
	 * distinct. A message whose code matches no case is ignored.
	 */
	private final int msgRefreshSuccess = 1;
	private final int msgLoadMoreSuccess = 2;
	private final int msgDetailSuccess = 3;
	private final int msgDetailError = 4;
	private final int msgNetworkError = 6;
	private final int msgQualified = 7;
	private final int msgRefreshError = 17;
	private final int msgLoadMoreError = 18;
	private final int msgQualifyFailed = 19;
	/** 请求列表的条目数 **/
	private int pageSize = 12;

	private View rootView;

	/**
	 * One list view per inner group, kept index-aligned with photoAdapters; the pager adapter
	 * serves these views and pullCallbacks hands out this same list object.
	 */
	private ArrayList<PullToRefreshForVPListView> photoListViews = new ArrayList<PullToRefreshForVPListView>();
	/**
	 * Null until the first detail success creates it, which isPageValid checks; it is rebuilt
	 * together with photoListViews whenever the group count changes.
	 */
	private FeedAdapter[] photoAdapters;
	NeoViewPager photoViewPager;

	/**
	 * Taken from the contest detail on each detail success; when it is null or empty no photo
	 * pages are created and the join bar is hidden.
	 */
	ArrayList<InnerGroup> innerGroups;
	/**
	 * The page on screen; set by page swipes and float bar clicks, and used as the index of
	 * detail, refresh and load-more requests.
	 */
	int currentIndex = 0;
	/**
	 * Group id sent with every photo request; set from innerGroups on detail success and on page
	 * selection.
	 */
	private int currentInnerGroupId;

	ContestDetail contestDetail;
	int contestId;
	/**
	 * Root view kept after the first inflation so that later onCreateView calls reuse it with all
	 * its listeners and lists.
	 */
	private View cachedView;
	private PhotoContestHeadView headView;

	private JoinTopicBottomView joinBottomView;
	private View headLoadingView;
	private LoadingView fullLoadingView;
	private LoadingView photoListLoadingView;

	/**
	 * The icon and text below belong to the join bar: a click shows the icon with its animation
	 * and the checking text, and resetJoinButton restores them.
	 */
	ImageView processingIcon;
	AnimationDrawable processingAnimation;
	TextView joinText;
	/**
	 * Group chooser built from a qualification result; onResume dismisses it, so a chooser left
	 * open while the fragment was paused is removed.
	 */
	private ChoosePopupBuilder contestDialog;

	/**
	 * Reads the contest id from the hosting activity's intent under "action_id"; when the extra is
	 * absent it stays -1 and is passed unchanged to every request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengEventTracker.PhotographyEvents.enterContest();
		contestId = getActivity().getIntent().getIntExtra(
				"action_id", -1);
		AppLog.info("PhotoContestFragment", "contest id=" + contestId);
	}

	/**
	 * The join button is reset here because onPause drops queued messages, so a check that was
	 * running when the fragment paused may never restore the label itself.
	 */
	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass()
				.getSimpleName());
		super.onResume();
		AppLog.info("PhotoContestFragment", "onresume");
		resetJoinButton();
		if (contestDialog != null) {
			contestDialog.dismiss();
		}
		// Rebuilt on every resume because onPause sets the field to null; the group chooser
		// branches of uiHandler also read the field as a sign that the fragment is resumed.
		qualificationCallback = new FeedResponseCallback() {

			@Override
			public void onComplete(String response, String tag) {
				// uiHandler becomes null in onDestroy, so a response that arrives later is dropped
				// here.
				if (uiHandler != null) {
					Message msg = uiHandler.obtainMessage();
					// Compared with equals, not contains, because the qualification tag carries no
					// index suffix.
					if (tag.equals(qualificationTag)) {
						AppLog.debug("PhotoContestFragment",
								"check contest qualification:" + response);
						QualifyParser qualificationResponse = new QualifyParser();
						qualificationResponse.onRawResponse(response);
						AppLog.info("PhotoContestFragment",
								"ids:" + qualificationResponse.getQualify());
						AppLog.info("PhotoContestFragment",
								"url=" + qualificationResponse.getUrl());
						// Error code 1 means qualified, and the bundle carries the comma-separated
						// ids of the groups the user may join. Any other code sends the response
						// message under the key "errorCode", together with the url and the ids;
						// the failure case of uiHandler branches on that message text.
						if (qualificationResponse.getErrorCode() == 1) {
							msg.what = msgQualified;
							Bundle bundle = new Bundle();
							bundle.putString("qualified_innergroup_ids",
									qualificationResponse.getQualify());
							msg.obj = bundle;
						} else {
							Bundle bundle = new Bundle();
							msg.what = msgQualifyFailed;
							bundle.putString("errorCode",
									qualificationResponse.getMessage());
							bundle.putString("url", qualificationResponse.getUrl());
							bundle.putString("qualified_innergroup_ids",
									qualificationResponse.getQualify());
							msg.obj = bundle;
						}
						uiHandler.sendMessage(msg);
					}
				}
			}

			@Override
			public void onError(ServiceError error, String tag) {
				if (uiHandler != null) {
					AppLog.debug("PhotoContestFragment",
							"photoContestFragment onError statusCode: "
									+ error.getStateCode());
					Message msg = uiHandler.obtainMessage();
					msg.what = msgNetworkError;
					msg.sendToTarget();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A View can have only one parent, so the cached root is detached from its old container
		// before it is returned for the new one to attach.
		if (cachedView != null) {
			if (cachedView.getParent() != null) {
				((ViewGroup) cachedView.getParent()).removeView(cachedView);
			}

		} else {
			// Inflated with no parent, so the view is not attached here; the caller attaches the
			// returned view.
			rootView = inflater.inflate(R.layout.photocontest_fragment, null);

			headView = (PhotoContestHeadView) rootView
					.findViewById(R.id.photo_contest_head_view);

			headLoadingView = rootView.findViewById(R.id.head_loading_view);

			photoViewPager = (NeoViewPager) rootView
					.findViewById(R.id.vp_viewPager);

			// The adapter reads photoListViews, which stay empty until a detail success fills
			// them, so the pager starts with zero pages.
			PhotoPagerAdapter adapter = new PhotoPagerAdapter();
			photoViewPager.setAdapter(adapter);
			photoViewPager.setOnPageChangeListener(pageChangeListener);

			// control join
			joinBottomView = (JoinTopicBottomView) rootView
					.findViewById(R.id.join_activity_bottom);
			// Logged in: the qualification request starts with whatever qualificationCallback
			// holds at click time, and the bar switches to its checking state until uiHandler
			// resets it. Not logged in: the login screen opens and nothing is checked.
			joinBottomView.setJoinListener(new JoinTopicBottomView.JoinTopicListener() {

				@Override
				public void onJoinClick() {
					UmengEventTracker.PhotographyEvents.joinContest();
					boolean isLogin = LoginHelper
							.isLoggedIn(XApplication.getContext());

					if (isLogin) {
						CircleService.INSTANCE.checkQualification(contestId,
								qualificationTag, qualificationCallback);
						joinText.setText(R.string.photo_contest_checking);
						processingIcon.setVisibility(View.VISIBLE);

						processingAnimation = (AnimationDrawable) processingIcon
								.getDrawable();
						processingAnimation.start();
					} else {
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						startActivity(intent);
					}
				}
			});
			// Looked up after the listener is set; the listener reads them only on click, and
			// onResume's resetJoinButton needs them to be set.
			joinText = (TextView) joinBottomView.findViewById(R.id.join_text);
			processingIcon = (ImageView) joinBottomView
					.findViewById(R.id.processing);

			fullLoadingView = (LoadingView) rootView
					.findViewById(R.id.full_loading_view);
			// Retry restarts the whole detail load for currentIndex.
			fullLoadingView.setOnRetryClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startLoading();
				}
			});

			photoListLoadingView = (LoadingView) rootView
					.findViewById(R.id.photolist_loadingview);
			// The flag is true when the token has expired; in that case the expiry handler runs
			// and no reload happens, otherwise the current page is refreshed.
			photoListLoadingView.setOnRetryClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isLogin = LoginHelper
							.isTokenExpired(XApplication.getContext());
					if (isLogin) {
						CommonUtils.handleTokenExpired(getActivity());
					}

					if (!isLogin) {
						refreshPhotos(currentIndex);
					}
				}
			});

			cachedView = rootView;
		}
		// The receiver is registered on every onCreateView, and onDestroyView unregisters it but
		// keeps the field, so the same receiver is registered again when the view is recreated.
		IntentFilter intentFilter = new IntentFilter();
		// Only broadcasts with action "PHOTO_CHANGE" reach photoChangeReceiver; it acts only on
		// the photo_delete type.
		intentFilter.addAction("PHOTO_CHANGE");
		getActivity().registerReceiver(photoChangeReceiver, intentFilter);

		// Runs on every view creation, even when the cached view is reused, so the detail and the
		// selected page reload each time the view returns.
		startLoading();
		return cachedView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView.
		if (photoChangeReceiver != null) {
			getActivity().unregisterReceiver(photoChangeReceiver);
		}
	}

	/**
	 * The index rides in the tag, so the detail success handler knows which group page to select
	 * and refresh, e.g. index 1 gives "get_contest_detail;1" and then msg.arg1 = 1.
	 */
	private void loadContestDetail(int index) {
		CircleService.INSTANCE.getContestDetail(contestId, contestDetailTag + ";" + index,
				dataCallback);
	}

	/**
	 * Drops messages already queued on uiHandler and clears qualificationCallback, which onResume
	 * builds again. Callbacks held by requests still in flight keep their own reference and can
	 * still post later.
	 */
	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());

		uiHandler.removeCallbacksAndMessages(null);
		qualificationCallback = null;

		AppLog.info("PhotoContestFragment", "onpause!");
		super.onPause();
	}

	/**
	 * True only when adapters exist and index is not past the last one, e.g. with 3 adapters
	 * indices 0 to 2 pass and 3 fails.
	 */
	private boolean isPageValid(int index) {
		return photoAdapters != null && index <= photoAdapters.length - 1;
	}

	/**
	 * Shows the full-screen loading state first. The flag is true when the token has expired; then
	 * the token is refreshed and the detail is loaded only on success, while a refresh failure
	 * shows the full error view with its retry.
	 */
	final void startLoading() {
		fullLoadingView.showLoading();
		boolean isLoginSuccess = LoginHelper
				.isTokenExpired(XApplication.getContext());
		if (isLoginSuccess) {
			ContestServiceListener listener = new ContestServiceListener() {

				@Override
				public void onError() {
					fullLoadingView.showError();
				}

				@Override
				public void onSuccess() {
					loadContestDetail(currentIndex);
				}
			};
			CircleService.INSTANCE.refreshToken(listener);
		} else {
			loadContestDetail(currentIndex);
		}
	}

	/**
	 * Created with no looper argument, so it handles messages on the looper of the thread that
	 * creates the fragment; every view update in this fragment goes through it.
	 */
	private Handler uiHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Page index for list and detail messages; it is 0 for messages sent without one, such
			// as sendEmptyMessage(msgDetailError).
			int index = msg.arg1;
			switch (msg.what) {
			case msgNetworkError:
				resetJoinButton();

				ToastUtil.show( R.string.detail_network_error);
				break;
			// With no inner groups, image selection opens at once. The photo limit defaults to 9
			// and uses the contest's post limit only when it is between 1 and 9, e.g. 4 gives 4
			// while 0 or 12 give 9.
			case msgQualified: {
				final String qualifiedGroupIds = ((Bundle) msg.obj)
						.getString("qualified_innergroup_ids");
				if (innerGroups == null || innerGroups.size() == 0) {
					final Intent intent = new Intent();
					AppLog.info("PhotoContestFragment", "startImageGridActivity,"
							+ "+post limit=" + contestDetail.getPostLimit()
							+ ";label innergroupid=" + -1);

					int maxselectedphotonum = 9;// 1-9张
					if (contestDetail.getPostLimit() > 0
							&& contestDetail.getPostLimit() <= 9) {
						maxselectedphotonum = contestDetail
								.getPostLimit();
					}
					intent.putExtra("max_selected_photo_num",
							maxselectedphotonum);
					intent.putExtra("label_id", String.valueOf(contestId));
					intent.putExtra("label_name",
							contestDetail.getLabelName());
					intent.putExtra("from_contest_activity", true);
					intent.putExtra("type",
							1);
					intent.setClass(getActivity(),
							ImageSelectionActivity.class);
					startActivity(intent);
					resetJoinButton();
					break;
				}
				// Fixed to false and null in this branch, so a chooser click on a qualified group
				// always opens image selection and never the web page.
				final boolean shouldOpenWebview = false;
				final String url = null;
				
				// The chooser lists every group by name, and groups missing from the qualified id
				// list are passed as disabled indexes, e.g. ids "3,5" and groups with ids 3, 4 and
				// 5 give disabled index 1.
				if (qualificationCallback != null && innerGroups != null) {

					ArrayList<String> innerGroupNames = new ArrayList<String>();
					ArrayList<Integer> ungrouleIndexs = new ArrayList<Integer>();

					for (int i = 0; i < innerGroups.size(); i++) {
						InnerGroup v = innerGroups.get(i);
						innerGroupNames.add(v.getName());
						if (!isGroupQualified(qualifiedGroupIds, v.getId())) {
							ungrouleIndexs.add(i);
						}
					}

					contestDialog = new ChoosePopupBuilder(
							getActivity())
							.setTitle(
									getResources()
											.getString(
													R.string.dialog_title_select_group))
											.setItems(innerGroupNames
													.toArray(new String[innerGroupNames
													                    .size()]))
													                    .setDisabledItems(ungrouleIndexs
													                    		.toArray(new Integer[ungrouleIndexs
													                    		                     .size()]))
													                    		                     .setOnItemClickListener(new ChoosePopupBuilder.OnItemClickListener() {

													                    		                    	 // The flag is true when the token has expired; then
													                    		                    	 // only the expiry handler runs. Otherwise the
													                    		                    	 // clicked index picks the group; a qualified group
													                    		                    	 // opens the next screen with its id as
													                    		                    	 // "contest_innergroup_id" (skipped for -1), and any
													                    		                    	 // other group shows the dialog.
													                    		                    	 @Override
													                    		                    	 public void onItemClick(LinearLayout parent, View view, int index) {
													                    		                    		 boolean isLoginSuccess = LoginHelper
													                    		                    				 .isTokenExpired(XApplication.getContext());
													                    		                    		 if (isLoginSuccess) {
													                    		                    			 CommonUtils.handleTokenExpired(getActivity());
													                    		                    		 }
													                    		                    		 if (!isLoginSuccess) {
													                    		                    			 InnerGroup group = innerGroups.get(index);
													                    		                    			 final int innerGroupId = group.getId();
													                    		                    			 if (isGroupQualified(qualifiedGroupIds,
													                    		                    					 group.getId())) {
													                    		                    				 if (shouldOpenWebview) {
													                    		                    					 // Needs a non-empty url and a positive group id;
													                    		                    					 // otherwise the click does nothing. The limit here
													                    		                    					 // takes any positive post limit, with no cap at 9.
													                    		                    					 if (!TextUtils
													                    		                    							 .isEmpty(url)
													                    		                    							 && innerGroupId > 0) {
													                    		                    						 AppLog.info("PhotoContestFragment",
													                    		                    								 "url=" + url
													                    		                    								 + ";innerGroupId="
													                    		                    								 + innerGroupId);
													                    		                    						 Intent intent = new Intent(
													                    		                    								 getActivity(),
													                    		                    								 WebviewActivity.class);
													                    		                    						 intent.setAction("cn.dradaria.neoshare.start_FROM_THIRD");
													                    		                    						 intent.putExtra("url", url);
													                    		                    						 intent.putExtra(
													                    		                    								 "from_contest_activity",
													                    		                    								 true);
													                    		                    						 intent.putExtra(
													                    		                    								 "type",
													                    		                    								 1);
													                    		                    						 int value = 9;
													                    		                    						 if (contestDetail
													                    		                    								 .getPostLimit() > 0) {
													                    		                    							 value = contestDetail
													                    		                    									 .getPostLimit();
													                    		                    						 }
													                    		                    						 intent.putExtra(
													                    		                    								 "max_selected_photo_num",
													                    		                    								 value);
													                    		                    						 intent.putExtra(
													                    		                    								 "label_id",
													                    		                    								 String.valueOf(contestId));
													                    		                    						 intent.putExtra(
													                    		                    								 "label_name",
													                    		                    								 contestDetail
													                    		                    								 .getLabelName());
													                    		                    						 if (innerGroupId != -1) {
													                    		                    							 intent.putExtra(
													                    		                    									 "contest_innergroup_id",
													                    		                    									 String.valueOf(innerGroupId));
													                    		                    						 }
													                    		                    						 startActivity(intent);
													                    		                    					 }
													                    		                    				 } else {
													                    		                    					 final Intent intent = new Intent();
													                    		                    					 AppLog.info("PhotoContestFragment",
													                    		                    							 "startImageGridActivity,"
													                    		                    							 + "+post limit="
													                    		                    							 + contestDetail
													                    		                    							 .getPostLimit()
													                    		                    							 + ";label innergroupid="
													                    		                    							 + innerGroupId);

													                    		                    					 int maxselectedphotonum = 9;// 1-9张
													                    		                    					 if (contestDetail
													                    		                    							 .getPostLimit() > 0
													                    		                    							 && contestDetail
													                    		                    							 .getPostLimit() <= 9) {
													                    		                    						 maxselectedphotonum = contestDetail
													                    		                    								 .getPostLimit();
													                    		                    					 }
													                    		                    					 intent.putExtra(
													                    		                    							 "max_selected_photo_num",
													                    		                    							 maxselectedphotonum);
													                    		                    					 intent.putExtra(
													                    		                    							 "label_id",
													                    		                    							 String.valueOf(contestId));
													                    		                    					 intent.putExtra(
													                    		                    							 "label_name",
													                    		                    							 contestDetail
													                    		                    							 .getLabelName());
													                    		                    					 intent.putExtra(
													                    		                    							 "from_contest_activity",
													                    		                    							 true);
													                    		                    					 intent.putExtra(
													                    		                    							 "type",
													                    		                    							 1);
													                    		                    					 if (innerGroupId != -1) {
													                    		                    						 intent.putExtra(
													                    		                    								 "contest_innergroup_id",
													                    		                    								 String.valueOf(innerGroupId));
													                    		                    					 }
													                    		                    					 intent.setClass(
													                    		                    							 getActivity(),
													                    		                    							 ImageSelectionActivity.class);
													                    		                    					 startActivity(intent);
													                    		                    				 }

													                    		                    			 } else {
													                    		                    				 // Any fragment already tagged "dialog" in the
													                    		                    				 // activity's platform fragment manager is detached,
													                    		                    				 // and the transaction goes on the back stack before
													                    		                    				 // the new dialog is shown with a click listener that
													                    		                    				 // does nothing.
													                    		                    				 FragmentManager fm = getActivity()
													                    		                    						 .getFragmentManager();
													                    		                    				 FragmentTransaction ft = fm
													                    		                    						 .beginTransaction();
													                    		                    				 android.app.Fragment prev = getActivity().getFragmentManager()
													                    		                    						 .findFragmentByTag(
													                    		                    								 "dialog");
													                    		                    				 if (prev != null) {
													                    		                    					 ft.detach(prev);
													                    		                    				 }
													                    		                    				 ft.addToBackStack(null);
													                    		                    				 // Create and
													                    		                    				 // show the
													                    		                    				 // dialog.
													                    		                    				 DialogFragment newFragment = MyDialogFragment
													                    		                    						 .newInstance(new OnClickListener() {

													                    		                    							 @Override
													                    		                    							 public void onClick(
													                    		                    									 View v) {

													                    		                    							 }
													                    		                    						 });
													                    		                    				 newFragment.show(ft,
													                    		                    						 "dialog");
													                    		                    			 }
													                    		                    		 }

													                    		                    	 }
													                    		                     }).build();
					// Anchored to the join bar.
					contestDialog.show(joinBottomView);

				}

				// Runs right after the chooser is shown, so the button leaves its checking state
				// without waiting for a choice.
				resetJoinButton();
				break;
			}
			// The value under "errorCode" is the response message text, not the numeric code; only
			// "8001" and "8002" lead to further action, and other values are just logged before
			// the button resets.
			case msgQualifyFailed: {
				Bundle bundle = (Bundle) msg.obj;
				String errorCode = bundle.getString("errorCode");
				AppLog.info("PhotoContestFragment",
						"CHECK_CONTEST_QUALIFICATION_FAILED,errorcode="
								+ errorCode);
				// Error "8001" means a qualified group has to go through the returned web page
				// before joining. With no groups, that page opens if a url was sent.
				if ("8001".equals(errorCode)) {

					// Fixed to true, so a qualified group picked in the chooser below opens the
					// returned web page instead of image selection.
					final boolean shouldOpenWebview = true;
					final String url = bundle.getString("url");
					// The qualification failure bundle carries no group id, so innerGroupId
					// defaults to -1 and no group id is passed to the web page.
					final int innerGroupId = bundle
							.getInt("contest_innergroup_id", -1);
					// Same comma-separated id list as in the success case; isGroupQualified reads
					// it to disable chooser rows.
					final String qualifiedGroupIds = bundle
							.getString("qualified_innergroup_ids");
					// With no groups, the web page opens only if a url was returned; its photo
					// limit takes any positive post limit with no cap, e.g. 12 stays 12, and 0
					// gives 9.
					if (innerGroups == null || innerGroups.size() == 0) {
						if (!TextUtils.isEmpty(url)) {
							AppLog.info("PhotoContestFragment", "url=" + url
									+ ";innerGroupId=" + innerGroupId);
							Intent intent = new Intent(getActivity(),
									WebviewActivity.class);
							intent.setAction("cn.dradaria.neoshare.start_FROM_THIRD");
							intent.putExtra("url", url);
							intent.putExtra("from_contest_activity", true);
							intent.putExtra("type",
									1);
							int value = 9;
							if (contestDetail.getPostLimit() > 0)
								value = contestDetail.getPostLimit();
							intent.putExtra("max_selected_photo_num", value);
							intent.putExtra("label_id",
									String.valueOf(contestId));
							intent.putExtra(
									"label_name",
									contestDetail.getLabelName());
							if (innerGroupId != -1) {
								intent.putExtra(
										"contest_innergroup_id",
										String.valueOf(innerGroupId));
							}
							startActivity(intent);
						}
					} else {
						// Skipped after onPause has cleared qualificationCallback, so no chooser
						// is built for a result handled while paused.
						if (qualificationCallback != null
								&& innerGroups != null) {

							ArrayList<String> innerGroupNames = new ArrayList<String>();
							ArrayList<Integer> ungrouleIndexs = new ArrayList<Integer>();

							for (int i = 0; i < innerGroups.size(); i++) {
								InnerGroup v = innerGroups.get(i);
								innerGroupNames.add(v.getName());
								if (!isGroupQualified(qualifiedGroupIds,
										v.getId())) {
									ungrouleIndexs.add(i);
								}
							}

							// Same chooser as in the qualified case, except that a qualified click
							// goes to the web page when the url is non-empty and the group id is
							// positive; with an empty url a qualified click does nothing.
							contestDialog = new ChoosePopupBuilder(
									getActivity())
									.setTitle(getResources()
											.getString(
													R.string.dialog_title_select_group))
									.setItems(innerGroupNames
											.toArray(new String[innerGroupNames
													.size()]))
									.setDisabledItems(ungrouleIndexs
											.toArray(new Integer[ungrouleIndexs
													.size()]))
									.setOnItemClickListener(new ChoosePopupBuilder.OnItemClickListener() {

										@Override
										public void onItemClick(LinearLayout parent, View view, int index) {
											boolean isLoginSuccess = LoginHelper
													.isTokenExpired(XApplication
															.getContext());
											if (isLoginSuccess) {
												CommonUtils.handleTokenExpired(getActivity());
											}
											if (!isLoginSuccess) {

												InnerGroup group = innerGroups
														.get(index);
												final int innerGroupId = group.getId();
												if (isGroupQualified(
														qualifiedGroupIds,
														group.getId())) {
													if (shouldOpenWebview) {
														if (!TextUtils
																.isEmpty(url)
																&& innerGroupId > 0) {
															AppLog.info(
																	"PhotoContestFragment",
																	"url="
																			+ url
																			+ ";innerGroupId="
																			+ innerGroupId);
															Intent intent = new Intent(
																	getActivity(),
																	WebviewActivity.class);
															intent.setAction("cn.dradaria.neoshare.start_FROM_THIRD");
															intent.putExtra(
																	"url", url);
															intent.putExtra(
																	"from_contest_activity",
																	true);
															intent.putExtra(
																	"type",
																	1);

															int value = 9;
															if (contestDetail
																	.getPostLimit() > 0)
																value = contestDetail
																		.getPostLimit();
															intent.putExtra(
																	"max_selected_photo_num",
																	value);
															intent.putExtra(
																	"label_id",
																	String.valueOf(contestId));
															intent.putExtra(
																	"label_name",
																	contestDetail
																			.getLabelName());
															if (innerGroupId != -1) {
																intent.putExtra(
																		"contest_innergroup_id",
																		String.valueOf(innerGroupId));
															}
															startActivity(intent);
														}
													} else {
														final Intent intent = new Intent();
														AppLog.info(
																"PhotoContestFragment",
																"startImageGridActivity,"
																		+ "+post limit="
																		+ contestDetail
																				.getPostLimit()
																		+ ";label innergroupid="
																		+ innerGroupId);

														int maxselectedphotonum = 9;// 1-9张
														if (contestDetail.getPostLimit() > 0
																&& contestDetail
																		.getPostLimit() <= 9) {
															maxselectedphotonum = contestDetail
																	.getPostLimit();
														}
														intent.putExtra(
																"max_selected_photo_num",
																maxselectedphotonum);
														intent.putExtra(
																"label_id",
																String.valueOf(contestId));
														intent.putExtra(
																"label_name",
																contestDetail
																		.getLabelName());
														intent.putExtra(
																"from_contest_activity",
																true);
														intent.putExtra(
																"type",
																1);
														if (innerGroupId != -1) {
															intent.putExtra(
																	"contest_innergroup_id",
																	String.valueOf(innerGroupId));
														}
														intent.setClass(
																getActivity(),
																ImageSelectionActivity.class);
														startActivity(intent);
													}

												} else {
													FragmentManager fm = getActivity()
															.getFragmentManager();
													FragmentTransaction ft = fm
															.beginTransaction();
													android.app.Fragment prev = getActivity().getFragmentManager()
															.findFragmentByTag(
																	"dialog");
													if (prev != null) {
														ft.detach(prev);
													}
													ft.addToBackStack(null);
													// Create and show the
													// dialog.
													DialogFragment newFragment = MyDialogFragment
															.newInstance(new OnClickListener() {

																@Override
																public void onClick(
																		View v) {

																}
															});
													newFragment.show(ft,
															"dialog");
												}
											}

										}
									}).build();
							contestDialog.show(joinBottomView);

						}
					}

				} else if ("8002".equals(errorCode)) {
					// The id list is null here, so isGroupQualified returns false for every group:
					// every chooser row is disabled, and any click that reaches the listener shows
					// the dialog.
					final boolean shouldOpenWebview = false;
					final String url = null;
					final String qualifiedGroupIds = null;
					// With no groups, the dialog is shown at once without a chooser.
					if (innerGroups == null || innerGroups.size() == 0) {
						FragmentManager fm = getActivity().getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag(
								"dialog");
						if (prev != null) {
							ft.detach(prev);
						}
						ft.addToBackStack(null);
						// Create and show the dialog.
						DialogFragment newFragment = MyDialogFragment
								.newInstance(new OnClickListener() {

									@Override
									public void onClick(View v) {
									}
								});
						newFragment.show(ft, "dialog");
					} else {
						if (qualificationCallback != null
								&& innerGroups != null) {

							ArrayList<String> innerGroupNames = new ArrayList<String>();
							ArrayList<Integer> ungrouleIndexs = new ArrayList<Integer>();

							for (int i = 0; i < innerGroups.size(); i++) {
								InnerGroup v = innerGroups.get(i);
								innerGroupNames.add(v.getName());
								if (!isGroupQualified(qualifiedGroupIds,
										v.getId())) {
									ungrouleIndexs.add(i);
								}
							}

							contestDialog = new ChoosePopupBuilder(
									getActivity())
									.setTitle(getResources()
											.getString(
													R.string.dialog_title_select_group))
									.setItems(innerGroupNames
											.toArray(new String[innerGroupNames
													.size()]))
									.setDisabledItems(ungrouleIndexs
											.toArray(new Integer[ungrouleIndexs
													.size()]))
									.setOnItemClickListener(new ChoosePopupBuilder.OnItemClickListener() {

										@Override
										public void onItemClick(LinearLayout parent, View view, int index) {
											boolean isLoginSuccess = LoginHelper
													.isTokenExpired(XApplication
															.getContext());
											if (isLoginSuccess) {
												CommonUtils.handleTokenExpired(getActivity());
											}
											if (!isLoginSuccess) {

												InnerGroup group = innerGroups
														.get(index);
												final int innerGroupId = group.getId();
												if (isGroupQualified(
														qualifiedGroupIds,
														group.getId())) {
													if (shouldOpenWebview) {
														if (!TextUtils
																.isEmpty(url)
																&& innerGroupId > 0) {
															AppLog.info(
																	"PhotoContestFragment",
																	"url="
																			+ url
																			+ ";innerGroupId="
																			+ innerGroupId);
															Intent intent = new Intent(
																	getActivity(),
																	WebviewActivity.class);
															intent.setAction("cn.dradaria.neoshare.start_FROM_THIRD");
															intent.putExtra(
																	"url", url);
															intent.putExtra(
																	"from_contest_activity",
																	true);
															intent.putExtra(
																	"type",
																	1);

															int value = 9;
															if (contestDetail
																	.getPostLimit() > 0)
																value = contestDetail
																		.getPostLimit();
															intent.putExtra(
																	"max_selected_photo_num",
																	value);
															intent.putExtra(
																	"label_id",
																	String.valueOf(contestId));
															intent.putExtra(
																	"label_name",
																	contestDetail
																			.getLabelName());
															if (innerGroupId != -1) {
																intent.putExtra(
																		"contest_innergroup_id",
																		String.valueOf(innerGroupId));
															}
															startActivity(intent);
														}
													} else {
														final Intent intent = new Intent();
														AppLog.info(
																"PhotoContestFragment",
																"startImageGridActivity,"
																		+ "+post limit="
																		+ contestDetail
																				.getPostLimit()
																		+ ";label innergroupid="
																		+ innerGroupId);

														int maxselectedphotonum = 9;// 1-9张
														if (contestDetail.getPostLimit() > 0
																&& contestDetail
																		.getPostLimit() <= 9) {
															maxselectedphotonum = contestDetail
																	.getPostLimit();
														}
														intent.putExtra(
																"max_selected_photo_num",
																maxselectedphotonum);
														intent.putExtra(
																"label_id",
																String.valueOf(contestId));
														intent.putExtra(
																"label_name",
																contestDetail
																		.getLabelName());
														intent.putExtra(
																"from_contest_activity",
																true);
														intent.putExtra(
																"type",
																1);
														if (innerGroupId != -1) {
															intent.putExtra(
																	"contest_innergroup_id",
																	String.valueOf(innerGroupId));
														}
														intent.setClass(
																getActivity(),
																ImageSelectionActivity.class);
														startActivity(intent);
													}

												} else {
													FragmentManager fm = getActivity()
															.getFragmentManager();
													FragmentTransaction ft = fm
															.beginTransaction();
													android.app.Fragment prev = getActivity().getFragmentManager()
															.findFragmentByTag(
																	"dialog");
													if (prev != null) {
														ft.detach(prev);
													}
													ft.addToBackStack(null);
													// Create and show the
													// dialog.
													DialogFragment newFragment = MyDialogFragment
															.newInstance(new OnClickListener() {

																@Override
																public void onClick(
																		View v) {

																}
															});
													newFragment.show(ft,
															"dialog");
												}
											}

										}
									}).build();
							contestDialog.show(joinBottomView);

						}
					}
				}
				// Runs for every failure code, including the ones that show nothing.
				resetJoinButton();
				break;
			}
			// Ends the pull animation and allows pulling from both ends; refreshPhotos disabled
			// pulling while the request ran.
			case msgRefreshSuccess: {
				AppLog.info("PhotoContestFragment", "PhotoContest REFRESH_SUCCESS");
				photoListViews.get(index).onRefreshComplete();
				photoListViews.get(index).setMode(
						PullToRefreshBase.Mode.BOTH);
				// Skipped once the fragment is detached from its activity.
				if (msg.obj != null && getActivity() != null) {
					ArrayList<SimplePost> data = (ArrayList<SimplePost>) msg.obj;
					String tag = refreshTag;
					if (isPageValid(index)) {
						if (data != null) {
							AppLog.info("PhotoContestFragment",
									"bindContestPhoto,size=" + data.size());
							

							// tag is always refreshTag here and a size is never negative, so
							// non-null data always replaces the page's contents rather than
							// appending.
							if (tag.contains(refreshTag) && data.size() >= 0) {
								photoAdapters[index].setData(data);
							} else {
								photoAdapters[index].addData(data);
							}
							photoAdapters[index].notifyDataSetChanged();
							// Fewer posts than pageSize (12) means the page is complete, e.g. 7
							// posts hide the footer.
							if (photoAdapters[index].getDataSize() < pageSize) {
								//listview hide footview,because whose size(count) < pageSize
								photoListViews.get(index).hideFooterView();
							}
						} else {
							if (photoAdapters[index].getDataSize() < pageSize) {
								// hide load more view when whose size(count)is
								// less than pageSize
								photoListViews.get(index).setMode(
										PullToRefreshBase.Mode.PULL_FROM_START);
							} else {
								if (tag.contains(loadMoreTag)) {
									photoListViews.get(index).onNoMoreData();
								}
							}
						}
						
					}

				}
				// The shared photo-list loading view follows the received list: null or empty
				// shows the empty state, anything else shows the content.
				if (msg.obj == null || ((List) msg.obj).size() == 0) {
					photoListLoadingView.showEmpty();
				} else {
					photoListLoadingView.showContent();
				}

				break;
			}
			// Only the pull animation ends here; the list mode set by the refresh stays unchanged.
			case msgLoadMoreSuccess: {
				photoListViews.get(index).onRefreshComplete();
				if (msg.obj != null && getActivity() != null) {
					ArrayList<SimplePost> data = (ArrayList<SimplePost>) msg.obj;
					String tag = loadMoreTag;

					if (isPageValid(index)) {

						if (data != null) {
							AppLog.info("PhotoContestFragment",
									"bindContestPhoto,size=" + data.size());
							// tag is always loadMoreTag here, so non-null data is appended to the
							// page.
							if (tag.contains(refreshTag) && data.size() >= 0) {
								photoAdapters[index].setData(data);
							} else {
								photoAdapters[index].addData(data);
							}
							photoAdapters[index].notifyDataSetChanged();

							// After appending, a total below pageSize hides the footer, e.g. 12
							// plus 0 new stays 12 and keeps it, while a total of 9 hides it.
							if (photoAdapters[index].getDataSize() < pageSize) {
								//listview hide footview,because whose size(count) < pageSize
								photoListViews.get(index).hideFooterView();
							}
						} else {
							if (photoAdapters[index].getDataSize() < pageSize) {
								// hide load more view when whose size(count)is
								// less than pageSize
								photoListViews.get(index).setMode(
										PullToRefreshBase.Mode.PULL_FROM_START);
							} else {
								if (tag.contains(loadMoreTag)) {
									photoListViews.get(index).onNoMoreData();
								}
							}
						}
					}
				}
				break;
			}
			case msgDetailSuccess: {
				ParsedResult cache = (ParsedResult) msg.obj;
				final ContestDetailResponse detailResponse = (ContestDetailResponse) cache
						.getData();
				fullLoadingView.showContent();
				ContestDetail detail = detailResponse.detail;
				// With no header image and no header text the header is compact: its height is the
				// image height plus the action menu radius instead of plus dimen_660. The float
				// bar limit is that height plus dimen_120 in both cases.
				if (TextUtils.isEmpty(detail.getHeaderImage())
						&& TextUtils.isEmpty(detail.getHeaderText())) {
					headView.setCompact();
					float head = computeHeaderHeight(rootView)
							+ getResources().getDimension(
									R.dimen.action_menu_radius);
					float floatbar = getResources().getDimension(
							R.dimen.dimen_120);
					headView.setup(getActivity(), head, head + floatbar,
							new PhotoContestFloatBar.OnGroupSelectedListener() {
								// A float bar click switches the pager and records the page as
								// current.
								@Override
								public void onGroupSelected(int position) {
									photoViewPager.setCurrentItem(position);
									currentIndex = position;
								}
							});
				} else {
					float head = computeHeaderHeight(rootView)
							+ getResources().getDimension(R.dimen.dimen_660);
					float floatbar = getResources().getDimension(
							R.dimen.dimen_120);
					headView.setup(getActivity(), head, head + floatbar,
							new PhotoContestFloatBar.OnGroupSelectedListener() {
								@Override
								public void onGroupSelected(int position) {
									photoViewPager.setCurrentItem(position);
									AppLog.info("PhotoContestFragment", "click,index="+position);
									currentIndex = position;

								}
							});
				}

				contestDetail = detail;
				headView.bindContest(contestDetail);

				// arg1 is the currentIndex sent with the detail request and picks the group whose
				// id the next photo request sends; it must be below the new group count.
				innerGroups = contestDetail.getInnerGroups();
				if (innerGroups != null && innerGroups.size() > 0) {
					currentInnerGroupId = innerGroups.get(index).getId();
					if (innerGroups != null && innerGroups.size() != 0
							&& getActivity() != null) {
						// Views and adapters are rebuilt only when the group count changes; with
						// the same count the existing pages and their loaded posts are kept.
						if (innerGroups.size() != photoListViews.size()) {
							photoListViews.clear();
							photoAdapters = new FeedAdapter[innerGroups.size()];
							for (int i = 0; i < innerGroups.size(); i++) {

								// Each page view is wired to the shared header, head loading view
								// and join bar, and starts in pull-from-start mode until a refresh
								// succeeds.
								PullToRefreshForVPListView photoview = new PullToRefreshForVPListView(
										getActivity(), pullCallbacks);
								FeedAdapter<SimplePost> photoAdapter = new FeedAdapter<SimplePost>(
										getActivity(), new ArrayList<SimplePost>());
								photoview.setAdapter(photoAdapter);
								// Header height plus 10dp converted to pixels for this screen.
								photoview.setHeaderHeight(headView.getHeaderHeight()
										+ CommonUtils.dip2px(getActivity(), 10f));
								photoview.setSelector(android.R.color.transparent);
								photoview.setHeadLoadingView(headLoadingView);
								photoview.setOnRefreshListener(pullListener);
								photoview.setHeadScrollListener(headView);
								photoview.setScrollListener(joinBottomView);
								photoview.setMode(
										PullToRefreshBase.Mode.PULL_FROM_START);
								photoListViews.add(photoview);
								photoAdapters[i] = photoAdapter;
							}
							// Tells the pager that getCount changed, so it rebuilds its pages from
							// the new list.
							photoViewPager.getAdapter().notifyDataSetChanged();
						}
					}

					// The join bar shows only when the join state is exactly "enable".
					if ("enable".equals(contestDetail.getJoinState())) {
						joinBottomView.setVisibility(View.VISIBLE);
					} else {
						joinBottomView.setVisibility(View.GONE);
					}

					// Loads the page the detail request was made for.
					refreshPhotos(index);
				} else {
					joinBottomView.setVisibility(View.GONE);
				}
				break;
			}
			// An empty page shows the error view, whose retry refreshes again; a page that already
			// has posts keeps them and only shows a toast.
			case msgRefreshError: {
				if (isPageValid(index)) {
					photoListViews.get(index).onRefreshComplete();
					photoListViews.get(index).setMode(
							PullToRefreshBase.Mode.PULL_FROM_START);
					if (photoAdapters[index].getDataSize() == 0) {
						photoListLoadingView.showError();
					} else {
						ToastUtil.show( R.string.detail_network_error);
					}
				}
				break;
			}
			// The load-more footer stays only when the page already holds at least pageSize posts,
			// e.g. 12 keeps both directions and 5 allows only pull from start.
			case msgLoadMoreError: {
				if (isPageValid(index)) {
					photoListViews.get(index).onRefreshComplete();
					if (photoAdapters[index].getDataSize() < pageSize) {
						// hide load more view when whose size(count)is less
						// than pageSize
						photoListViews.get(index).setMode(
								PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						photoListViews.get(index).setMode(
								PullToRefreshBase.Mode.BOTH);
					}
					ToastUtil.show( R.string.detail_network_error);
				}
				break;
			}
			// The full-screen error view's retry reruns startLoading.
			case msgDetailError: {
				fullLoadingView.showError();
				break;
			}
			}
		}

	};

	/**
	 * Links the scrolling of each list to the shared header: the scroll offset moves it, the pull
	 * distance scales it, and the lists get the pager, their sibling pages, the float bar's screen
	 * y and the scroll limit.
	 */
	PullToRefreshForVPListView.ViewPagerCallback pullCallbacks = new PullToRefreshForVPListView.ViewPagerCallback() {

		@Override
		public void onHeaderScroll(int dy) {
			headView.setScrollPosition(dy);
		}

		@Override
		public void setHeaderOffset(int pull) {
			headView.setHeadScale(pull);
		}

		@Override
		public ArrayList<PullToRefreshForVPListView> getPagerViews() {
			// Returns the live list, so a rebuild after a detail success is seen without setting
			// the callback again.
			return photoListViews;
		}

		@Override
		public ViewPager getViewPager() {
			return photoViewPager;
		}

		@Override
		public int getHeaderY() {
			return headView.getFloatBarScreenY();
		}

		@Override
		public int getMaxHeaderOffset() {
			return headView.getScrollLimit();
		}
	};
	ServiceCallback qualificationCallback;
	private PullToRefreshListView.RefreshListener pullListener = new PullToRefreshListView.RefreshListener() {

		// Pull-down always refreshes the current page; load more runs only when adapters exist for
		// it.
		@Override
		public void onRefresh() {
			refreshPhotos(currentIndex);
		}

		@Override
		public void onLoadMore() {
			if (isPageValid(currentIndex)) {
				loadPhotos(currentIndex, loadMoreTag);
			}
		}
	};
	private BroadcastReceiver photoChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the current page is searched for the deleted feed. feed_id must be a decimal
			// integer string, since Integer.valueOf throws on null or other text.
			if ("PHOTO_CHANGE".equals(intent.getAction())) {
				String feedId = intent
						.getStringExtra("feed_id");
				String type = intent
						.getStringExtra("type");
				AppLog.info("PhotoContestFragment", "onReceive,feedId=" + feedId
						+ ";type=" + type);

				if ("photo_delete".equals(type)) {

					if (isPageValid(currentIndex)) {
						List<SimplePost> photos = photoAdapters[currentIndex]
								.getData();
						if (photos != null) {
							for (SimplePost v : photos) {
								if (Integer.valueOf(feedId).equals(v.getFeedId())) {
									AppLog.info("PhotoContestFragment",
											"deleteFeed,feedId=" + feedId);
									InnerGroup group = innerGroups
											.get(currentIndex);
									// Lowers the stored post count of the current group by one for
									// the removed post.
									group.setCount(group.getCount() - 1);
									if (isPageValid(currentIndex)) {
										photoAdapters[currentIndex]
												.removeItem(v);
										photoAdapters[currentIndex]
												.notifyDataSetChanged();
									}
									// Stops after the first match, so at most one post is removed
									// per broadcast.
									break;
								}
							}
						}
					}
				}
			}
		}
	};

	private ServiceCallback dataCallback = new FeedResponseCallback() {
		// The branch order sets which tag wins, and each branch takes the page index from the text
		// after the semicolon. Refresh and load-more responses are parsed into post lists; a
		// detail response with status 1 is passed on with its index, while any other status shows
		// the full error, except error code "1001", which posts nothing and leaves the loading
		// view as it is.
		@Override
		public void onComplete(String response, String tag) {
			AppLog.debug("PhotoContestFragment", "photoContestFragment onComplete");
			if (uiHandler != null) {
				Message msg = uiHandler.obtainMessage();
				if (tag.contains(refreshTag)) {
					int index = Integer.parseInt(tag.split(";")[1]);
					AppLog.debug("PhotoContestFragment", "get contest photo data:"
							+ response);
					ContestListResponse contestPhotoResponse = new ContestListResponse();
					contestPhotoResponse.parse(response);
					msg.what = msgRefreshSuccess;
					msg.obj = contestPhotoResponse.getList();
					msg.arg1 = index;
					msg.sendToTarget();
				} else if (tag.contains(loadMoreTag)) {
					ContestListResponse contestPhotoResponse = new ContestListResponse();
					contestPhotoResponse.parse(response);
					int index = Integer.parseInt(tag.split(";")[1]);
					msg.what = msgLoadMoreSuccess;
					msg.obj = contestPhotoResponse.getList();
					msg.arg1 = index;
					msg.sendToTarget();
				} else if (tag.contains(contestDetailTag)) {
					ContestDetailResponse detailResponse = new ContestDetailResponse();
					AppLog.debug("PhotoContestFragment", "getcontestdetail:"
							+ response);
					int index = Integer.parseInt(tag.split(";")[1]);
					detailResponse.parse(response);
					if (detailResponse.getStatus() == 1) {
						msg.what = msgDetailSuccess;
						msg.obj = detailResponse.getResult();
						msg.arg1 = index;
						uiHandler.sendMessage(msg);
					} else {
						if (!"1001".equals(detailResponse.getErrorCode())) {
							uiHandler.sendEmptyMessage(msgDetailError);
						}
					}
				}
			}
		}

		// Maps the failed request's tag to the matching error message with its page index; a tag
		// that matches no branch sends a message with code 0, which uiHandler ignores.
		@Override
		public void onError(ServiceError error, String tag) {
			if (uiHandler != null) {
				AppLog.debug("PhotoContestFragment",
						"photoContestFragment onError statusCode: "
								+ error.getStateCode());
				Message msg = uiHandler.obtainMessage();
				if (tag.contains(contestDetailTag)) {
					msg.arg1 = Integer.parseInt(tag.split(";")[1]);
					msg.what = msgDetailError;
				} else if (tag.contains(refreshTag)) {
					msg.arg1 = Integer.parseInt(tag.split(";")[1]);
					msg.what = msgRefreshError;
				} else if (tag.contains(loadMoreTag)){
					msg.arg1 = Integer.parseInt(tag.split(";")[1]);
					msg.what = msgLoadMoreError;
				}
				msg.sendToTarget();
			}
		}
	};
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		// Needs innerGroups to be set; pages exist only after a detail success with groups. A page
		// with no posts yet is refreshed, and a page that has posts just shows its content.
		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
			currentInnerGroupId = innerGroups.get(currentIndex).getId();
			headView.setFloatBarOffset(position);
			if (isPageValid(position)) {

				if (photoAdapters[position].getDataSize() == 0) {
					refreshPhotos(position);
				} else {
					photoListLoadingView.showContent();
				}
			} else {
				photoListLoadingView.showContent();
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			AppLog.debug("PhotoContestFragment", "onPageScrollStateChanged arg0:"
					+ arg0);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
	};

	/**
	 * Pulling is disabled while the request runs and enabled again by the success or error
	 * message. The loading view shows only for an empty page, so a page with posts keeps them on
	 * screen.
	 */
	final void refreshPhotos(int index) {
		if (isPageValid(index)) {
			photoListViews.get(index).setMode(
					PullToRefreshBase.Mode.DISABLED);
			boolean isShowLoadingView = false;
			if (photoAdapters[index].getDataSize() == 0) {
				isShowLoadingView = true;
			}
			AppLog.info("PhotoContestFragment", "loadNew  index = " + index
					+ "     isShowLoadingView = " + isShowLoadingView);
			if (isShowLoadingView) {
				photoListLoadingView.showLoading();
			}
			loadPhotos(index, refreshTag);
		}
	}

	/**
	 * A refresh sends feed id -1, while load more sends the page's last feed id so that the server
	 * continues after it. The group sent is currentInnerGroupId, which page selection and detail
	 * success set.
	 */
	private void loadPhotos(int index, String type) {
		if (photoAdapters[index].getCount() == 0) {
			photoListLoadingView.showLoading();
		}
		int feedid = -1;
		if (loadMoreTag.equals(type)) {
			feedid = photoAdapters[index].getLastFeedId();
		}

		CircleService.INSTANCE.getContestPhotos(contestId, feedid, currentInnerGroupId,
				type + ";" + index, dataCallback);
	}

	/**
	 * Matches whole ids in a comma-separated list, e.g. "3,15" with 5 gives false and with 15
	 * gives true; a null or empty list gives false for every id, and ids with spaces around them
	 * never match.
	 */
	static boolean isGroupQualified(String qualifiedGroupIds, int groupId) {
		boolean isqualified = false;
		if (!TextUtils.isEmpty(qualifiedGroupIds)) {
			String[] strs = qualifiedGroupIds.split(",");
			AppLog.info("PhotoContestFragment", "qualifiedGroupIds:"
					+ qualifiedGroupIds + ";size=" + strs.length);
			for (String v : strs) {
				AppLog.info("PhotoContestFragment", "qualifiedId=" + v
						+ ";groupId=" + groupId);
				if (v.equals(String.valueOf(groupId))) {
					isqualified = true;
					break;
				}
			}
		}
		return isqualified;
	}

	private int computeHeaderHeight(View parent) {
		int windowWidth = getResources().getDisplayMetrics().widthPixels;
		// The header image keeps a 1080:600 shape scaled to screen width with integer division,
		// e.g. 1080 pixels give 600 and 720 give 400.
		int headerWidth = windowWidth * 600 / 1080; // height of the image
		// With an immersive status bar, the placeholder view is set to dimen_370 high and the
		// status bar height is added to the result.
		if (CommonUtils.isImmersiveStatusBar()) {
			View statusBar = parent.findViewById(R.id.immersive_status_bar);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBar
					.getLayoutParams();
			params.height = XApplication.getXResource().getDimensionPixelSize(
					R.dimen.dimen_370);
			statusBar.setLayoutParams(params);

			headerWidth += XApplication.getStatusBarHeight();
		}
		return headerWidth;
	}

	/**
	 * One page per list view; each page's key object is the view itself, which isViewFromObject
	 * compares by identity.
	 */
	private final class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photoListViews == null ? 0 : photoListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = photoListViews.get(position);
			container.addView(v);
			return v;
		}

		/**
		 * Removes the view at that position in the current list.
		 */
		@Override
		public void destroyItem(ViewGroup container, final int position,
				Object object) {
			container.removeView(photoListViews.get(position));
		}
	}

	/**
	 * Hides the processing icon and restores the publish label; the click handler sets them again
	 * for the next check.
	 */
	private void resetJoinButton() {
		joinText.setText(R.string.publish_works);
		processingIcon.setVisibility(View.GONE);
	}

	/**
	 * Clears queued messages and nulls the handler, so callbacks arriving later stop at their null
	 * checks.
	 */
	@Override
	public void onDestroy() {
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler = null;
		super.onDestroy();
	}
	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
