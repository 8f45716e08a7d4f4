/*
 * Shows the list of messages that mention the signed-in user. Pages are loaded through a presenter
 * that implements MessageRepository2, and the presenter reports back through the MessageView
 * methods below. onCreate sends users without an account to the login screen; otherwise it builds
 * a pull-to-refresh list whose refresh asks for page 0 and whose load-more asks for the page after
 * the last loaded item's id. showMessages merges each result into the shared messages list, which
 * MessageAdapter draws and the click handlers index into. Tapping a row or its thumbnail opens the
 * linked feed or album, tapping an avatar opens that user's profile, and a long press offers
 * deletion.
 */
package cn.dradaria.neoshare.message.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.message.presenter.MessagePresenter;
import cn.dradaria.neoshare.message.presenter.AtMessageContract.MessageRepository2;
import cn.dradaria.neoshare.message.presenter.AtMessageContract.MessageView;
import cn.dradaria.neoshare.message.widget.MessagePopWindow;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView.RefreshListener;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class AtMessageActivity extends AbstractActivity implements OnClickListener,OnItemLongClickListener,MessageView {
    /**
     * Message type codes compared against MessageItem.getType(); openMessage and bindView dispatch
     * on them, and a type matching none of the three is neither opened nor given a cover image.
     */
    private final String TYPE_FEED = "0";
    private final String TYPE_FEED_AT_ME = "1";
    private final String TYPE_ALBUM = "2";
    private PullToRefreshListView listView;
    /**
     * Backing list shared by the adapter and every click handler; created empty in initViews,
     * changed by clearing and appending in onMessagesLoaded2, and shrunk by removeItem.
     */
    private List<MessageItem> messages;
    private MessageAdapter adapter;
    private LayoutInflater inflater;
    private static enum GetNewsMode {reload,loadmore}
    /**
     * Records whether the request in flight is a first-page reload or a load-more, so
     * onMessagesLoaded2 knows whether to clear the list and showLoadError knows whether to show
     * the no-more footer.
     */
    private GetNewsMode loadMode=GetNewsMode.reload;
    private LoadingView loadingView;
    /**
     * Assigned only through setPresenter; every load, delete and lifecycle call below goes through
     * it.
     */
    private MessageRepository2 presenter;

    private RefreshListener refreshListener  = new RefreshListener(){
        @Override
        public void onRefresh() {
            loadFirstPage();
        }

        @Override
        public void onLoadMore() {
            loadNextPage();
        }

    };
    
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            CrashTrail.getInstance().onItemClickEnter(arg1, position, AtMessageActivity.class);
            // List positions count header rows, so the header count is subtracted to get an index
            // into messages; taps on headers or past the end are ignored.
            position -= listView.getHeaderViewsCount();
            if (position < 0 || messages == null || position > messages.size() - 1) {
                return;
            }
            MessageItem model = messages.get(position);
            String type = model.getType();
            openMessage(model, type);
        }
    };
    
    @Override
    public void showMessages(MessageListData<MessageItem> data) {
        onMessagesLoaded2(data);
    }

    @Override
    public void showLoadError() {
        // On a failed load the refresh spinner is stopped; an empty list switches the loading view
        // to its network-error state, while a list that already has rows keeps them and only shows
        // a toast.
        listView.postRefreshComplete();
        if (messages == null || messages.size() == 0) {
            loadingView.showNetworkError();
        } else {
            ToastUtil.showToast(R.string.detail_network_error);
        }

        // With fewer than 18 loaded items only pull-down refresh stays enabled; otherwise a failed
        // load-more marks the footer as having no more data.
        if (messages.size() < 18) {
            listView.setMode(Mode.PULL_FROM_START);
        } else if (loadMode == GetNewsMode.loadmore) {
            listView.postFooterNoMoreState();
        }
    }

    @Override
    public void removeItem(int position) {
        // Out-of-range positions are ignored so a delete for a row that is already gone does not
        // throw; otherwise the row is removed and the list redrawn.
        if (messages == null || position < 0 || position >= messages.size()) {
            return;
        }
        messages.remove(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showDeleteError(int resultCode) {
    }

    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(MessageRepository2 presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // This handler assumes exactly one header row: list position 1 is message 0, so positions
        // 1 through size are accepted and position - 1 is handed to the pop window.
        if (messages == null || position < 1 || position > messages.size()) {
            return false;
        }
        new MessagePopWindow(getContext(), position - 1,new MessagePopWindow.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                // The index returned by the pop window is used both as the position reported to
                // the presenter and to look up the message id, so it must still point at the same
                // row when the user confirms.
                presenter.deleteMessage(position, messages.get(position).getId());
            }
        }).show(5, view);
        return true;
    }

    @Override
	public void onCreate(Bundle arg0) {
    	ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(arg0);
		// If the base class has already started finishing, the trace is closed before returning so
		// each startTraceActivity has a matching endTraceActivity.
		if(this.isFinishing()) {
			 ActivityInfo.endTraceActivity(getClass().getName());
			return;
		}
        // Without a signed-in account the user is sent to the login screen and this activity
        // finishes without inflating views or creating a presenter.
        if (AccountPrefs.isAppUidDefault(this)) {
            Intent i = new Intent(this,NubiaLoginActivity.class);
            startActivity(i);
            finish();
        }else{
            inflater = getLayoutInflater();
            // The new presenter is not stored here; the presenter field is assigned only in
            // setPresenter, so the first page request made inside initViews and the onReset call
            // below both rely on that call having already happened.
            new MessagePresenter(this);
            initViews();
            presenter.onReset();
            // from_notification also changes back navigation in onBackClick and onBackPressed;
            // here it only selects which analytics source is recorded.
            if (getIntent().getBooleanExtra("from_notification", false)) {
                UmengEventTracker.MessageNotificationEvents.clickAtMeAlert();
                EventTracker.MessageEvents.trackBrowseAtMessage(XApplication.getContext(),"notification");
            } else {
                EventTracker.MessageEvents.trackBrowseAtMessage(XApplication.getContext(),"message");
            }
        }
		 ActivityInfo.endTraceActivity(getClass().getName());
	}
    
    private void initViews() {
        setContentView(R.layout.comment_msg_layout);
        showBackView(); 
        setTitleText(getString(R.string.at_me));
        loadingView = (LoadingView) findViewById(R.id.progressView);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();
        listView = (PullToRefreshListView)findViewById(R.id.news_view);
        // Pulling stays disabled until the first result or error arrives, when onMessagesLoaded2
        // or showLoadError picks a mode from the loaded count.
        listView.setMode(Mode.DISABLED);
        listView.setOnRefreshListener(refreshListener);
        listView.setOnItemLongClickListener(this);
        messages = new ArrayList<MessageItem>();
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener );
        loadMode = GetNewsMode.reload;
        loadFirstPage();
    }

    private void loadFirstPage() {
        loadMode = GetNewsMode.reload;
        presenter.loadPage(0);
    }

    private void loadNextPage() {
        loadMode = GetNewsMode.loadmore;
        // Load-more passes the last loaded message's id, parsed as an int, as the page argument,
        // so the id must be numeric; with an empty list no request is made although loadMode has
        // already switched to loadmore.
        if (messages != null && messages.size() > 0) {
            presenter.loadPage(Integer.parseInt(messages.get(messages.size() - 1).getId()));
        }
    }

    private void onMessagesLoaded2(MessageListData<MessageItem> data) {
        // A null result leaves the current rows untouched and only adjusts the pull mode, the same
        // way showLoadError does.
        if (data == null || data.getItems() == null) {
            if (messages.size() < 18) {
                listView.setMode(Mode.PULL_FROM_START);
            } else if (loadMode == GetNewsMode.loadmore) {
                listView.postFooterNoMoreState();
            }
        } else {
            // A reload replaces the list only when the result has items, so an empty first page
            // keeps whatever was shown before; load-more always appends.
            if (loadMode == GetNewsMode.reload && data.size() > 0) {
                messages.clear();
            }
            for (MessageItem item : data.getItems()) {
                messages.add(item);
            }
            // For example, a reload returning 10 items with no next page leaves 10 rows, allows
            // only pull-down refresh and shows the no-more footer; 18 or more items, or a next
            // page flagged, enables both directions.
            if (data.size() < 18 && !data.isHasNextPage()) {
                listView.setMode(Mode.PULL_FROM_START);
                listView.postNoMoreData();
            } else {
                listView.setMode(Mode.BOTH);
            }
        }
        adapter.notifyDataSetChanged();
        listView.postRefreshComplete();
        // With no rows the loading view shows the no-news text without a tap action; otherwise it
        // is hidden.
        if (messages.size() == 0) {
            loadingView.showFailedNotClickable(R.string.no_news);
        } else {
            loadingView.hideLoading();
        }
    }

    private void openMessage(MessageItem message,String type) {
        // Type 1 opens the feed with the at_me action set, type 0 opens it with no action, and
        // type 2 opens the album, always with at_me.
        if (TYPE_FEED_AT_ME.equals(type)) {
            openFeedDetail(message,true);
        } else if (TYPE_FEED.equals(type)) {
            openFeedDetail(message,false);
        } else if (TYPE_ALBUM.equals(type)) {
            openAlbumDetail(message);
        }
    }

    private void openFeedDetail(MessageItem message,boolean atMe) {
        Intent intent = new Intent();
        intent.setClass(this, FeedDetailActivity.class);
        intent.putExtra("feed_id", message.getFeed().getId());
        intent.putExtra("source", "message_list");
        if (atMe) {
            intent.setAction("at_me");
        }
        startActivity(intent);
    }

    private void openAlbumDetail(MessageItem message) {
        Intent intent = new Intent();
        intent.setClass(this, AlbumDetailActivity.class);
        intent.putExtra("neo_album_id", message.getAlbum().getAlbumId());
        intent.setAction("at_me");
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // The presenter is notified after the base teardown; it is null when onCreate redirected
        // to the login screen.
        super.onDestroy();
        if (presenter != null) {
            presenter.onUpdate();
        }
    }
    
    @Override
    public void onClick(View v) {
    	CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
        case R.id.news_photo:
            Intent intent = new Intent();
            intent.putExtra("profile_identity_type", 0);
            // The profile id comes from the tag bindView stores on each avatar under
            // R.id.at_message_newsPhoto.
            intent.putExtra("profile_identity_value", (String) v.getTag(R.id.at_message_newsPhoto));
            intent.setClass(this, ProfileInfoFragmentActivity.class);
            startActivity(intent);
            break;
        }
    }
    
    class MessageAdapter extends BaseAdapter{

        @Override
        public Object getItem(int arg0) {
            return getMessage(arg0);
        }

        @Override
        public int getCount() {
            if(messages != null && messages.size() > 0){
                return messages.size();
            }else{
                return 0;
            }
        }

        public MessageItem getMessage(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Rows are recycled: a new row is inflated and its ViewHolder stored as the tag only
            // when no old view is offered.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.new_news_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.avatar = (ImageView)convertView.findViewById(R.id.news_photo);
                viewHolder.content = (CustomTextView)convertView.findViewById(R.id.news_content);
                viewHolder.time = (TextView)convertView.findViewById(R.id.news_time);
                viewHolder.associatedPhoto = (GridItemView) convertView.findViewById(R.id.associated_photo);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final MessageItem message = messages.get(position);
            // The avatar and thumbnail are cleared before binding so a recycled row does not keep
            // the previous message's images while the new ones load.
            viewHolder.avatar.setImageBitmap(null);
            viewHolder.associatedPhoto.reset();
            bindView(viewHolder, message);
            return convertView;
        }

        private void bindView(ViewHolder viewHolder,final MessageItem message) {
            // The avatar view in new_news_list_item must be a CircleView for this cast to succeed.
            CircleView view = (CircleView) viewHolder.avatar;
            view.setLevel(message.getUser().getLevel());
            view.setTag(R.id.at_message_newsPhoto,message.getUser().getUserId());
            ImageLoader.INSTANCE.displayImage(AtMessageActivity.this, view, message.getUser().getAvatarUrl(), ImageOptions.avatarOptions(),null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	CrashTrail.getInstance().onClickEventEnter(v, AtMessageActivity.class);
                    String corporeity_value = message.getUser().getUserId();
                    Intent intent = new Intent();
                    intent.putExtra("profile_identity_type", 0);
                    intent.putExtra("profile_identity_value", corporeity_value);
                    intent.setClass(AtMessageActivity.this, ProfileInfoFragmentActivity.class);
                    startActivity(intent);
                }
            });
            
            String content = message.getContent();
            viewHolder.content.setReplyContentWithAt(message.getUser().getNickName(), content, "", message.getAtUsers());
            String tStamp = message.getDatetime();
            // a 10-digit timestamp is in seconds, otherwise milliseconds
            if(tStamp.trim().length() == 10){
            	viewHolder.time.setText(DateUtils2.formatPastTime(Long.valueOf(tStamp)*1000,getContext()));
            }else
            	viewHolder.time.setText(DateUtils2.formatPastTime(Long.valueOf(message.getDatetime()),getContext()));
            ImageView imageView = viewHolder.associatedPhoto.getThumbnail();
            String type = message.getType();
            // url stays empty for any type other than the three known ones, and it is still passed
            // to the image loader.
            String url = "";
            if (TYPE_FEED.equals(type) || TYPE_FEED_AT_ME.equals(type)) {
                Feed feed = message.getFeed();
                url = feed.getCoverUrl();
                // Feed type 2 adds the video icon over the thumbnail.
                if (2 == feed.getFeedType()) {
                    viewHolder.associatedPhoto.showVideoIcon();
                }
            } else if (TYPE_ALBUM.equals(type)) {
                url = message.getAlbum().getCoverUrl();
            }
            ImageLoader.INSTANCE.displayImage(AtMessageActivity.this, imageView, url, ImageOptions.configOptions(null), null);
            // Tapping the thumbnail behaves like tapping the row and opens the same detail screen.
            imageView.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                	CrashTrail.getInstance().onClickEventEnter(arg0, AtMessageActivity.class);
                    openMessage(message,type);
                }
            });
        }
        
        private class ViewHolder{
            ImageView avatar;
            CustomTextView content;
            TextView time;
            GridItemView associatedPhoto;
        }
    }
    
	@Override
	protected void onBackClick() {
		// When opened from a notification, going back starts the main tabs screen and finishes
		// this one instead of using the default back behaviour; isAttached makes this depend on
		// the activity still being committable.
		if (isAttached() && getIntent().getBooleanExtra("from_notification", false)) {
            startActivity(new Intent(this, FragmentTabsActivity.class));
            finish();
        } else {
            super.onBackClick();
        }
	}
	
	@Override
	public void onBackPressed() {
		// Same redirect as onBackClick, applied to the system back key.
		if (isAttached() && getIntent().getBooleanExtra("from_notification", false)) {
            startActivity(new Intent(this, FragmentTabsActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
	}
	
	@Override
	public void finish() {
		super.finish();
		// Reported after the base class finishes, so the login redirect and both back redirects
		// are covered as well.
		ActivityInfo.finishActivity(getClass().getName());
	}
	
	@Override      
	public void onPause() {  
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
