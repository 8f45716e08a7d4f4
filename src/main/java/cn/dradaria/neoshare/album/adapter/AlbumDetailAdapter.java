/*
 * Drives a ListView for an album detail screen, where the rows are the album items of an
 * AlbumDetail followed by a separate list of comments, so any adapter position past the item count
 * indexes into the comments. getView picks a row kind from getItemViewType. It reuses a recycled
 * row only when the integer tag under R.id.divide_area matches that kind, and otherwise inflates a
 * fresh layout and fills a ViewHolder shared by all kinds. setData must come before the comment
 * and footer methods, which all do nothing while no AlbumDetail is set. The callbacks for
 * following a user and joining a circle change the bound item in place and then call
 * notifyDataSetChanged, so the row is rebound from the model.
 */
package cn.dradaria.neoshare.album.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.model.AlbumCover;
import cn.dradaria.neoshare.album.model.AlbumDetail;
import cn.dradaria.neoshare.album.model.AlbumOwnerInfo;
import cn.dradaria.neoshare.album.model.ItemAlbumBase;
import cn.dradaria.neoshare.album.model.ItemAlbumCircle;
import cn.dradaria.neoshare.album.model.ItemAlbumEnd;
import cn.dradaria.neoshare.album.model.ItemAlbumPost;
import cn.dradaria.neoshare.album.model.ItemAlbumSubject;
import cn.dradaria.neoshare.album.model.NeoAlbumComment;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.album.widget.RecommendAlbumView;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.discovery.model.LabelPost;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.PhotoViewDetailActivity;
import cn.dradaria.neoshare.feed.widget.FeedDisplayer;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.CircleJoinRequest;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.LikeView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.widget.AvatarView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getView handles these row kinds: 0 cover photo, 1 post, 2 album owner, 3 circle, 4 circle topic,
 * -101 end item with comment header and recommended albums, and -102 comment. For any other kind,
 * or a model of an unexpected class, getView returns the recycled view unchanged, which can be
 * null.
 */
public class AlbumDetailAdapter extends BaseAdapter implements PullToRefreshListView.PlayingPositionProvider{
	private static final String logTag = AlbumDetailAdapter.class.getSimpleName();
	
	/**
	 * Album id and name are only used as tracking values and intent context when rows are clicked.
	 */
	private int albumId;
	private String albumName;
	/**
	 * Only compared with -1 when a recommended album is opened; in that case -1 is passed on
	 * instead of the recommended album's own type id.
	 */
	private int albumType;
	
	private Activity activity;
	
	/**
	 * Position reported to the list; never changed by this adapter
	 */
	private int selectedPosition = ListView.INVALID_POSITION;

	/**
	 * Height in pixels given to every cell of the circle topic cover row, computed once in the
	 * constructor.
	 */
	private int gridItemHeight;
	/**
	 * Null until setData, and every comment and footer mutator checks it first. Its end item
	 * carries the load state and recommended albums, and its end type serves as the comment count
	 * shown in the header.
	 */
	private AlbumDetail dataModel;
	/**
	 * Read from dataModel.getItems() and read again after the end item changes; null before
	 * setData.
	 */
	private List<ItemAlbumBase> items;
	/**
	 * Comments shown after the album items, in display order; created in the constructor and never
	 * reassigned, so it is not null here.
	 */
	private List<NeoAlbumComment> comments;
	/**
	 * Shared by the comment load failure view and the status icon of each failed comment; for the
	 * latter the comment is stored as the icon's tag so the listener can tell which one to resend.
	 */
	private View.OnClickListener retryListener;
	
	private Context context;
	
	/**
	 * Receives like taps only when the network is up and the login check passes; the adapter does
	 * not flip the like state itself, that comes back through setLikeStatus.
	 */
	private OnLikeListener likeListener;

	public AlbumDetailAdapter(Activity act, OnLikeListener listener) {
		this.activity = act;
		// The application context serves resources, network checks and tracking, while the
		// activity is used for inflating, image loading and starting screens.
		this.context = act.getApplication();
		comments = new ArrayList<NeoAlbumComment>();
		likeListener = listener;
		float spacing = context.getResources().getDimension(R.dimen.dimen_12);
		// Example: with a device width of 1080 px and dimen_12 resolving to 12 px, each cell is
		// (1080 - 120) / 3 = 320 px high; the result is truncated to int.
		gridItemHeight = (int) ((XApplication.getDeviceWidth() - spacing * 10) / 3);
	}

	public void setAlbumInfo(int id, String name)
	{
		albumId = id;
		albumName = name;
	}
	
	public void setAlbumType(int type)
	{
		albumType = type;
	}
	
	@Override
	public int getCount() {
		int totalCount = 0;
		totalCount += null == items ? 0 : items.size();
		totalCount += null == comments ? 0 : comments.size();
		return totalCount;
	}

	@Override
	public Object getItem(int position) {
		Object res = null;
		if (items != null) {
			int size = items.size();
			if (position < size) {
				res = items.get(position);
			} else {
				int commentPos = position - size;
				if (commentPos < comments.size() && commentPos > -1) {
					res = comments.get(position - size);
				}
			}
		}
		return res;
	}

	public void setData(AlbumDetail detail) {
		this.dataModel = detail;
		// Replaces the item list with the detail's items; comments are left as they were.
		items = this.dataModel.getItems();
		notifyDataSetChanged();
	}

	public int getAlbumCount() {
		return ((items == null) ? 0 : items.size());
	}

	public int getCommentCount() {
		return comments.size();
	}

	public void appendAlbums(List<Album> data) {
		if (dataModel != null) {
			// Recommended albums live on the end item, so the item list is fetched again after
			// setting them.
			dataModel.getEndItem().setAlbums(data);
			items = dataModel.getItems();
			notifyDataSetChanged();
		}
	}

