/*
 * Shows one contest entry: a header with the work's title, description and author above a list of
 * its photos, and opens a swipeable viewer when a photo is tapped. The ContestAlbum arrives in the
 * intent's "data" bundle; refreshListener asks ContestService for the album's photos, callback
 * parses the raw response with ContestPhotoParser and posts the result or an error to handler, and
 * handler ends the refresh, fills the author line and replaces the contents of photos, the same
 * list object PhotoGridAdapter renders. onItemClick passes every photo's thumbnail path, the
 * tapped index and the author name to ContestPhotoViewPagerActivity.
 */
package cn.dradaria.neoshare.photocontest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.feed.FeedCallbackAdapter;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.parser.ContestPhotoParser;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.ImageLoaderProvider;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄影大赛作品预览界面
 * 
 */
public class ContestPhotoDetailActivity extends AbstractActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Shared service instance taken from ContestService.INSTANCE.
     */
    private ContestService service;

    // Header View
    private LinearLayout headerView;

    /**
     * Filled from the first returned photo's realName; keeps its layout text when that name is
     * empty.
     */
    private TextView authorNameView;

    /**
     * Sent as the source tag with every detail request.
     */
    private String sourceTag = "ContestPhotoDetail";
    /**
     * The entry being shown; its albumId drives the request and its title and info fill the
     * header.
     */
    private ContestAlbum album;

    // 滚动、刷新和加载视图容器
    private PullToRefreshListView listView;

    private PhotoGridAdapter adapter;
    /**
     * Backing list shared with adapter by reference; handler clears and refills it in place, so
     * reassigning it would leave the adapter on the old list.
     */
    private List<ContestPhotoItem> photos;

    /**
     * Taken from the first photo of the latest non-empty result and forwarded to the viewer as
     * RealName; null until then.
     */
    private String authorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The caller must put the album under "contestphoto" inside a bundle extra named "data";
        // its title and info are read directly further down.
        Bundle bundle = intent.getBundleExtra("data");
        album = (ContestAlbum) bundle.get("contestphoto");
        showBackView();
        setTitleText(R.string.photography_festival);
        setContentView(R.layout.contestphoto_detail_activity);
        service = ContestService.INSTANCE;

        listView = (PullToRefreshListView) this
                .findViewById(R.id.pull_to_refresh_listview);
        // Pulling stays off until the first response; both handler cases then switch to
        // PULL_FROM_START.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        listView.setOnRefreshListener(refreshListener);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent and added as a list header, so it scrolls with the photos and
        // counts in getHeaderViewsCount.
        headerView = (LinearLayout) inflater.inflate(
                R.layout.contestphoto_detail_list_head, null);

        authorNameView = (TextView) headerView.findViewById(R.id.author_name);

        listView.addHeaderView(headerView);

        photos = new ArrayList<ContestPhotoItem>();
        adapter = new PhotoGridAdapter(this, photos);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        TextView titleTv = (TextView) headerView
                .findViewById(R.id.works_title_tv);
        TextView infoTv = (TextView) headerView.findViewById(R.id.works_info_tv);

        // Each header line is the label string, a space, then the album's value.
        titleTv.setText(this.getResources().getString(R.string.work_title)
                + " " + album.title);
        infoTv.setText(this.getResources().getString(R.string.work_info) + " "
                + album.info);

        // Puts the list into its refreshing state; handler ends it with onRefreshComplete on
        // either outcome.
        listView.setRefreshing();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // List positions include header rows: with one header, tapping the first photo gives 1,
        // which becomes index 0, while tapping the header gives -1 and is ignored.
        position = position - listView.getHeaderViewsCount();
        if (position >= 0) {
            Intent intent = new Intent();
            intent.putExtra("CurrentPageIndex", position);
            ArrayList<String> urlList = new ArrayList<String>();
            // Every loaded photo's thumbnail path is sent in list order, so the viewer can page
            // through all of them starting at the tapped index.
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                urlList.add(photos.get(i).thumbnailUrl);
            }
            // The keys UrlList, CurrentPageIndex and RealName are the ones
            // ContestPhotoViewPagerActivity reads.
            intent.putStringArrayListExtra("UrlList", urlList);
            intent.putExtra("RealName", authorName);
            intent.setClass(ContestPhotoDetailActivity.this,
                    ContestPhotoViewPagerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Turns both outcomes into handler messages: what 1 carries the parsed list, what 2 reports
     * failure, so list and header updates run on the handler's thread.
     */
    private RequestCallback callback = new FeedCallbackAdapter() {

        @Override
        public void onError(ServiceError error, String errorMessage) {
            AppLog.debug("photo_dbg", "--------------->ContestPhotoDetai onError statusCode: "
                            + error.getStateCode());
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.sendToTarget();
        }

        @Override
        public void onResult(String arg0, String arg1) {
            // A new parser per response; it is fed the first callback argument, and getPhotos
            // supplies the list placed in the message.
            ContestPhotoParser parser = new ContestPhotoParser();
            parser.onRawResponse(arg0);
            List<ContestPhotoItem> items = parser.getPhotos();
            handler.obtainMessage(1, items).sendToTarget();
        }

        @Override
        public void onStart(String message) {

        }

    };

    /**
     * Built with the activity on the main thread, so the view updates below run there whichever
     * thread the service callback used.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Both outcomes end the refresh spinner and enable pulling from the top for later
                // reloads.
                listView.onRefreshComplete();
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                // 更新头部
                if (msg.obj != null) {
                    @SuppressWarnings("unchecked")
                    List<ContestPhotoItem> items = (List<ContestPhotoItem>) msg.obj;
                    // A null or empty result leaves the previous photos and header untouched.
                    if (items != null && items.size() > 0) {
                        // 更新Header
                        ContestPhotoItem headItem = items.get(0);
                        // The author for the header and the viewer comes from the first item only.
                        authorName = headItem.realName;
                        if (!TextUtils.isEmpty(authorName)) {
                            authorNameView.setText(getString(
                                    R.string.authorname, authorName));
                        }
                        // Clearing and adding keeps the list object the adapter holds;
                        // notifyDataSetChanged then redraws the rows.
                        photos.clear();
                        photos.addAll(items);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // On error nothing in the list changes; only the refresh state is reset.
            case 2:
                listView.onRefreshComplete();
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                break;
            }
        }
    };

    /**
     * onRefresh() re-fetches the whole album for album.albumId. The result replaces the list instead of
     * adding to it.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            AppLog.debug("photo_dbg", "getContestPhotoDetail userAlbumId: "
                    + album.albumId);
            service.getContestPhotoDetail(album.albumId, sourceTag, callback);
        }

        // Does nothing, so the list holds only what one detail request returns.
        @Override
        public void onLoadMore() {
            // Do nothing
        }
    };

    /**
     * Renders one row per ContestPhotoItem in the shared photos list, each an image fetched from
     * the server with a progress overlay.
     */
    private final class PhotoGridAdapter extends BaseAdapter {

        /**
         * Loader from ImageLoaderProvider, shared by every row.
         */
        protected ImageLoader imageLoader = ImageLoaderProvider
                .getImageLoader();
        private Context context;
        private LayoutInflater inflater;
        private List<ContestPhotoItem> items;

        public PhotoGridAdapter(Context context, List<ContestPhotoItem> items) {
            super();
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            int count = 0;
            if (items != null) {
                count = items.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions or a null list give null rather than throwing.
            Object obj = null;
            if (items != null && position >= 0 && position < items.size()) {
                obj = items.get(position);
            }

            return obj;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            final ViewHolder holder;
            // 初始化view
            if (convertView == null) {
                // The child views are looked up once and kept in a ViewHolder on the row's tag.
                convertView = inflater.inflate(R.layout.contestphoto_detail_item, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.contest_photo_detail);
                holder.progressView = (LoadingView) convertView
                        .findViewById(R.id.picture_item_progressView);
                convertView.setTag(holder);
                // Loading and failure drawables are set once, when the row is first built.
                holder.progressView
                        .setLoadingDrawable(R.drawable.nubia_res_spinner_48_inner_holo);
                holder.progressView.setFailedDrawable(R.drawable.failed);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A reused row is blanked and its progress hidden so the previous photo does not
                // show while the new one loads.
                holder.imageView.setImageBitmap(null);
                holder.progressView.setVisibility(View.GONE);
            }

            // 设置数据
            ContestPhotoItem item = (ContestPhotoItem) getItem(position);
            AppLog.debug("photo_dbg", "------------userAlbumPicThumbnailUrl: "
                    + item.thumbnailUrl);
            // thumbnailUrl is a path appended to ApiConfig.getImageUrl(); the listener moves the
            // row's LoadingView through loading, failed and complete, and a cancelled load leaves
            // it as is.
            imageLoader.displayImage(
                    ApiConfig.getImageUrl() + item.thumbnailUrl,
                    holder.imageView, AppUtils.getDisplayOptions(),
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.progressView.showLoading();
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View arg0, FailReason failReason) {
                            holder.progressView
                                    .showFailed(getString(R.string.load_image_failed));
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                            holder.progressView.showComplete();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View arg0) {

                        }
                    });
            return convertView;
        }

        /**
         * Holds a row's two child views so getView avoids repeated lookups.
         */
        final class ViewHolder {
            public ImageView imageView;
            public LoadingView progressView;
        }

    }

}
