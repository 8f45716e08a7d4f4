/*
 * Holds the views of one feed card and fills them from a Feed. bind runs five steps in order:
 * author row, content, like/collect/comment counts, click handlers and the latest comments. Taps
 * on the text, author row, counts and action buttons go through one shared listener. It checks
 * login, then forwards to a FeedActionListener, toggles the collected state, opens the share
 * dialog or opens a comment window. The optional topic and the sourceType field are kept per
 * holder and read during binding or at click time, while likeFeed changes the feed's like state
 * locally, rebinds the counts and then sends the change.
 */
package cn.dradaria.neoshare.credit.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.widget.CardCommentMovementMethod;
import cn.dradaria.neoshare.feed.widget.CardCommentPopWindow;
import cn.dradaria.neoshare.feed.widget.CardCommentTextView;
import cn.dradaria.neoshare.feed.widget.FeedDisplayer;
import cn.dradaria.neoshare.feed.widget.FeedShareDialog;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.request.FavoriteToggler;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.LikeView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class FeedCardViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Shows the feed text, with a topic label when one is found and with the @-mentioned users.
	 */
	public CustomTextView description;

	public FeedDisplayer feedDisplayer;

	 
	 /**
	  * Read only by the share and more buttons: 1 maps to dialog source 3, and any other value,
	  * including the default -1, maps to 0.
	  */
	 private int sourceType = -1;
	 /**
	  * Used only to resend a comment whose sending failed.
	  */
	 private RecommendFeedAdapter adapter;

	 
	
	public ImageView userPhoto;

	public TextView username;

	public TextView publishTime;
	
	public RelativeLayout userInfoLayout;
	
	public LinearLayout fullTextLayout;
	
	/**
	 * 评论数布局
	 */
	public LinearLayout commentCountParent;

	public TextView commentCount;

	/**
	 * 评论部分父节点
	 */
	public View commentsParent;

	/**
	 * 最新评论的布局
	 */
	public LinearLayout commentsLayout;

	/**
	 * 操作按钮父布局，包括“喜欢”、“评论”和“分享”等按钮
	 */
	public View actionsLayout;

	/**
	 * 喜欢按钮
	 */
	public LikeView likeView;

	public TextView commentAction;

	public TextView collectAction;

	public TextView shareAction;

	public TextView moreAction;

	
	/**
	 * Fallback topic for the label when the feed has no subject id or name of its own; it is also
	 * passed to the share dialog.
	 */
	private CircleTopicItem topic = null;

	/**
	 * Cast to Activity by dispatchAction and by the shared click listener, so it must be an
	 * Activity when those run.
	 */
	private Context context;
	private Fragment fragment;

	public FeedCardViewHolder(RecommendFeedAdapter adapter, final Context context, final Fragment fragment,
			View itemView) {
		super(itemView);
		this.context = context;
		this.fragment = fragment;
		this.adapter = adapter;
		userInfoLayout = (RelativeLayout)itemView.findViewById(R.id.user_info_ll);
		userPhoto = (ImageView)itemView.findViewById(R.id.user_photo_iv);
		username = (TextView)itemView.findViewById(R.id.username_tv);
		publishTime = (TextView)itemView.findViewById(R.id.publish_time_tv);
		description = (CustomTextView)itemView.findViewById(R.id.description_tv);
		fullTextLayout = (LinearLayout)itemView.findViewById(R.id.full_text_layout);
		feedDisplayer = (FeedDisplayer) itemView.findViewById(R.id.feed_displayer);
		commentCountParent = (LinearLayout)itemView.findViewById(R.id.ll_comment_count_parent);
		commentCount = (TextView)itemView.findViewById(R.id.tv_count_comment);

		commentsParent = itemView.findViewById(R.id.ll_comments_parent);
		commentsLayout = (LinearLayout) itemView.findViewById(R.id.ll_comments);
		actionsLayout = itemView.findViewById(R.id.ll_actions);
		likeView = (LikeView) itemView.findViewById(R.id.fav_view);
		commentAction = (TextView)itemView.findViewById(R.id.tv_action_comment);
		commentCount = (TextView)itemView.findViewById(R.id.tv_count_comment);
		collectAction = (TextView)itemView.findViewById(R.id.tv_action_collect);
		shareAction = (TextView) itemView.findViewById(R.id.tv_action_share);
		moreAction = (TextView) itemView.findViewById(R.id.tv_action_more);
	}

	/**
	 * Each step reads the feed directly, so the feed's user and subject must be non-null or the
	 * steps throw NullPointerException.
	 */
	public void bind(Feed feed) {		
		bindUserInfo(feed,this);
		
		bindContent(feed,this);
		
		bindOperateCounts(feed,this);
		
		bindOperateActions(feed,this);
		
		bindRecentComments(feed,this);
	}
	
	/**
	 * Affects the label on the next bind and the share dialogs on the next tap.
	 */
	public void setTopic(CircleTopicItem topic){
		this.topic = topic;
	}
	
	/**
	 * The avatar and the name both open the author's profile, passing identity type 0 and the user
	 * id.
	 */
	private void bindUserInfo(final Feed feed, FeedCardViewHolder cardViewHolder) {
		final OnClickListener startToDetail = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, FeedCardViewHolder.class);
				Intent intent = new Intent();
				intent.putExtra("profile_identity_type", 0);
				intent.putExtra("profile_identity_value", feed.getUser().getUserId());
				intent.setClass(context, ProfileInfoFragmentActivity.class);
				context.startActivity(intent);
			}
		};
		
		CircleView leveldHeaderView = (CircleView)cardViewHolder.userPhoto; 
		leveldHeaderView.setLevel(feed.getUser().getLevel());
		ImageLoader.INSTANCE.displayImage(context, cardViewHolder.userPhoto,
				feed.getUser().getAvatarUrl(), ImageOptions.avatarOptions(),
				null);
		
		cardViewHolder.userPhoto.setOnClickListener(startToDetail);
		
		cardViewHolder.username.setText(feed.getUser().getDisplayName());
		
		cardViewHolder.username.setOnClickListener(startToDetail);

		// With an empty create time the publish time text is left unchanged. Otherwise a feed
		// source type of 0 shows the formatted time and any other value shows a fixed label.
		if (!TextUtils.isEmpty(feed.getCreateTime())) {
			if (feed.getSourceType() == 0) {
				cardViewHolder.publishTime.setText(DateUtils2.formatPublishTimeText(feed.getCreateTime(),context));
			}else{
				cardViewHolder.publishTime.setText("推荐");
			}
				
		}
	}
	
	/**
	 * The displayer draws the feed body first, and then the description text is set.
	 */
	private void bindContent(Feed feed, FeedCardViewHolder cardViewHolder) {
		cardViewHolder.feedDisplayer.displayFeed(feed, true);
		bindFeedContent(feed,cardViewHolder);
	}

	/**
	 * Picks the label by priority: the feed's own subject when both its id and name are non-empty,
	 * else the holder's topic under the same test, else no label. For example, a feed with an
	 * empty subject id and a topic set with both values uses the topic's id and name.
	 */
	private void bindFeedContent(Feed feed, FeedCardViewHolder cardViewHolder) {
		String topicId = feed.getSubject().getSubjectId();
		String topicName = feed.getSubject().getName();
		if (!TextUtils.isEmpty(topicId) && !TextUtils.isEmpty(topicName)) {
			LogUtil2.logDebugTag("FeedCardViewHolder", "bindFeedContent: from Home-CardList");
			NeoLabel topicObject = new NeoLabel();
			topicObject.setSubjectId(topicId);
			topicObject.setName(topicName);
			cardViewHolder.description.setLabelContent(topicObject, feed.getContent(), feed.getAtUsers());			
		}else if(topic != null && !TextUtils.isEmpty(topic.getTopic().getSubjectId()) && !TextUtils.isEmpty(topic.getTopic().getName()))   {
			LogUtil2.logDebugTag("FeedCardViewHolder", "bindFeedContent: from Circle-Topic-CardList");
			NeoLabel topicObject = new NeoLabel();
			topicObject.setSubjectId(topic.getTopic().getSubjectId());
			topicObject.setName(topic.getTopic().getName());
			cardViewHolder.description.setLabelContent(topicObject, feed.getContent(), feed.getAtUsers());						
		} else {
			LogUtil2.logDebugTag("FeedCardViewHolder", "bindFeedContent: no Topic Info");
			cardViewHolder.description.setAtContent(feed.getContent(),feed.getAtUsers());
		}
	}
	
	/**
	 * Forwards only when checkLoginAndNotify returns false and a listener has been set; otherwise
	 * the tap does nothing.
	 */
	private void dispatchAction(Feed feed, boolean isComment) {
		Activity activity = (Activity) context;
		if (!AccountPrefs.checkLoginAndNotify(activity)) {
			if (actionListener != null) {
				actionListener.onAction(feed, isComment);
			}
		}
	}
	
	
	   /**
	    * isComment is true only for a tap on the comment count text.
	    */
	   public interface FeedActionListener {
	        void onAction(Feed feed, boolean isComment);
	    }
	    
	    private FeedActionListener actionListener;
	    
	    public void setActionListener(FeedActionListener actionListener) {
	        this.actionListener = actionListener;
	    }
	 
	
	/**
	 * Writes the counts from the feed, so it can run again after a local change, as likeFeed does.
	 * The comment count row shows only for a non-zero forward count: 3 shows the all_comments text
	 * built with 3, while 0 hides the row.
	 */
	private void bindOperateCounts(Feed feed, FeedCardViewHolder cardViewHolder) {
		cardViewHolder.likeView.setLikeCount(feed.getThumbCount());
		cardViewHolder.likeView.setLikeStatus(feed.getLiked());
		NeoLog.debug("lidd", "isStored" + feed.getTop());
		// The collect button's selected state comes from getTop.
		cardViewHolder.collectAction.setSelected(feed.getTop());
		if (feed.getForwardCount() != 0) {
			String strCount = context.getString(
					R.string.all_comments, feed.getForwardCount());
			cardViewHolder.commentCountParent.setVisibility(View.VISIBLE);
			cardViewHolder.commentCount.setText(strCount);
		} else {
			cardViewHolder.commentCountParent.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Builds one listener per bind, capturing this feed, and attaches it to every action view; the
	 * listener picks its action from the tapped view's id.
	 */
	private void bindOperateActions(final Feed feed, FeedCardViewHolder cardViewHolder) {
		
		OnClickListener operateComments = new OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, FeedCardViewHolder.class);
				LogUtil2.logInfoTag("FeedCardViewHolder", "bindOperateInfo onClick");
				// Any tap stops here when checkLoginAndNotify returns true.
				if (AccountPrefs.checkLoginAndNotify((Activity) context)) {
					return;
				}
				
				// Local value sent to the share dialog, separate from the sourceType field of the
				// same name.
				int sourceType = 0;
				switch (v.getId()) {
				// Taps on the count row, author row, full-text area and description forward with
				// isComment false; only the count text forwards with true.
				case R.id.ll_comment_count_parent:
					dispatchAction(feed, false);
					break;
				case R.id.tv_count_comment:
					dispatchAction(feed, true);
					break;
				case R.id.user_info_ll:
					dispatchAction(feed, false);
					break;
				case R.id.full_text_layout:
					dispatchAction(feed, false);
					break;
				case R.id.description_tv:
					dispatchAction(feed, false);
					break;
				case R.id.tv_action_collect:
					collectFeed(feed);
					break;
				// Share and more open the same dialog and differ only in the last argument, 0 here
				// and 1 for more. The dialog opens only when the current activity is a
				// FragmentActivity.
				case R.id.tv_action_share:
					UmengEventTracker.DetailMoreEvents.detailMoreFeed();
					sourceType = (FeedCardViewHolder.this.sourceType ==1?3:0);
					Activity activity1 = ActivityStack.getInstance().getCurrentActivity();
					if (activity1 != null && activity1 instanceof FragmentActivity) {
						FeedShareDialog.showDialog(((FragmentActivity) activity1).getSupportFragmentManager(), feed, sourceType,topic,0);
					}
					
					break;
				case R.id.tv_action_more:
					UmengEventTracker.DetailMoreEvents.detailMoreFeed();
					sourceType = (FeedCardViewHolder.this.sourceType ==1?3:0);
					Activity activity12 = ActivityStack.getInstance().getCurrentActivity();
					if (activity12 != null && activity12 instanceof FragmentActivity) {
						FeedShareDialog.showDialog(((FragmentActivity) activity12).getSupportFragmentManager(), feed, sourceType,topic,1);
					}
					break;
				// Opens a comment window on the current activity's content view and raises the
				// keyboard; without a content view nothing opens.
				case R.id.tv_action_comment:
						Activity activity2 = ActivityStack.getInstance().getCurrentActivity();
						UmengEventTracker.trackCommentOnFeed();
						View rootView = activity2.getWindow()
								.findViewById(android.R.id.content);
						if (rootView != null) {
							CardCommentPopWindow popWindow = new CardCommentPopWindow(
									activity2, rootView, feed);
							popWindow.toggleShowing();
							popWindow.showKeyboard();
						}
					break; 
				default:
					break;
				}
			}
		};

		cardViewHolder.description.setOnClickListener(operateComments);
		cardViewHolder.fullTextLayout.setOnClickListener(operateComments);
		// The like button has its own listener: after the login check it logs the event and
		// toggles the like.
		cardViewHolder.likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
			@Override
			public void onLike(View v) {
				Activity activity = null;
				if (AccountPrefs.checkLoginAndNotify(activity)) {
					return;
				} 
				UmengEventTracker.UserFavoriteEvents.photoFeed();
				likeFeed(feed);
			}
		});
		cardViewHolder.commentAction.setOnClickListener(operateComments);
		cardViewHolder.commentCountParent.setOnClickListener(operateComments);
		cardViewHolder.commentCount.setOnClickListener(operateComments);

		cardViewHolder.userInfoLayout.setOnClickListener(operateComments);
		// ll_actions has no case in the switch, so a tap on the bar itself reaches default after
		// the login check.
		cardViewHolder.actionsLayout.setOnClickListener(operateComments);
		cardViewHolder.shareAction.setOnClickListener(operateComments);
		cardViewHolder.moreAction.setOnClickListener(operateComments);
		cardViewHolder.collectAction.setOnClickListener(operateComments);
	}
	
	

	 /**
	  * A null feed shows the sending_msg toast and no network shows network_error. Otherwise the
	  * store state is updated with argument 0, and the card is not redrawn here.
	  */
	 private void collectFeed(Feed feed) {
	        if (feed == null) {
	            ToastUtil.showToast(R.string.sending_msg);
	        } else if (!NetworkUtils.isNetworkAvailable()) {
	            ToastUtil.showToast(R.string.network_error);
	        } else {
	            new FavoriteToggler(context, feed).updateStoreState(0);
	        }
	    }
	 
	/**
	 * Updates the card before the request: a liked feed with 10 likes becomes unliked with 9, the
	 * counts are rebound, and the toggler is then built with the changed feed. The method is
	 * synchronized on the holder, so two calls on the same card do not interleave.
	 */
	private synchronized void likeFeed(Feed feed) {
		if (feed == null) {
			ToastUtil.showToast(R.string.sending_msg);
		} else if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtil.showToast(R.string.network_error);
		} else {
			int count = feed.getLiked() ? feed.getThumbCount() - 1 : feed.getThumbCount() + 1;
			feed.setThumbCount(count);
			feed.setLiked(!feed.getLiked());
			bindOperateCounts(feed, this);
			new FavoriteToggler(context, feed).toggleFavorite();
		}
	}
	
	
	/**
	 * Clears the comments layout on every bind so a reused holder never keeps rows from another
	 * feed. It then hides the section for a null or empty list, or adds one row per comment.
	 */
	private void bindRecentComments(final Feed feed, FeedCardViewHolder cardViewHolder) {
		NeoLog.info("FeedCardViewHolder", "bindRecentComments");	
		List<Comment> comments = feed.getComments();
		if (comments == null || comments.isEmpty()) {// clear the comments
			cardViewHolder.commentsLayout.removeAllViews();
			cardViewHolder.commentsParent.setVisibility(View.GONE);
			return;
		}
		
		cardViewHolder.commentsLayout.removeAllViews();
		cardViewHolder.commentsParent.setVisibility(View.VISIBLE);
		for (Comment comment : comments) {
			cardViewHolder.commentsLayout.addView(buildCommentView(feed, comment));
		}
	}
	
	/**
	 * Inflates a new comment row and keeps the comment as the text view's tag, so the click
	 * handler reads it back from the view.
	 */
	private View buildCommentView(final Feed feed, final Comment model) {
		NeoLog.info("hanji",model.toString());
		View parentView = LayoutInflater.from(context).inflate(
				R.layout.layout_card_comment_item, null);
		CardCommentTextView content = (CardCommentTextView) parentView.findViewById(
				R.id.comment_content);
		ImageView comment_failed = (ImageView) parentView
				.findViewById(R.id.comment_failed);
		content.setFeed(feed);
		content.setContent(model);
		content.setTag(model);
		content.setMovementMethod(CardCommentMovementMethod.getInstance());
		content.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, FeedCardViewHolder.class);
				Activity activity = ActivityStack.getInstance().getCurrentActivity();
				Comment comment = (Comment) v.getTag();
				NeoLog.info("parentView onClick");
				if (AccountPrefs.checkLoginAndNotify(activity)) {
					return;
				}
				// Only a comment in sending state 0 can be replied to, and not when its user name
				// equals the logged-in app uid; otherwise a reply window opens on the content
				// view.
				if (comment.getSendingState() == 0) {
					// no reply to the logged-in user's own comment
					if (AccountPrefs.getAppUid(activity).equals(comment.getUserName())) {
						return;
					} else {
						View rootView = activity.getWindow()
								.findViewById(android.R.id.content);
						if (rootView != null) {
							CardCommentPopWindow popWindow = new CardCommentPopWindow(
									activity, rootView, feed, comment);
							popWindow.toggleShowing();
							popWindow.showKeyboard();
						}
					}
				}
			}
		});
		// State 2 shows the failed icon, and tapping it passes the comment's reply id, content,
		// comment id, mentions and photo to the adapter to publish again. Other states hide the
		// icon and clear its listener.
		if (model.getSendingState() == 2) {
			comment_failed.setVisibility(View.VISIBLE);
			comment_failed.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                	CrashTrail.getInstance().onClickEventEnter(v, FeedCardViewHolder.class);
                    adapter.publishFeed(feed,model.getReplyId(),model.getContent(),model.getCommentId(),model.getAtUsers(),model.getCommentPhoto());
                }
            });
		} else {
			comment_failed.setVisibility(View.GONE);
			comment_failed.setOnClickListener(null);
		}
		return parentView;
	}
	
    /**
     * Read at click time by the share and more buttons.
     */
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }
}