	public void showLoadingFooter() {
		if (dataModel != null) {
			ItemAlbumEnd end = dataModel.getEndItem();
			// Already loading: returning early skips a redundant refresh.
			if (end.getLoadState() == ItemAlbumEnd.State.LOADING) {
				return;
			}
			// The loading state is set only while no comments are held, since the header hides the
			// loading indicator once comments exist.
			if (comments.size() == 0) {
				end.setLoadState(ItemAlbumEnd.State.LOADING);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * With notify true the new comments replace the current ones, otherwise they are appended;
	 * either way the end item leaves its loading or failed state. Example: with 20 comments held,
	 * passing a page of 10 and false gives 30 comment rows after the items.
	 */
	public void addComments(List<NeoAlbumComment> comms, boolean notify) {
		if (dataModel != null) {
			if (notify) {
				comments.clear();
			}
			comments.addAll(comms);
			ItemAlbumEnd end = dataModel.getEndItem();
			if (end.getLoadState() != ItemAlbumEnd.State.DONE) {
				end.setLoadState(ItemAlbumEnd.State.DONE);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Switches to FAILED only when no comments are shown and the state is not already FAILED, so
	 * repeated failures do not refresh the list again.
	 */
	public void showFailedFooter() {
		if (dataModel != null) {
			ItemAlbumEnd end = dataModel.getEndItem();
			if (comments.size() == 0) {
				if (end.getLoadState() != ItemAlbumEnd.State.FAILED) {
					end.setLoadState(ItemAlbumEnd.State.FAILED);
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * With top true the comment becomes the first comment row; with top false the list is not
	 * changed and only a refresh happens. The comment count is not raised here but in
	 * onCommentSent, once the send succeeds.
	 */
	public void addComment(NeoAlbumComment comment, boolean top) {
		if (dataModel != null) {
			if (top) {
				comments.add(0, comment);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Finds the pending comment by the request id it was sent with, raises the count kept in the
	 * end type by one, rebinds the end item, then stores the server id and marks the comment DONE.
	 * Nothing changes when no comment carries that request id.
	 */
	public void onCommentSent(String requestId, int commentId) {
        if (dataModel != null) {
            NeoAlbumComment comment = findCommentById(requestId);
            if (null != comment) {
                dataModel.setEndType(dataModel.getEndType() + 1);
                dataModel.bindEndItem();
                comment.setId(commentId);
                comment.setState(NeoAlbumComment.State.DONE);
                notifyDataSetChanged();
            }
        }
    }
	
	/**
	 * Only the state changes; the comment stays in the list so its status icon can offer a resend
	 * through retryListener, and the count is not touched.
	 */
	public void onCommentFailed(String requestId) {
        if (dataModel != null) {
            NeoAlbumComment comment = findCommentById(requestId);
            if (null != comment) {
                comment.setState(NeoAlbumComment.State.FAILED);
                notifyDataSetChanged();
            }
        }
    }
	
	/**
	 * Matches by comment id, not by reference, and removes only the first match; an unknown id
	 * leaves list and count unchanged. Each removal lowers the count by one, which can drop below
	 * zero, but the header clamps it to 0 when shown.
	 */
	public void removeComment(NeoAlbumComment comment) {
        if (dataModel != null) {
            int position = -1;
            for (int i = 0; i < comments.size(); ++i) {
                NeoAlbumComment cmt = comments.get(i);
                if (comment.getId() == cmt.getId()) {
                    position = i;
                    break;
                }
            }

            if (position == -1) {
                return;
            }
            comments.remove(position);
			dataModel.setEndType(dataModel.getEndType() - 1);
			dataModel.bindEndItem();
            notifyDataSetChanged();
        }
    }
	
	/**
	 * Sets the header count without refreshing the list; the new value appears at the next rebind.
	 */
	public void setCommentCount(int commentCount) {
        if (dataModel != null) {
            dataModel.setEndType(commentCount);
			dataModel.bindEndItem();
        }
    }
	
	/**
	 * feedId must be a decimal integer, since Integer.parseInt throws NumberFormatException
	 * otherwise; it is parsed again for each post compared. Only the first post with that id
	 * changes, and only when its state differs, so a repeated call does not count twice.
	 */
	public  void setLikeStatus(String feedId, boolean status) {
        // update like status
        if (dataModel != null) {
            ItemAlbumPost findItem = null;

            for (int i = 0; i < items.size(); ++i) {
                ItemAlbumBase item = items.get(i);
                if (item instanceof ItemAlbumPost) {
                    ItemAlbumPost taItem = (ItemAlbumPost) item;
                    if (taItem.getPostId() == Integer.parseInt(feedId)) {
                        findItem = taItem;
                        break;
                    }
                }
            }

            if (null != findItem && status != findItem.isFavorite()) {
                int favoriteCount = findItem.getFavoriteCount();
                if (status) {
                    favoriteCount++;
                } else {
                    favoriteCount--;
                }
                findItem.setFavorite(status);
                // Example: a post with count 1 that is liked goes to 2, while a count of 0 that is
                // unliked would become -1 and is stored as 0.
                findItem.setFavoriteCount(favoriteCount <= 0 ? 0 : favoriteCount);
                notifyDataSetChanged();
            }
        }
    }

	
	/**
	 * Takes an index into the comments alone, not an adapter position; subtract getAlbumCount from
	 * an adapter position first.
	 */
	public NeoAlbumComment getComment(int position) {
		return comments.get(position);
	}
	
	/**
	 * Looks up a pending comment by its request id. Loaded comments have none and never match.
	 * A null or empty id matches nothing, and null entries are skipped.
	 */
	public NeoAlbumComment findCommentById(String id) {
        if (null == comments || TextUtils.isEmpty(id)) {
            return null;
        }

        for (NeoAlbumComment item : comments) {
            if (null != item && id.equals(item.getRequestId())) {
                return item;
            }
        }

        return null;
    }

	
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// -1 before setData matches no case in getView, so the recycled view is returned
		// unchanged.
		if (items == null) {
			return -1;
		} else {
			if (position < items.size()) {
				return items.get(position).type;
			} else {
				// every position after the album items is a comment
				return -102;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		ViewHolder holder = null;
		
		LogUtil2.logCtError(logTag, "getView  position = " + position);

		
		int type = getItemViewType(position);
		Object model = getItem(position);
		switch (type) {
		case 0:
			if (model instanceof AlbumCover) {
				// The integer stored under R.id.divide_area by the create method records the row
				// kind, so a recycled row of another kind is not reused; each case below repeats
				// this pattern with its own kind.
				if (itemView == null
						|| ((Integer) itemView
								.getTag(R.id.divide_area) != 0)) {
					holder = new ViewHolder();
					itemView = createPhotoView(holder);
				} else {
					holder = (ViewHolder) itemView.getTag();
				}

				bindPhotoItem(position, holder, (AlbumCover) model);
			}
			break;
		case 1:
				if (model instanceof ItemAlbumPost) {
					if (itemView == null
							|| ((Integer) itemView.getTag(R.id.divide_area) != 1)) {
						holder = new ViewHolder();
						itemView = createFeedView(holder);
					} else {
						holder = (ViewHolder) itemView.getTag();
					}
					bindFeedItem(position, holder, (ItemAlbumPost) model);
				}
				break;
		case 2:
            if (model instanceof AlbumOwnerInfo) {
                if (itemView == null
                        || ((Integer) itemView.getTag(R.id.divide_area) != 2)) {
                    holder = new ViewHolder();
                    itemView = createUserView(holder);
                } else {
                    holder = (ViewHolder) itemView.getTag();
                }

                bindUserItem(position, holder, (AlbumOwnerInfo) model);
            }
            break;
        case 3:
            if (model instanceof ItemAlbumCircle) {
                if (itemView == null
                        || ((Integer) itemView.getTag(R.id.divide_area) != 3)) {
                    holder = new ViewHolder();
                    itemView = createCircleView(holder);
                } else {
                    holder = (ViewHolder) itemView.getTag();
                }

                bindCircleItem(position, holder, (ItemAlbumCircle) model);
            }
            break;
        case 4:
        	
            if (model instanceof ItemAlbumSubject) {
                
                if (itemView == null
                        || ((Integer) itemView.getTag(R.id.divide_area) != 4)) {
                    holder = new ViewHolder();
                    itemView = createCircleTopicView(holder);
                } else {
                    holder = (ViewHolder) itemView.getTag();
                }

                bindCircleTopicItem(position, holder, (ItemAlbumSubject) model);
            }
            break;
		case -101:
			// The end item row shows the comment count header, the comment load state and the
			// recommended albums.
			if (model instanceof ItemAlbumEnd) {
				if (itemView == null
						|| ((Integer) itemView.getTag(R.id.divide_area) != -101)) {
					holder = new ViewHolder();
					itemView = createCommentTitleView(holder);
				} else {
					holder = (ViewHolder) itemView.getTag();
				}

				bindCommentTitle(holder, (ItemAlbumEnd) model);
			}

			break;
		case -102:
			if (model instanceof NeoAlbumComment) {
				if (itemView == null
						|| ((Integer) itemView.getTag(R.id.divide_area) != -102)) {
					holder = new ViewHolder();
					itemView = createCommentView(holder);
				} else {
					holder = (ViewHolder) itemView.getTag();
				}

				bindComment(holder, (NeoAlbumComment) model);
			}

			break;
		default:
			break;
		}
		return itemView;
	}

	/**
	 * Id of the last comment held, or -1 when there are none.
	 */
	public int getLastCommentId()
	{
		int commentid = -1;
		if(null != comments && comments.size() > 0)
		{
			commentid = comments.get(comments.size() - 1).getId();
		}
		return commentid;
	}

	private void bindPhotoItem(int position, ViewHolder holder, AlbumCover data) {
		setDividerStyle(0, position, holder.divider);
		setTextOrHide(holder.photoTitle, data.getTitle());
		setTextOrHide(holder.photoIntro, data.getIntro());

		// The image height comes from the cover's scaled height. The bottom margin is 0 when the
		// next row is also a cover or this is the last album item, so consecutive covers sit
		// together, and dimen_90 before any other row kind.
		LayoutParams param = (LayoutParams) holder.photoImage.getLayoutParams();
		param.height = data.getScaledHeight();
		if ((position + 1) < items.size()) {
			if (getItemViewType(position + 1) == 0) {
				param.bottomMargin = 0;
			} else {
				param.bottomMargin = context.getResources()
						.getDimensionPixelSize(R.dimen.dimen_90);
			}
		} else {
			param.bottomMargin = 0;
		}
		holder.photoImage.setLayoutParams(param);
		
		ImageLoader.INSTANCE.displayImage( activity, holder.photoImage, data.getCover(), null, null);
	}

	private void bindFeedItem(final int position, ViewHolder holder,
	 final ItemAlbumPost data) {
		// The row binds its divider, texts, author, like control and embedded feed; the click
		// handlers capture this position and item.
		setDividerStyle(1, position, holder.divider);
		setTextOrHide(holder.feedTitle, data.getTitle());
		setTextOrHide(holder.feedIntro, data.getIntro());

		final int userId = data.getUser().getId();

		holder.feedUserName.setText(data.getUser().getNickname());
		holder.feedUserName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				openProfile(String.valueOf(userId), data.getFeed().getFeedId());
			}
		});

		holder.feedUserAvatar.setLevel(data.getUser().getLevel());
		holder.feedUserAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				openProfile(String.valueOf(userId), data.getFeed().getFeedId());
			}
		});
	
		ImageLoader.INSTANCE.displayImage( activity, holder.feedUserAvatar, data.getUser().getAvatar(), ImageOptions.avatarOptions(), null);
		 
		holder.likeView.setLikeStatus(data.isFavorite());
		// The tap is tracked first, then the network is checked and then login; the listener runs
		// only when online and when checkLoginAndNotify returns false. Afterwards the view is
		// reset to the model's state and count, so the icon only changes once setLikeStatus
		// updates the item and refreshes.
		holder.likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
			@Override
			public void onLike(View v) {
				UmengEventTracker.SpecialTopicEvents.like();
				EventTracker.FavorEvents.trackToggleFavor(activity,
						EventTracker.FavorEvents.albumDetail, data.getFeed()
								.getFeedId());// umeng

				if (!CommonUtils.isNetworkAvailable(context)) {
					ToastUtil.showToast(context.getResources().getString(R.string.detail_network_error));
				} else

				if (!AccountPrefs.checkLoginAndNotify(activity)) {
					likeListener.onLike(data, position);
				}
				holder.likeView.setLikeStatus(data.isFavorite());
				holder.likeView.setLikeCount(data.getFavoriteCount());
			}
		});
		int favoriteCount = data.getFavoriteCount();
		holder.likeView.setLikeCount(favoriteCount);
		// Tracking values handed to the feed displayer for this row.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("album_id", String.valueOf(albumId));
		map.put("album_name", albumName);
		map.put("feed_id", String.valueOf(data.getPostId()));
		holder.feedDisplayer.setReYunData(1, map);
		// The holder remembers the post it last showed, so displayFeed learns whether the post
		// changed: if it showed 42 and is bound to 42 again this is false, and for 57 it is true.
		// A fresh holder holds 0, so any nonzero id counts as new.
		boolean isNewFeed = data.getPostId() != holder.feedPostId;
		holder.feedPostId = data.getPostId();
		holder.feedDisplayer.displayFeed(data.getFeed(), isNewFeed);
	}

	private void bindUserItem(int position, ViewHolder holder,
			final AlbumOwnerInfo data) {
		setDividerStyle(2, position,
				holder.divider);
		final int userId = data.getUser().getId();
		// Compares the logged-in uid string with the owner's id as text; a match hides the follow
		// control and selects the default signature text for oneself.
		boolean isMe = AccountPrefs
				.getAppUid(XApplication.getContext())
				.equals(String.valueOf(userId));
		setTextOrHide(holder.ownerTitle, data.getTitle());
		setTextOrHide(holder.ownerIntro, data.getIntro());
		holder.ownerName.setText(data.getUser().getNickname());
		String sign = data.getUser().getSignature();
		// An empty signature falls back to a default string, chosen by whether the owner is the
		// current user.
		if (!TextUtils.isEmpty(sign)) {
			holder.ownerDesc.setText(sign);
		} else if(!TextUtils.isEmpty(data.getUser().getSignature())){
			holder.ownerDesc.setText(data.getUser().getSignature());
		} else {
			holder.ownerDesc
					.setText(isMe ? R.string.default_my_sign
							: R.string.default_ta_sign);
		}
		// Tapping the bottom area opens the owner's profile and records the view with the album
		// context.
		holder.bottomLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				openProfileById(String.valueOf(userId));
				ReYunTracker.trackAlbumUserView(context, String.valueOf(albumId),albumName, String.valueOf(userId));
			}
		});
		holder.ownerAvatar.setLevel(data.getUser().getLevel());
		
		ImageLoader.INSTANCE.displayImage( activity, holder.ownerCover, data.getCover(), ImageOptions.defaultOptions(), null);

		ImageLoader.INSTANCE.displayImage( activity, holder.ownerAvatar, data.getUser().getAvatar(), ImageOptions.avatarOptions(), null);
		
		updateFollowButton(holder, position, userId, isMe, data);

	}

	private void updateFollowButton(final ViewHolder holder, final int position, final int userId,
			boolean isMe, final AlbumOwnerInfo data) {
		// Each bind first shows the button again and stops any spinner left by a follow request,
		// because the refresh after that request is what ends the loading state.
		holder.followBackground.setVisibility(View.VISIBLE);
		holder.followProgress.clearAnimation();
		holder.followProgress.setVisibility(View.GONE);
				
		if (isMe) {
			holder.followRoot.setVisibility(View.GONE);
		} else {
		   
			int relation  = data.getRelation();
			holder.followRoot.setVisibility(View.VISIBLE);
			// Relations 1 and 3 both use the followed style and differ only in icon, and 0 uses
			// the follow style; any other value keeps the background, icon and text the recycled
			// row already had.
			if (relation == 1)
			{
				holder.followBackground.setBackgroundResource(R.drawable.ta_profile_has_followed);
				holder.followIcon.setImageResource(R.drawable.ta_profile_follow);
				holder.followText.setTextColor(XApplication.getXResource().getColor(R.color.white));
				holder.followText.setText(R.string.has_followed);
			}
			else if(relation == 0)
			{
				holder.followBackground.setBackgroundResource(R.drawable.ta_profile_un_follow);
				holder.followIcon.setImageResource(R.drawable.add);
				holder.followText.setTextColor(XApplication.getXResource().getColor(R.color.dd191d));
				holder.followText.setText(R.string.follow);
			}
			else if(relation == 3)
			{
			   // mutual follow
				holder.followBackground.setBackgroundResource(R.drawable.ta_profile_has_followed);
				holder.followIcon.setImageResource(R.drawable.ta_profile_mutual_follow);
				holder.followText.setTextColor(XApplication.getXResource().getColor(R.color.white));
				holder.followText.setText(R.string.has_followed);
			}	
			// Only the not-followed state is clickable; the other states clear the listener so a
			// recycled row cannot send a follow again.
			if (relation == 0)
			{
				//follow
				holder.followBackground.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
						if (!AccountPrefs.checkLoginAndNotify(activity)) {
							UmengEventTracker.SpecialTopicEvents.follow();
							EventTracker.FollowingEvents.trackFollowing(
									activity,
									EventTracker.FollowingEvents.albumDetail);// umeng
							// The spinner takes the button's place until the result triggers a
							// rebind.
							showFollowLoading(holder);
							addUserFollow(userId, position);

						}
					}
				});
			}
			else
			{
				holder.followBackground.setOnClickListener(null);
			}
		}
	}
	
