/*
 * Shows one award as a vertical list: a head row with the winner and the award title, one row per
 * award photo, and a tail row with a remark and a link back to the contest or topic. onCreate
 * builds the list and then calls loadAward. loadAward reads the intent extras and sends a request.
 * Its callback switches to the UI thread and either fills the adapter and reveals the share
 * button, or shows a failure in the loading view. The award and awardType fields are shared by the
 * share action and the adapter's bind methods. Lifecycle methods also report to the tracing agent
 * around the framework calls.
 */
package cn.dradaria.neoshare.contest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.contest.model.Award;
import cn.dradaria.neoshare.contest.model.CodedPayload;
import cn.dradaria.neoshare.discovery.view.ContestSharePopWindow;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.widget.PhotoDisplayer;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.discovery.ForumPostRequest;
import cn.dradaria.neoshare.network.contest.AwardDetailParser;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class ContestAwardDetailActivity extends AbstractActivity {

	private RecyclerView recyclerView;

	/**
	 * Assigned only on a successful load. The share action and every bind method read it without a
	 * null check, so they depend on that load having finished.
	 */
	private Award award;

	private AwardsAdapter adapter;

	/**
	 * 1 selects contest wording and targets, and 2 selects topic ones. Any other value leaves
	 * titles and navigation unset.
	 */
	private int awardType;

	private int awardObjectId;

	private LoadingView loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contest_award_detail);
		initViews();
		loadAward();
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	private void loadAward() {
		// Missing extras default to 0 for the feed id and to 1 for both the type and the object
		// id.
		int feedId = getIntent().getIntExtra("award_feed_id", 0);
		awardType = getIntent().getIntExtra("award_type", 1);
		awardObjectId = getIntent().getIntExtra("award_object_id", 1);
		new ForumPostRequest(feedId, awardType, awardObjectId, new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				handleResult((AwardDetailParser) result);
			}

			@Override
			public void onFail(NetworkException error) {
				// UI updates run only while isCommittable() holds. They are posted with
				// runOnUiThread so the views are touched on the main thread whatever thread
				// delivers the callback.
				if (isCommittable()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingView.showFailed();
							hideNext3View();
						}
					});
				}
			}

			public void handleResult(AwardDetailParser result) {
				// A result code of 1 counts as success. Any other code shows the message carried
				// by the result instead of the list.
				if (result.getResultCode() == 1) {
					award = result.getAward();
					if (isCommittable()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAward(award);
								// The share button appears only after this point, so onNextClick
								// can only be reached once award is set.
								showNext3View(R.string.feed_share);
							}
						});
					}
				} else {
					if (isCommittable()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingView.showFailedText(result.getMessage());
								hideNext3View();
							}
						});
					}
				}
			}
		}).execute();
	}

	private void initViews() {
		setTitleText(R.string.awards_photo);
		showBackView();
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		adapter = new AwardsAdapter(ContestAwardDetailActivity.this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		loadingView = (LoadingView) findViewById(R.id.error_text);
	}

	private void showAward(Award award) {
		adapter.setAward(award);
	}

	@Override
	protected void onNextClick() {
		String title = null;
		String content = null;
		// The share popup opens only when checkLoginAndNotify returns false.
		if (!AccountPrefs.checkLoginAndNotify(this)) {
			ForwardInfo forwardInfo = new ForwardInfo();
			forwardInfo.setImageUrl(award.getCoverUrl());
			forwardInfo.setTargetUrl(award.getWapUrl());
			// The title and description use contest or topic strings according to awardType. For
			// any other type both stay null.
			if (awardType == 1) {
				title = XApplication.getXResource().getString(R.string.share_contest_award_title, award.getObjectName(), award.getApp());
				content = XApplication.getXResource().getString(R.string.share_contest_award_content, award.getObjectName(), award.getApp());
			} else if (awardType == 2) {
				title = XApplication.getXResource().getString(R.string.share_topic_award_title, award.getObjectName(), award.getApp());
				content = XApplication.getXResource().getString(R.string.share_topic_award_content, award.getObjectName(), award.getApp());
			}
			forwardInfo.setTitle(title);
			forwardInfo.setDescription(content);
			ContestSharePopWindow popWindow = new ContestSharePopWindow(ContestAwardDetailActivity.this, forwardInfo, 4);
			popWindow.show(recyclerView);
		}
	}

	@Override
	public void onBackPressed() {
		// When the intent carries from_sys_notification, FragmentTabsActivity is started before
		// the normal back handling. onBackClick does the same for the on-screen back button.
		boolean fromNotification = getIntent().getBooleanExtra("from_sys_notification", false);
		if (fromNotification) {
			Intent i = new Intent(this, FragmentTabsActivity.class);
			startActivity(i);
		}
		super.onBackPressed();
	}

	@Override
	protected void onBackClick() {
		boolean fromNotification = getIntent().getBooleanExtra("from_sys_notification", false);
		if (fromNotification) {
			Intent i = new Intent(this, FragmentTabsActivity.class);
			startActivity(i);
		}
		super.onBackClick();
	}

	@Override
	protected void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
		// Releases the shared video player whenever this screen is paused.
		VideoPlayer.INSTANCE.release();
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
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

	private class AwardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private Context context;

		/**
		 * A flat list of rows coded 1 for the head, 2 for a photo wrapping a Photo, and 3 for the
		 * tail. The same codes serve as view types.
		 */
		private List<CodedPayload> items;

		private CodedPayload headItem;

		private CodedPayload tailItem;

		private Award award;

		private List<Photo> photos;

		public AwardsAdapter(Context context) {
			this.context = context;
			items = new ArrayList<>();
		}

		/**
		 * Builds the rows in order: head, photos, tail. For an award with three photos, items
		 * becomes codes [1, 2, 2, 2, 3], which is five rows. With no photos it is just [1, 3].
		 */
		public void setAward(Award award) {
			this.award = award;
			headItem = new CodedPayload(1, null);
			tailItem = new CodedPayload(3, null);
			items.add(headItem);
			photos = award.getPhotos();
			if (photos != null && photos.size() > 0) {
				for (Photo photo : photos) {
					items.add(new CodedPayload(2, photo));
				}
			}
			items.add(tailItem);
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
			RecyclerView.ViewHolder itemHolder = null;
			// view types: 1 head, 2 photo, 3 tail
			switch (pos) {
			case 1:
				View headView = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.contest_award_detail_head, viewGroup, false);
				itemHolder = new HeadViewHolder(headView);
				break;
			case 2:
				View itemView = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.contest_photo_displayer, viewGroup, false);
				itemHolder = new ItemViewHolder(itemView);
				break;
			case 3:
				View tailView = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.contest_award_detail_tail, viewGroup, false);
				itemHolder = new TailViewHolder(tailView);
				break;
			}
			return itemHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Dispatches on the row's code, which is also the view type the holder was created
			// for, so each cast matches.
			int type = items.get(position).getCode();
			if (type == 1) {
				bindHead((HeadViewHolder) holder);
			} else if (type == 2) {
				bindPhoto((Photo) items.get(position).getPayload(), (ItemViewHolder) holder, position);
			} else if (type == 3) {
				bindTail((TailViewHolder) holder);
			}
		}

		@Override
		public int getItemCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public int getItemViewType(int position) {
			return items == null ? 1 : items.get(position).getCode();
		}

		private void bindHead(HeadViewHolder headItemHolder) {

			// One listener, shared by the username, the avatar and the profile area, opens the
			// winner's profile.
			View.OnClickListener openProfileListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, ContestAwardDetailActivity.class);
					CommonUtils.openProfile(award.getUser().getUserId(), ContestAwardDetailActivity.this);
				}
			};

			headItemHolder.avatarView.setLevel(award.getUser().getLevel());
			ImageLoader.INSTANCE.displayImage(mContext, headItemHolder.avatarView, award.getUser().getAvatar(), ImageOptions.avatarOptions(), null);
			headItemHolder.usernameView.setText(award.getUser().getNickname());
			headItemHolder.nameView.setText(award.getApp());
			// The head title uses the contest wording for type 1 and the topic wording for type 2.
			if (awardType == 1) {
				headItemHolder.titleView.setText(XApplication.getXResource().getString(R.string.award_message_title, award.getObjectName()));
			} else if (awardType == 2) {
				headItemHolder.titleView.setText(XApplication.getXResource().getString(R.string.award_topic_message_title, award.getObjectName()));
			}
			headItemHolder.usernameView.setOnClickListener(openProfileListener);
			headItemHolder.avatarView.setOnClickListener(openProfileListener);
			headItemHolder.profileArea.setOnClickListener(openProfileListener);
			headItemHolder.detailView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, ContestAwardDetailActivity.class);
					Intent i = new Intent();
					i.setClass(context, FeedDetailActivity.class);
					i.putExtra("feed_id", award.getFeedId());
					context.startActivity(i);
				}
			});
		}

		private void bindTail(TailViewHolder bodyItemHolder) {

			// A null or empty remark hides the remark line. Otherwise the remark is formatted into
			// the topic remark string.
			if (TextUtils.isEmpty(award.getRemark2())) {
				bodyItemHolder.remarkView.setVisibility(View.GONE);
			} else {
				bodyItemHolder.remarkView.setText(XApplication.getXResource().getString(R.string.topic_award_remark, award.getRemark2()));
			}

			bodyItemHolder.seeMoreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, ContestAwardDetailActivity.class);
					// Returns to the award's source. Type 1 opens ContestActivity keyed by
					// action_id. Type 2 opens CircleTopicDetailActivity with the object id as a
					// string subject.
					if (awardType == 1) {
						Intent i = new Intent(context, ContestActivity.class);
						i.putExtra("action_id", awardObjectId);
						startActivity(i);
					} else if (awardType == 2) {
						Intent intent = new Intent(context, CircleTopicDetailActivity.class);
						intent.putExtra("subject", String.valueOf(awardObjectId));
						startActivity(intent);
					}
				}
			});
		}

		private void bindPhoto(Photo photo, ItemViewHolder bodyItemHolder, int position) {
			// Compares the new photo with the id last shown in this recycled holder, so the
			// displayer can tell a new photo from a rebind of the same one. On a first bind
			// photoId is null, so the photo counts as new.
			boolean isNewPhoto = !photo.getPhotoId().equals(bodyItemHolder.photoId);
			int margin = getResources().getDimensionPixelSize(R.dimen.dimen_36);
			// The display width is the device width minus the dimen_36 margin on both sides.
			bodyItemHolder.displayer.setViewWidth(XApplication.getDeviceWidth() - margin * 2);
			// position - 1 skips the head row and gives the photo's index within the award. For
			// example, adapter position 1 is photo 0 and position 3 is photo 2.
			bodyItemHolder.displayer.display(award, position - 1, isNewPhoto, null);
			bodyItemHolder.photoId = photo.getPhotoId();
		}

		public class HeadViewHolder extends RecyclerView.ViewHolder {

			private TextView titleView;

			private TextView nameView;

			private RelativeLayout profileArea;

			private CircleView avatarView;

			private TextView usernameView;

			private View detailView;

			public HeadViewHolder(View itemView) {
				super(itemView);
				titleView = (TextView) itemView.findViewById(R.id.award_title);
				nameView = (TextView) itemView.findViewById(R.id.award_name);
				profileArea = (RelativeLayout) itemView.findViewById(R.id.profile_area);
				avatarView = (CircleView) itemView.findViewById(R.id.avatar);
				usernameView = (TextView) itemView.findViewById(R.id.username_tv);
				detailView = itemView.findViewById(R.id.award_detail);
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {

			/**
			 * Id of the photo last bound to this holder. It is null until the first bind.
			 */
			String photoId;

			PhotoDisplayer displayer;

			public ItemViewHolder(View itemView) {
				super(itemView);
				displayer = (PhotoDisplayer) itemView.findViewById(R.id.photo_displayer);
			}
		}

		public class TailViewHolder extends RecyclerView.ViewHolder {

			private TextView remarkView;

			private TextView seeMoreView;

			public TailViewHolder(View itemView) {
				super(itemView);
				remarkView = (TextView) itemView.findViewById(R.id.award_remark);
				seeMoreView = (TextView) itemView.findViewById(R.id.see_more_btn);
			}
		}
	}

}
