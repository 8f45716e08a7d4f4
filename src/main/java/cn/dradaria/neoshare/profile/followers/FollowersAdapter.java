/*
 * Binds a list of followers, grouped into titled sections, to a RecyclerView that has one leading
 * header row, a sticky section header and a follow button on each row. setGroups supplies the
 * group start offsets and their matching titles. getHeaderId and bindStickyHeader both scan those
 * offsets from the end to find the group a position falls in. Each row shows a nickname and a
 * subtitle, can highlight a search keyword, and has a button that either follows the user at once
 * or asks for confirmation and then unfollows through FollowActionListener. Both requests set the
 * user's in-flight flag, redraw the whole list, and on success store the new relation through
 * UserDao.
 */
package cn.dradaria.neoshare.profile.followers;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.BaseRecyclerAdapter;
import cn.dradaria.neoshare.net.request.user.FollowRequest;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuAdapter;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.StickyHeadersAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FollowersAdapter extends SwipeMenuAdapter<FollowerItem> implements StickyHeadersAdapter {
    private static final String TAG = FollowersAdapter.class.getSimpleName();
	/**
	 * Receives the row's User when the row body is tapped; it may stay null, and then taps do
	 * nothing.
	 */
	private OnUserClickListener clickListener;
	/**
	 * Used to load the spinner animation, build follow requests and read the logged-in user id; it
	 * is also cast to Activity to show the unfollow dialog, so it must be an Activity.
	 */
	private Context context;
	/**
	 * When non-empty, bindItemViewHolder paints its first case-insensitive match in the nickname
	 * and in the subtitle red.
	 */
	private String keyword;
	
	/**
	 * parent group开始元素的位置
	 */
	private List<Integer> groupStartPositions;
	
	/**
	 * parent group title
	 */
	private List<String> groupTitles;

    /**
     * Sets the title of the group whose start is strictly below pos, found by walking the starts
     * from the last one back. With starts [0, 5] and titles [A, B], pos 3 shows A and pos 6 shows
     * B; pos 0 matches nothing, and the holder keeps its previous text. setGroups must run first,
     * because the start list is read without a null check.
     */
    @Override
    public final void bindStickyHeader(RecyclerView.ViewHolder viewHolder, int pos) {
        HeaderHolder headerHolder = (HeaderHolder) viewHolder;
        AppLog.d(TAG, "position is: " + pos +
                "HeadSize is: " + getHeaderCount() + "FeedList.size = " + feedList.size());
        AppLog.d(TAG, "getItemcount = " + getItemCount());
        for(int i=groupStartPositions.size()-1; i>=0; i--) {
            if (pos > groupStartPositions.get(i)) {
                AppLog.i(TAG, "mGroupStartPos="
                        + String.valueOf(groupStartPositions.get(i)) + ";" + getHeaderCount());
                headerHolder.headerText.setText(groupTitles.get(i));
                break;
            }
        }
    }

    /**
     * Inflates the sticky header from followers_title; bindStickyHeader fills in its text later.
     */
    @Override
    public final RecyclerView.ViewHolder createStickyHeader(ViewGroup parent) {
        RecyclerView.ViewHolder viewHolder = new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.followers_title,
                parent, false));
        return viewHolder;
    }

    /**
     * Declares one leading header row; getItemViewType and getHeaderId both use this count as an
     * offset.
     */
    public FollowersAdapter(Context context) {
		super(context);
		initHeaders();
        setHeaderCount(1);
        this.context = context;
	}

	/**
	 * 设置groups
	 * @param groups
	 * @param groupTitles
	 */
	public final void setGroups(List<Integer> groups, List<String> groupTitles) {
        // Keeps both lists by reference and does not refresh the view. Titles are matched to
        // starts by index, and the reverse scans only find the enclosing group when the starts are
        // in ascending order.
        this.groupStartPositions = groups;
        this.groupTitles = groupTitles;
    }
	
	/**
	 * Removes the header offset before asking the item for its view type, so with one header,
	 * adapter position 4 reads data index 3; every other base type passes through unchanged.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = super.getItemViewType(position);
		// type 3 is a list item; its real type comes from the item itself
		if (type == 3)
		    return getDataList().get(position - getHeaderCount()).getViewType();
		return type;
	}
	
	public final void setClickListener(OnUserClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	/**
	 * Callback for taps on a row's body, receiving that row's User.
	 */
	public interface OnUserClickListener {
		void onUserClick(final User user);
	}
	
	/**
	 * Only view type 0 gets the followers_header layout, and Math.abs lets its negation match too;
	 * any other type returns a null holder.
	 */
	@Override
	public final RecyclerView.ViewHolder createHeaderViewHolder(
			final ViewGroup parent, int viewType) {
		BaseRecyclerAdapter.ViewHolder holder = null;
		switch (Math.abs(viewType)) {
			case 0:
				final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.followers_header, parent, false);
				holder = new BaseRecyclerAdapter.ViewHolder(v);
				break;
			default:
				break;
		}
		return holder;
	}
	
	/**
	 * Inflates each row through the application context; parent supplies only the layout params,
	 * and the view is not attached to it.
	 */
	@Override
	public final View createItemView(ViewGroup parent) {
		return LayoutInflater.from(XApplication.getContext()).inflate(
				R.layout.follower_list_item, parent, false);
	}
	
	@Override
	public final RecyclerView.ViewHolder createItemViewHolder(View view) {
		RecyclerView.ViewHolder holder = new FollowerHolder(view);
		return holder;
	}
	
	/**
	 * Fills one follower row in order: the texts with an optional keyword highlight, then either
	 * the in-flight spinner or the follow button, then the avatar and the row click. The position
	 * indexes the data list directly, and the click handlers capture it so they can fetch the item
	 * again when tapped.
	 */
	@Override
	public final void bindItemViewHolder(RecyclerView.ViewHolder holder,
			final int position) {
		FollowerHolder fholder = (FollowerHolder) holder;
		final FollowerItem follower = (FollowerItem) getDataList().get(position);
		
		// Set on every bind, because a recycled holder keeps whatever visibility its previous item
		// left.
		fholder.itemContainer.setVisibility(View.VISIBLE);
		
		final User user = follower.getUser();
		AppLog.i("FollowersFragment", "onBindItemViewHolder isSpecialFollow:"+user.isSpecialFollow());
		String nickname = user.getNickname();
		String subscribe = "";
		
		// The subtitle prefers a non-empty signature, falls back to the description, and is empty
		// when both are missing.
		if(!TextUtils.isEmpty(user.getSignature())) {
			subscribe = user.getSignature();
		}else {
			subscribe = user.getDescription()==null ? "" : user.getDescription();
		}
		// The search runs on lowercased copies, and the span reuses the found index on the
		// original text. For nickname HelloKit and keyword kit, the match starts at 5 and the red
		// span covers 5 to 8.
		if(!TextUtils.isEmpty(keyword)) {
			SpannableStringBuilder nicknameBuilder = new SpannableStringBuilder(nickname);
			if(nickname.toLowerCase().indexOf(keyword.toString().toLowerCase())==-1) {
		        fholder.nameText.setText(nickname);
			}else {
				int startpos = nickname.toLowerCase().indexOf(keyword.toString().toLowerCase());
				nicknameBuilder.setSpan(new ForegroundColorSpan(Color.RED), startpos,
						startpos+keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        fholder.nameText.setText(nicknameBuilder);
			}
			// The subtitle gets its own single first-match highlight, whether or not the nickname
			// matched.
			SpannableStringBuilder subBuilder = new SpannableStringBuilder(subscribe);
			if(subscribe.toLowerCase().indexOf(keyword.toString().toLowerCase())==-1) {
				fholder.signText.setText(subscribe);
			}else {
				int startpos = subscribe.toLowerCase().indexOf(keyword.toString().toLowerCase());
				subBuilder.setSpan(new ForegroundColorSpan(Color.RED), startpos,
						startpos+keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        fholder.signText.setText(subBuilder);
			}
		
		}else {
			fholder.nameText.setText(nickname);
	        fholder.signText.setText(subscribe);
		}
        
        // while a follow request is running, show the spinning status instead of the button
        if(user.isFollowing()) {
            fholder.followButton.setVisibility(View.INVISIBLE);
        	fholder.followStatus.setVisibility(View.VISIBLE);
        	// The animation is loaded again on each bind and cleared in the other branch, so a
        	// recycled holder stops spinning once the request ends.
        	Animation anim = AnimationUtils.loadAnimation(context, R.anim.comment_sending);
        	fholder.followStatus.startAnimation(anim);
        }else {
        	fholder.followStatus.clearAnimation();
        	fholder.followStatus.setVisibility(View.INVISIBLE);
        	fholder.followButton.setVisibility(View.VISIBLE);
            // Relation 1 shows the followed icon and 3 the mutual icon; any other value, including
            // the 0 set after an unfollow, shows the follow icon.
            String type = user.getRelation();
            if (type.equals("1")) {
            	fholder.followButton.setImageResource(R.drawable.has_followed);
            } else if (type.equals("3")) {
            	fholder.followButton.setImageResource(R.drawable.mutual_followed);
            } else { 
            	fholder.followButton.setImageResource(R.drawable.un_followed);
            }
            
            fholder.followButton.setVisibility(View.VISIBLE);
            // The button id is the user id parsed as an int, so the id must be a decimal string
            // within int range, or binding throws NumberFormatException.
            fholder.followButton.setId(Integer.parseInt(user.getUserId()));
            fholder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	// A user who is not yet followed is followed at once; an already followed user
                	// goes through a confirmation dialog first.
                	if (!user.isFollowed()) {
                		Statistics.FOLLOW_CLICK.onEvent();
                		// The item is fetched again using the position captured at bind time.
                		// Setting its in-flight flag and redrawing swaps the button for the
                		// spinner until the callback clears the flag.
                		final User followUser = ((FollowerItem) getDataList().get(position)).getUser();
                		followUser.setFollowing(true);
                		notifyDataSetChanged();
                		new FollowRequest(followUser.getUserId(), context).follow(
                				new ResultCallback() {
    								@Override
    								public void onSuccess(Object data) {
    									// A returned User supplies the new relation, which is
    									// stored on the item and saved through UserDao; a null
    									// result leaves the relation unchanged. On success or
    									// failure, the flag is cleared and the list is redrawn.
    									User tmpUser = (User) data;
    									if (tmpUser != null) {
    										followUser.setRelation(tmpUser.getRelation());
    										UserDao.updateRelation(XApplication.getContext(), followUser.getUserId(), followUser.getRelation());
    									}
		                				followUser.setFollowing(false);
		                				notifyDataSetChanged();
    								}
    								
    								@Override
    								public void onFail(NetworkException error) {
    									followUser.setFollowing(false);
		                				notifyDataSetChanged();
    								}
                				});

                    } else {
                    	// Any fragment already tagged dialog is detached, and the transaction goes
                    	// on the back stack, before the new dialog is shown under the same tag.
                    	Activity activity = (Activity) context;
                        FragmentTransaction ft = activity.getFragmentManager()
                                .beginTransaction();
                        Fragment prev = activity.getFragmentManager()
                                .findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.detach(prev);
                        }
                        ft.addToBackStack(null);

                        // One listener serves as both button handlers and acts only on the OK
                        // button's id.
                        FollowActionListener listener = new FollowActionListener(position);
                        DialogFragment newFragment = MyDialogFragment
                                .newInstance(R.string.sure_cancel_follow_msg,
                                        R.string.sure_ok, R.string.cancel,
                                        listener, listener);
                        newFragment.show(ft, "dialog");
                    }
                }
            });
            
            //不显示to user自己的follow button
            if (user.getUserId().equals(LoginHelper.getLoginUserId(context))) {
            	fholder.followButton.setVisibility(View.INVISIBLE);
            }
        }
        
        ((CircleView) fholder.avatar).setBadgeType(user.getBadgeType());
        
        // The badge is set before the image loads; the shared loader fetches the avatar with the
        // common avatar options and no listener.
        ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();
        String avatarUrl = user.getAvatarUrl();
        imageLoader.displayImage(avatarUrl, fholder.avatar, CommonUtils.getAvatarDisplayOptions(), null);
		// A row tap passes this bind's User to the listener, if one is set.
		fholder.itemContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickListener != null){
					clickListener.onUserClick(user);
				}
			}
		});
	}
	
	
	/**
	 * Handles the unfollow confirmation for one data position and reads the item again at click
	 * time.
	 */
	private final class FollowActionListener implements
			View.OnClickListener {

		private int position;
		
		public FollowActionListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			
			
			switch (v.getId()) {
				case R.id.dialog_button_ok:

					// As with following, the user is marked in flight and the list redrawn first.
					// The success data is read as an Integer, and only a result of 1 resets the
					// relation to 0 and saves it. Both outcomes clear the flag and redraw.
					final User user = ((FollowerItem) getDataList().get(position)).getUser();
					user.setFollowing(true);
					notifyDataSetChanged();
					
					new FollowRequest(user.getUserId(), context)
							.unfollow(new ResultCallback() {
	
								@Override
								public void onSuccess(Object data) {
									int result = (Integer) data;
									if (result == 1) {
										user.setRelation("0");
										UserDao.updateRelation(XApplication.getContext(), user.getUserId(), user.getRelation());
									}
									user.setFollowing(false);
									notifyDataSetChanged();
								}
	
								@Override
								public void onFail(NetworkException error) {
									user.setFollowing(false);
									notifyDataSetChanged();
								}
							});
					
					break;
				default:
					break;
			}
		}
	}

    /**
     * Header rows, footer rows and an adapter without groups get -1. Other positions get the
     * adapter position of their group's start, so every row in a group shares one id. With one
     * header and starts [0, 5], position 3 gives 1 and position 7 gives 6.
     */
    @Override
    public final long getHeaderId(int position) {
        if (isHeaderPosition(position) || isFooterPosition(position) ||  groupStartPositions == null) {
            return -1;
        }
        for(int i=groupStartPositions.size()-1; i>=0; i--) {
            if (position > groupStartPositions.get(i)) {
                AppLog.i(TAG, "mGroupStartPos="
                        + String.valueOf(groupStartPositions.get(i)) + ";" + getHeaderCount());
                return groupStartPositions.get(i) + getHeaderCount();
            }
        }
        return -1;
    }

    /**
     * Looks up the row's child views once, so later binds do not search the layout again.
     */
    final class FollowerHolder extends RecyclerView.ViewHolder {

		public TextView nameText;

		public TextView signText;

		public ImageView avatar;

        public View itemContainer;

		public ImageView followButton;
		
		public ImageView followStatus;

		FollowerHolder(View convertView) {
			super(convertView);
			itemContainer = convertView.findViewById(R.id.item);
			avatar = (ImageView) convertView.findViewById(R.id.img);
			nameText = (TextView) convertView.findViewById(R.id.txt_title);
			signText = (TextView) convertView.findViewById(R.id.txt_title_sign);
			followButton = (ImageView) convertView.findViewById(R.id.follow);
			followStatus = (ImageView) convertView.findViewById(R.id.follow_status);
		}
	}

    /**
     * Holds the sticky header's title view, which bindStickyHeader sets.
     */
    final class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView headerText;

        HeaderHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.stick_header);
        }
    }
	
	/**
	 * Writes the given string into the relation of every item whose user id equals userid and
	 * skips items without a user, then redraws the whole list. Duplicate ids all receive the
	 * value, and if nothing matches the list is only redrawn.
	 */
	public final void updateUserRemark(String userid, String remark) {
		User user;
		int length = getDataList().size();
		for(int i=0;i<length;i++) {
			user = getDataList().get(i).getUser();
			if(user!=null) {
				if(user.getUserId().equals(userid)) {
					user.setRelation(remark);
				}
			}
		}
        notifyDataSetChanged();
	}
}