	private void showFollowLoading(ViewHolder holder) {
		holder.followProgress.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.comment_sending);
		holder.followProgress.startAnimation(anim);
		holder.followBackground.setVisibility(View.GONE);
	}

	public void setRetryListener(View.OnClickListener l) {
		retryListener = l;
	}

	/**
	 * The result is applied to whatever item sits at the captured position when it arrives; if
	 * that is not an owner row, the model is left alone.
	 */
	private void addUserFollow(final  int userId , final int position) {
		NeoLog.info(logTag, "addUserFollow");
		
		UserFollowManager manager = new UserFollowManager(String.valueOf(userId),
					context);
		manager.followUser(new ResultCallback() {
				@Override
				public void onSuccess(Object response) {
					onFollowSuccess((User)response);
				}

				// The server's relation string is parsed as an int for the item and stored as text
				// in UserDao; both a null response and a failure still refresh, so the spinner
				// stops and the button returns to its previous state.
				public void onFollowSuccess(User response) {
					NeoLog.info(logTag, "addUserFollow onSuccess response=" + response);
					if (response != null) {
						NeoLog.info(logTag, "addUserFollow onSuccess");
						String isRelation = response.getRelation();
						ItemAlbumBase item = items.get(position);
						if( item instanceof AlbumOwnerInfo)
						{
							AlbumOwnerInfo data = (AlbumOwnerInfo)item;
							data.setRelation(Integer.parseInt(isRelation));
							UserDao.updateRelation(
									 XApplication.getContext(),""+ data.getUser().getId(), isRelation);
						}
						notifyDataSetChanged();
					} else {
						notifyDataSetChanged();
					}
				}
							
				@Override
				public void onFail( NetworkException exception) {
						NeoLog.info(logTag, "addUserFollow onFail");
						notifyDataSetChanged();
				}
		});
}

	/**
	 * Null or empty content hides the view; a CustomTextView gets its content through setContent
	 * instead of setText.
	 */
	private void setTextOrHide(TextView tv, String content) {
		if (TextUtils.isEmpty(content)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			
			if (tv instanceof CustomTextView) {
				((CustomTextView) tv).setContent(content);
			} else {
				tv.setText(content);
			}
		}
	}
	 
	private void bindCircleItem(final int position, final ViewHolder holder,
			final ItemAlbumCircle data) {
		// The row binds its divider, texts, circle and creator clicks, images and the join
		// control; the join handler captures this position.
		setDividerStyle(3, position,
				holder.divider);
		final int circleId = data.getCircleId();
		final int creatorId = data.getCreator().getId();
		setTextOrHide(holder.circleTitle, data.getTitle());
		setTextOrHide(holder.circleIntro, data.getIntro());
		holder.circleDesc.setText(data.getCircleIntro());
		holder.bottomLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				openCircle(String.valueOf(circleId), data.getCircleIntro());
			}
		});
		holder.creatorAvatar.setLevel(data.getCreator().getLevel());
		holder.creatorAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				openProfileById(String.valueOf(creatorId));
				ReYunTracker.trackAlbumCircleCreatorView(context, String.valueOf(albumId), albumName, String.valueOf(circleId), data.getCircleIntro(), String.valueOf(creatorId));
			}
		});
		holder.creatorName.setText(context.getString(R.string.new_circle_creator, data
				.getCreator().getNickname()));
		holder.creatorName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				openProfileById(String.valueOf(creatorId));
			}
		});
		
		ImageLoader.INSTANCE.displayImage( activity, holder.circleCover, data.getCircleCover(), ImageOptions.defaultOptions(), null);
		ImageLoader.INSTANCE.displayImage( activity,  holder.creatorAvatar, data.getCreator().getAvatar(), ImageOptions.avatarOptions(), null);
		
		holder.joinProgress.clearAnimation();
		holder.joinProgress.setVisibility(View.GONE);
		holder.joinStatusText.setVisibility(View.VISIBLE);
		// User role 4 shows the join button; any other role is shown as joined and is not
		// clickable. A successful join sets the role to 3.
		if (data.getUserRole() == 4) {
			// normal user,can join or cancel
			holder.joinStatusText
					.setBackgroundResource(R.drawable.ta_profile_un_follow);
			holder.joinStatusText.setTextColor(context.getResources().getColor(
					R.color.dd191d));
			holder.joinStatusText.setText(R.string.join_circle);
			holder.joinCircleRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
					// Login is checked before the network, and only when both pass are the spinner
					// shown and the request sent.
					if (!AccountPrefs.checkLoginAndNotify(activity)) {
						UmengEventTracker.SpecialTopicEvents.joinCircle();
						if (!CommonUtils
								.isNetworkAvailable(context)) {
							ToastUtil
									.showToast(context
											.getResources()
											.getString(
													R.string.detail_network_error));
						} else {
							holder.joinProgress.setVisibility(View.VISIBLE);
							Animation anim = AnimationUtils
									.loadAnimation(context,
											R.anim.comment_sending);
							holder.joinProgress.startAnimation(anim);
							holder.joinStatusText
									.setVisibility(View.GONE);
							joinCircle(position, circleId);

						}
					}
				}
			});
		} else {
			holder.joinCircleRoot.setOnClickListener(null);
			holder.joinStatusText
					.setBackgroundResource(R.drawable.ta_profile_has_followed);
			holder.joinStatusText.setTextColor(context.getResources().getColor(
					R.color.white));
			holder.joinStatusText.setText(R.string.joined);
		}
	}
	
	/**
	 * When the response reports success, the item at the captured position, if still a circle row,
	 * is marked role 3 and the list refreshed so the row shows joined.
	 */
	private void joinCircle(final int position, final int circleId) {
		ApiRequest<ApiResponse<Long>> joinrequest = new CircleJoinRequest(
				String.valueOf(circleId), new ResultCallback() {
					@Override
					public void onSuccess(Object response) {
						onJoinResponse((ApiResponse<Long>)response);
					}

					public void onJoinResponse(ApiResponse<Long> response) {
						if (response.isSuccess()) {
							ItemAlbumBase item = items.get(position);
							if( item instanceof ItemAlbumCircle)
							{
								ItemAlbumCircle data = (ItemAlbumCircle)item;
								data.setUserRole(3);
							}
							notifyDataSetChanged();
						} else {
							// The message 900006 selects a toast built from the response data by
							// formatForbiddenTime; any other unsuccessful result shows the generic
							// join failure text.
							if ("900006".equals(response.getMessage())) {
								ToastUtil.showToast(CommonUtils
										.formatForbiddenTime(response
												.getData()));
							} else {
								ToastUtil.showToastRes(R.string.join_circle_fail);
							}
						}
					}
					
					@Override
					public void onFail(NetworkException ex) {
						ToastUtil.showToastRes(R.string.network_error);
					}
					
				});
		joinrequest.setTag("join_circle");
		joinrequest.execute();
	}

	private void bindCircleTopicItem(int position, ViewHolder holder,
			final ItemAlbumSubject data) {
		// The row binds its divider, texts, topic name and bottom area clicks, the cover grid and
		// the publish button.
		setDividerStyle(4,
				position, holder.divider);
		final int topicId = data.getSubjectId();
		setTextOrHide(holder.topicTitle, data.getTitle());
		setTextOrHide(holder.topicIntro, data.getIntro());
		holder.topicName.setText(context.getString(R.string.topic_formatter, data
				.getSubjectName()));
		holder.topicName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				openCircleTopic(String.valueOf(topicId), data.getSubjectName());
			}
		});
		holder.bottomLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				openCircleTopic(String.valueOf(topicId), data.getSubjectName());
			}
		});
		// topic cover parent
		List<LabelPost> posts = data.getPosts();
		// Each cover cell takes the post at the same index, and cells beyond the number of posts
		// become INVISIBLE so they keep their space and the shown cells keep their width. Example:
		// 3 cells and 2 posts leave the third cell empty.
		final int childCount = holder.topicCoverParent.getChildCount();
		int topicCount = posts.size();
		for (int i = 0; i < childCount; i++) {
			GridItemView gridItem = (GridItemView) holder.topicCoverParent.getChildAt(i);
		
			if (topicCount > i) {
				final LabelPost post = posts.get(i);
				gridItem.setVisibility(View.VISIBLE);
				ImageLoader.INSTANCE.displayImage( activity,  gridItem.getThumbnail(), post.getConverThumbnailUrl(), ImageOptions.defaultOptions(), null);
				// Type 2 posts get a pano or video badge with their duration; other posts get the
				// gif flag, plus the pano tag when pano.
				if (2 == post.getType()) {
					// not show gif , pano when video
					if (post.isPano()) {
						gridItem.setPanoView(post.getVideoTime());
					}
					else
					{
						gridItem.setVideoView(post.getVideoTime());
					}
				} else {
					gridItem.setGifView(post.isGif());
					if (post.isPano()) {
						gridItem.showPanoTag();
					}
				}

			} else {
				gridItem.setVisibility(View.INVISIBLE);
			}
		}
		// After the login and network checks, opens image selection set up for this topic with the
		// extras for circle topic origin and history feeds, then records the join.
		holder.publishFeedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				if (!AccountPrefs.checkLoginAndNotify(activity)) {
					UmengEventTracker.SpecialTopicEvents.joinTopic();
					if (!CommonUtils
							.isNetworkAvailable(context)) {
						ToastUtil
								.showToast(context
										.getResources()
										.getString(
												R.string.detail_network_error));
					} else {
						Intent intent = new Intent();
						intent.setClass(XApplication.getContext(),
								ImageSelectionActivity.class);
						intent.putExtra("circle_topic",
								data.getTopic());
						intent.putExtra(
								"extra_from_circle_topic",
								true);
						intent.putExtra(
								"extra_need_history_feed",
								true);
						activity.startActivity(intent);
						ReYunTracker.trackJoinAlbumCircleTopic(context, String.valueOf(albumId), albumName, data.getTopic().getTopicId(), data.getSubjectName());
					}
				}
			}
		});

	}
	
	/**
	 * Fills as many recommend views as there are albums, up to the views available (two, from
	 * initRecommendViews); leftover views are hidden and lose their click handler. A null or empty
	 * list hides the whole section.
	 */
	private void bindRecommendAlbums(ViewHolder holder, List<Album> ranges) {
		if (ranges == null || ranges.size() == 0) {
			holder.recommendAlbumsRoot.setVisibility(View.GONE);
		} else {
			holder.recommendAlbumsRoot.setVisibility(View.VISIBLE);
			for (int i = 0; i < holder.recommendAlbumViews.size(); i++) {
				RecommendAlbumView view = holder.recommendAlbumViews.get(i);
				if (i < ranges.size()) {
					final Album album = ranges.get(i);
					view.setVisibility(View.VISIBLE);
					view.loadCover(activity, album.getCoverUrl());
					view.setAlbumName(album.getAlbumName());
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
							Intent intent = new Intent();
							intent.putExtra("neo_album_id", album.getAlbumId());
							
							// Opens another album detail; the album type passed on is -1 when this
							// screen's type is -1, otherwise the recommended album's own type id.
							intent.putExtra("album_type_id",albumType == -1 ? -1 : album.getAlbumTypeId());
							intent.setClass(activity, AlbumDetailActivity.class);
							activity.startActivity(intent);
							
						}
					});
				} else {
					view.setVisibility(View.INVISIBLE);
					
					view.setOnClickListener(null);
				}
			}
		} 
	}

	private void bindCommentTitle(ViewHolder holder, ItemAlbumEnd data) {
		// The end text controls both the divider and the intro, so both disappear when it is null
		// or empty.
		if (TextUtils.isEmpty(data.getEndText())) {
			holder.divider.setVisibility(View.GONE);
			holder.endIntro.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
			holder.endIntro.setVisibility(View.VISIBLE);
			holder.endIntro.setContent(data.getEndText());
		}
		// The count comes from the end type on dataModel, not from the comments list, and a
		// negative value is shown as 0.
		String fmt = context.getString(R.string.comment_num_1,
				Math.max(dataModel.getEndType(), 0));
		holder.commentTitle.setText(fmt);

		// The load state only matters while no comments are held: FAILED shows the retry view,
		// LOADING a spinning indicator, and any other state the no-comment hint. With comments
		// present all three are hidden.
		if (comments == null || comments.size() == 0) {
			if (data.getLoadState() == ItemAlbumEnd.State.FAILED) {
				holder.commentLoading.setVisibility(View.GONE);
				holder.commentLoadFail.setVisibility(View.VISIBLE);
				if (retryListener != null) {
					holder.commentLoadFail.setOnClickListener(retryListener);
				}
				holder.noCommentHint.setVisibility(View.GONE);
			} else if (data.getLoadState() == ItemAlbumEnd.State.LOADING) {
				holder.commentLoading.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.comment_sending);
				holder.commentLoading.startAnimation(anim);
				holder.commentLoadFail.setVisibility(View.GONE);
				holder.commentLoadFail.setOnClickListener(null);
				holder.noCommentHint.setVisibility(View.GONE);

			} else {
				holder.commentLoading.setVisibility(View.GONE);
				holder.commentLoadFail.setVisibility(View.GONE);
				holder.commentLoadFail.setOnClickListener(null);
				holder.noCommentHint.setVisibility(View.VISIBLE);
			}
		} else {
			holder.commentLoading.setVisibility(View.GONE);
			holder.commentLoadFail.setVisibility(View.GONE);
			holder.commentLoadFail.setOnClickListener(null);
			holder.noCommentHint.setVisibility(View.GONE);
		}
	
		bindRecommendAlbums(holder, data.getAlbums());
	}

	private void bindComment(ViewHolder holder, final NeoAlbumComment data) {
		final int userId = data.getUser().getId();
		holder.commentUserName.setText(data.getUser().getNickname());
		// DONE shows the time and hides the status icon. SENDING shows a spinning icon and makes
		// the time INVISIBLE, keeping its space. FAILED shows the failed icon and, if a retry
		// listener is set, stores this comment as the icon's tag for that listener.
		switch (data.getState()) {
		case DONE:
			// Clearing the animation here and in FAILED stops a spinner left by an earlier SENDING
			// bind of this or a recycled row.
			holder.commentStatus.clearAnimation();
			holder.commentStatus.setImageResource(R.drawable.ing);
			holder.commentStatus.setOnClickListener(null);
			holder.commentStatus.setVisibility(View.GONE);
			holder.commentTime.setVisibility(View.VISIBLE);
			break;
		case SENDING:
			holder.commentStatus.setImageResource(R.drawable.ing);
			holder.commentStatus.setVisibility(View.VISIBLE);
			holder.commentStatus.setOnClickListener(null);
			Animation anim = AnimationUtils.loadAnimation(context,
					R.anim.comment_sending);
			holder.commentStatus.startAnimation(anim);
			holder.commentTime.setVisibility(View.INVISIBLE);
			break;
		case FAILED:
			holder.commentStatus.clearAnimation();
			holder.commentStatus.setImageResource(R.drawable.comment_failed);
			holder.commentStatus.setVisibility(View.VISIBLE);
			if (retryListener != null) {
				holder.commentStatus.setTag(data);
				holder.commentStatus.setOnClickListener(retryListener);
			}
			holder.commentTime.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
		holder.commentContent
				.setAtContent(data.getContent(), data.getAtUsers());

		// The time text is set even while hidden, so it is ready once the comment reaches DONE.
		String timeTxt = DateUtils2.formatPastTime(data.getCreateTime(),
				context);
		holder.commentTime.setText(timeTxt);
		holder.commentAvatar.setLevel(data.getUser().getLevel());
		holder.commentAvatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
				openProfileById(String.valueOf(userId));
			}
		});
		
		ImageLoader.INSTANCE.displayImage( activity,  holder.commentAvatar, data.getUser().getAvatar(), ImageOptions.avatarOptions(), null);
		final String photoPath = data.getImageUrl();
		// With no image URL the photo view is hidden and its click handler removed, so a recycled
		// row does not keep the photo from an earlier comment.
		if (!TextUtils.isEmpty(photoPath)) {
			holder.commentPhoto.setVisibility(View.VISIBLE);
			
			ImageLoader.INSTANCE.displayImage( activity, holder.commentPhoto, photoPath, ImageOptions.imageFileOptions(activity, photoPath), null);
			
			holder.commentPhoto.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, AlbumDetailAdapter.class);
					// The photo viewer gets the thumbnail URL under originUrl, the origin URL
					// under photoPath, the commenter's nickname or an empty string, and type 1.
					Intent anim = new Intent();
					anim.putExtra("originUrl", data.getThumbnailUrl());
					anim.putExtra("photoPath", data.getOriginUrl());
					anim.putExtra(
							"nickName",
							(null != data.getUser()) ? data
									.getUser().getNickname() : "");
					anim.putExtra("type", 1);
					anim.setClass(context,
							PhotoViewDetailActivity.class);
					activity.startActivity(anim);
				}
			});
		} else {
			holder.commentPhoto.setVisibility(View.GONE);
			holder.commentPhoto.setOnClickListener(null);
		}
	}

	private View createPhotoView(ViewHolder holder) {
		// Each create method inflates its layout with no parent, tags the root with its row kind
		// under R.id.divide_area and with the holder, which getView reads back when it reuses the
		// row.
		View view = LayoutInflater.from(activity).inflate(
				R.layout.album_detail_item_photo, null);
		view.setTag(R.id.divide_area, 0);
		holder.divider = view.findViewById(R.id.divide_area);
		holder.photoTitle = (TextView) view.findViewById(R.id.tv_title);
		holder.photoIntro = (CustomTextView) view.findViewById(R.id.tv_intro);
		holder.photoImage = (ImageView) view.findViewById(R.id.iv_picture);
		view.setTag(holder);
		return view;
	}

	private View createFeedView(ViewHolder holder) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.album_detail_item_feed, null);
		view.setTag(R.id.divide_area, 1);
		holder.divider = view.findViewById(R.id.divide_area);
		holder.feedTitle = (TextView) view.findViewById(R.id.tv_title);
		holder.feedIntro = (CustomTextView) view.findViewById(R.id.tv_intro);
		holder.feedDisplayer = (FeedDisplayer) view.findViewById(R.id.feed_displayer);
		// Post rows use the displayer's simple mode.
		holder.feedDisplayer.setSimpleDisplay(true);
		holder.feedUserAvatar = (CircleView) view.findViewById(R.id.avatar);
		holder.feedUserName = (TextView) view.findViewById(R.id.tv_user_name);
		holder.likeView = (LikeView) view.findViewById(R.id.favorite_view);

		view.setTag(holder);
		return view;
	}

	private View createUserView(ViewHolder holder) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.album_detail_item_user, null);
		view.setTag(R.id.divide_area, 2);
		holder.divider = view.findViewById(R.id.divide_area);
		holder.bottomLayout = view.findViewById(R.id.bottom_layout);
		holder.ownerTitle = (TextView) view.findViewById(R.id.tv_title);
		holder.ownerIntro = (CustomTextView) view.findViewById(R.id.tv_intro);
		holder.ownerCover = (ImageView) view.findViewById(R.id.iv_user_cover);
		holder.ownerAvatar = (CircleView) view.findViewById(R.id.avatar);
		holder.ownerName = (TextView) view.findViewById(R.id.tv_user_name);
		holder.ownerDesc = (TextView) view.findViewById(R.id.user_desc);
		holder.followBackground = view.findViewById(R.id.ll_follow_bg);
		holder.followRoot = view.findViewById(R.id.fl_follow_root);
		holder.followIcon = (ImageView) view.findViewById(R.id.iv_left_icon);
		holder.followText = (TextView) view.findViewById(R.id.tv_right_text);
		holder.followProgress = (ImageView) view.findViewById(R.id.iv_follow_process);

		view.setTag(holder);
		return view;
	}

	private View createCircleView(ViewHolder holder) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.album_detail_item_circle, null);
		view.setTag(R.id.divide_area, 3);
		holder.divider = view.findViewById(R.id.divide_area);
		holder.bottomLayout = view.findViewById(R.id.bottom_layout);

		holder.circleTitle = (TextView) view.findViewById(R.id.tv_title);
		holder.circleIntro = (CustomTextView) view.findViewById(R.id.tv_intro);
		holder.circleCover = (ImageView) view.findViewById(R.id.iv_circle_cover);
		holder.creatorAvatar = (CircleView) view.findViewById(R.id.creator_avatar);
		holder.creatorName = (TextView) view.findViewById(R.id.creator_name);
		holder.circleDesc = (TextView) view.findViewById(R.id.tv_circle_desc);

		holder.joinCircleRoot = view.findViewById(R.id.join_circle_root);
		holder.joinProgress = (ImageView) view.findViewById(R.id.iv_join_process);
		holder.joinStatusText = (TextView) view.findViewById(R.id.join_circle_status_tv);
		view.setTag(holder);
		return view;
	}

	private View createCircleTopicView(ViewHolder holder) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.album_detail_item_circle_topic, null);
		view.setTag(R.id.divide_area,
				4);
		holder.divider = view.findViewById(R.id.divide_area);
		holder.bottomLayout = view.findViewById(R.id.bottom_layout);

		holder.topicTitle = (TextView) view.findViewById(R.id.tv_title);
		holder.topicIntro = (CustomTextView) view.findViewById(R.id.tv_intro);
		holder.topicName = (TextView) view.findViewById(R.id.tv_topic_name);
		holder.topicCoverParent = (LinearLayout) view
				.findViewById(R.id.topic_cover_parent);
		// Every cover cell gets the height computed in the constructor; widths come from the
		// layout.
		for (int i = 0; i < holder.topicCoverParent.getChildCount(); i++) {
			holder.topicCoverParent.getChildAt(i).getLayoutParams().height = gridItemHeight;
		}
		holder.publishFeedButton = view.findViewById(R.id.tv_public_feed);
		view.setTag(holder);
		return view;
	}
	
	/**
	 * The recommend row is half of dimen_600, plus the status bar height when isPostKitkatLoggedIn
	 * is true. The float is cast to int before halving, so 600 px plus a 51 px status bar gives
	 * 651 / 2 = 325 px.
	 */
	private void initRecommendViews(ViewHolder holder, View view)
	{
		holder.recommendAlbumsRoot = (LinearLayout) view.findViewById(R.id.recommend_albums_root);
		RecommendAlbumView firstAlbum = (RecommendAlbumView) view.findViewById(R.id.preview_album_cover);
		
		RecommendAlbumView nextAlbum = (RecommendAlbumView) view.findViewById(R.id.next_album_cover);
		LinearLayout lay = (LinearLayout) view.findViewById(R.id.recommend_album_item_parent);
		LayoutParams layparams = (LayoutParams) lay.getLayoutParams();
		float height = XApplication.getXResource().getDimension(R.dimen.dimen_600);
		if (CommonUtils.isPostKitkatLoggedIn())
		{
			height += XApplication.getStatusBarHeight();
		}
		layparams.height = (int)height/2;
		lay.setLayoutParams(layparams);
        // Order matters: index 0 takes the first recommended album and index 1 the second.
        holder.recommendAlbumViews = new ArrayList<RecommendAlbumView>();
		holder.recommendAlbumViews.add(firstAlbum);		
		holder.recommendAlbumViews.add(nextAlbum);
	}
	
	private View createCommentTitleView(ViewHolder holder) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.album_detail_item_comment_title, null);
		view.setTag(R.id.divide_area, -101);
		holder.divider = view.findViewById(R.id.divide_area);
		holder.endIntro = (CustomTextView) view.findViewById(R.id.tv_end_intro);
		holder.commentTitle = (TextView) view.findViewById(R.id.tv_coment_title);
		holder.commentLoading = (ImageView) view.findViewById(R.id.comment_loading);
		holder.commentLoadFail = view.findViewById(R.id.comment_load_fail);
		holder.noCommentHint = view.findViewById(R.id.no_comment_hint);
		// Only the end item row has a recommended album section, so only its holder gets these
		// views.
		initRecommendViews(holder,view);
		view.setTag(holder);
		return view;
	}

	private View createCommentView(ViewHolder holder) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.album_detail_item_comment_content, null);
		view.setTag(R.id.divide_area, -102);
		holder.commentAvatar = (AvatarView) view.findViewById(R.id.comment_user_avatar);
		holder.commentUserName = (TextView) view.findViewById(R.id.comment_username);
		
		holder.commentStatus = (ImageView) view.findViewById(R.id.comm_status);
		holder.commentTime = (TextView) view.findViewById(R.id.comment_time);
		holder.commentContent = (CustomTextView) view.findViewById(R.id.comment);
		holder.commentPhoto = (ImageView) view.findViewById(R.id.comm_photo);
		view.setTag(holder);
		return view;
	}

	/**
	 * The first row gets a full-width band dimen_42 high in f6f6f6 with bottom margin dimen_90.
	 * Other rows get a 1 px line inset by dimen_36 on both sides with bottom margin dimen_90,
	 * except a cover that directly follows another cover: its line shrinks to height 0 and the gap
	 * is dimen_36 with neither title nor intro, otherwise dimen_72.
	 */
	private void setDividerStyle(int type, int position, View view) {
		LayoutParams param = (LayoutParams) view.getLayoutParams();
		if (position == 0) {
			param.height = context.getResources().getDimensionPixelSize(
					R.dimen.dimen_42);
			view.setBackgroundColor(ContextCompat.getColor(activity,
					R.color.f6f6f6));
			param.leftMargin = 0;
			param.rightMargin = 0;
			param.bottomMargin = context.getResources().getDimensionPixelSize(
					R.dimen.dimen_90);
		} else {
			param.height = 1;
			view.setBackgroundColor(ContextCompat.getColor(activity,
					R.color.e6e6e6));
			
			param.rightMargin = param.leftMargin = context.getResources()
					.getDimensionPixelSize(R.dimen.dimen_36);
			if (type == 0 && position >= 1
					&& getItemViewType(position - 1) == 0) {
				param.height = 0;
				// The cast holds because only bindPhotoItem passes type 0, and it runs only for an
				// AlbumCover row.
				AlbumCover album = (AlbumCover) getItem(position);
				if (TextUtils.isEmpty(album.getTitle())
						&& TextUtils.isEmpty(album.getIntro())) {
					param.bottomMargin = context.getResources()
							.getDimensionPixelSize(R.dimen.dimen_36);
				} else {
					param.bottomMargin = XApplication.getXResource()
							.getDimensionPixelSize(R.dimen.dimen_72);
				}
			} else {
				param.bottomMargin = context.getResources()
						.getDimensionPixelSize(R.dimen.dimen_90);
			}
		}
	}
	
	@Override
	public int getPlayingPosition2() {
		return selectedPosition;
	}

	/**
	 * Opens the profile with album and feed context and records the view; used by the post rows.
	 */
	private void openProfile(String userId, String feedId) {
		ProfileInfoFragmentActivity.startWithTrack(activity, userId, String.valueOf(albumId), albumName, feedId);
		ReYunTracker.trackAlbumFeedAuthorView(context, String.valueOf(albumId), albumName, feedId, userId);
	}

	/**
	 * Opens the profile without tracking; the callers record their own events where they need one.
	 */
	private void openProfileById(String userId) {
		ProfileInfoFragmentActivity.start(activity, userId);
	}

	private void openCircle(String circleId, String circleIntro) {
		Intent intent = new Intent(context, CircleDetailActivity.class);
		intent.putExtra("circle_id", circleId);
		intent.putExtra("source", "album_detail");
		activity.startActivity(intent);
		ReYunTracker.trackAlbumCircleView(context, String.valueOf(albumId), albumName, circleId, circleIntro);
	}

	/**
	 * The intent carries only the topic id, under subject; the topic name is used for tracking
	 * alone.
	 */
	private void openCircleTopic(String topicId, String topicName) {
		Intent intent = new Intent(context, CircleTopicDetailActivity.class);
		intent.putExtra("subject", topicId);
		activity.startActivity(intent);
		ReYunTracker.trackAlbumCircleTopicView(context, String.valueOf(albumId), albumName, topicId, topicName);
	}

	public interface OnLikeListener {
		/**
		 * position is the adapter position of the post row whose like was tapped.
		 */
		void onLike(ItemAlbumPost feed, int position);
	}


	/**
	 * One holder class serves every row kind; each create method fills only the fields of its
	 * layout and the rest stay null, so a holder must only be bound by the bind method for its own
	 * kind.
	 */
	class ViewHolder {

		View divider; // divider area
		View bottomLayout; // clickable bottom area
		/***
		 * include album_detail_item_photo
		 ***/
		TextView photoTitle; // photo title
		CustomTextView photoIntro; // photo intro
		ImageView photoImage; // photo cover
		/***
		 * include album_detail_item_feed
		 ***/
		TextView feedTitle; // feed title
		CustomTextView feedIntro; // feed intro
		FeedDisplayer feedDisplayer; // feed item
		CircleView feedUserAvatar; // user header
		TextView feedUserName; // user name
		LikeView likeView; // favorite view
		/**
		 * Post id last shown by this holder, 0 for a new holder; bindFeedItem compares it to
		 * detect a changed post.
		 */
		int feedPostId;      // feed postid 
		/**
		 * include album_detail_item_user
		 ***/
		TextView ownerTitle; // user title
		CustomTextView ownerIntro; // user intro
		ImageView ownerCover; // user cover
		CircleView ownerAvatar; // user header
		TextView ownerName; // user name
		TextView ownerDesc; // user desc
		View followBackground; // follow background
		View followRoot; // user relation area
		ImageView followIcon; // user follow icon
		TextView followText; // user follow text
		ImageView followProgress; // user follow loading
		/*
		 * include album_detail_item_circle
		 */
		TextView circleTitle; // circle title
		CustomTextView circleIntro; // circle intro
		ImageView circleCover; // circle cover

		CircleView creatorAvatar; // creator header
		TextView creatorName; // creator name
		TextView circleDesc; // circle desc
		View joinCircleRoot; // join circle background
		ImageView joinProgress; // join circle loading
		TextView joinStatusText; // join circle text

		/**
		 * include album_detail_item_circle_topic
		 **/
		TextView topicTitle; // topic title
		CustomTextView topicIntro; // topic intro
		TextView topicName; // topic name
		LinearLayout topicCoverParent; // topic cover parent
		View publishFeedButton; // publish feed to topic

		/**
		 * include album_detail_item_comment_title
		 **/
		CustomTextView endIntro; // end intro
		TextView commentTitle; // comment title

		ImageView commentLoading; // loading
		View commentLoadFail; // comment failed
		View noCommentHint; // no comment hint

		AvatarView commentAvatar; // avatar

		TextView commentUserName;
		
		ImageView commentStatus; // comment status

		TextView commentTime; // comment time
		CustomTextView commentContent; // comment content

		ImageView commentPhoto; // comment photo

		/**
		 * include album-recommend
		 */
		LinearLayout recommendAlbumsRoot; // root layout
		
		/**
		 * Filled by initRecommendViews with the first and next album views, in that order.
		 */
		List<RecommendAlbumView> recommendAlbumViews;
	}
}
