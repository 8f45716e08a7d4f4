/*
 * Shows every album in a pull-to-refresh list and opens AlbumDetailActivity for a tapped one. Each
 * request goes to CircleService with a tag, "refresh_new" or "load_more", that onSuccess reads
 * back as requestId. The callback parses the body and posts a message to the handler, which
 * updates the shared albums list, the list mode and the loading view. The activity owns the albums
 * list and the adapter reads it directly, so every change is followed by notifyDataSetChanged.
 */
package cn.dradaria.neoshare.album;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.AlbumListParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AlbumSetActivity extends AbstractActivity implements AdapterView.OnItemClickListener {

    private List<Album> albums;
    private AlbumAdapter adapter;
    private PullToRefreshListView listView;
    private LoadingView loadingView;
    private int itemHeight = 0;
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public final void onRefresh() {
            loadLatestAlbums();
        }

        @Override
        public final void onLoadMore() {
            // Pulling from the end is allowed only in Mode.BOTH, which the handler sets after
            // appending a page of 10 or more albums, so the list is non-empty here; the last
            // album's id is sent with the "load_more" tag.
            Album album = albums.get(albums.size() - 1);
            CircleService.INSTANCE.requestAlbums(album.getAlbumId(), "load_more", serviceCallback);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so list
     * and view updates posted from the service callback run on that thread. Codes: 1 is a refresh
     * result, 2 a load-more result, 3 a request failure, and 4 a server result code other than 1.
     */
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // a refresh replaces the list, then appends like a page load
                    albums.clear();
                case 2:
                    listView.onRefreshComplete();
                    List<Album> list = (List<Album>) msg.obj;
                    // An empty page stops load-more, and the empty state shows only if nothing is
                    // loaded at all, so an empty load-more keeps the existing list.
                    if ((list == null) || (list.isEmpty())) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (albums.isEmpty()) {
                            loadingView.showEmpty(R.string.no_album);
                        }
                    } else if (list.size() < 10) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.setNoMoreData();
                        loadingView.dismiss();
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        loadingView.dismiss();
                    }
                    if (list != null) {
                        albums.addAll(list);
                    }
                    adapter.notifyDataSetChanged();
                    break;

                case 3:
                    listView.onRefreshComplete();
                    // A failure with nothing loaded replaces the page with the error view; with
                    // albums already shown it only raises a toast, so the list stays usable.
                    if (albums.isEmpty()) {
                        loadingView.showNetworkError();
                    } else {
                        ToastUtil.show(R.string.network_error);
                    }

                    break;

                case 4:
                    listView.onRefreshComplete();
                    String message = XApplication.getXResource().getString(R.string.unknow_error);
                    if (msg.obj != null) {
                        // The server's message is appended directly after the unknown-error text.
                        message += (String) msg.obj;
                    }
                    if (albums.isEmpty()) {
                        loadingView.showNetworkError();
                    }
                    ToastUtil.show(message);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onTitleDoubleClick() {
        super.onTitleDoubleClick();
        listView.setRefreshing();
    }

    private ServiceCallback serviceCallback = new ServiceCallback() {

        @Override
        public final void onError(ServiceError error, String message) {
            // Every error kind and message collapse into code 3.
            handler.obtainMessage(3).sendToTarget();
        }

        @Override
        public final void onSuccess(String body, String requestId) {
            AlbumListParser response = new AlbumListParser();
            response.onRawResponse(body);
            Message msg = handler.obtainMessage();
            int what = 0;
            // A result code of 1 with an unrecognised requestId leaves what at 0, which the
            // handler ignores; any other result code becomes code 4 carrying the server message.
            if (response.getResultCode() == 1) {
                List<Album> list = response.getAlbums();
                if ("refresh_new".equals(requestId)) {
                    what = 1;
                } else if ("load_more".equals(requestId)) {
                    what = 2;
                }
                msg.what = what;
                msg.obj = list;
            } else {
                what = 4;
                msg.what = what;
                msg.obj = response.getMessage();
            }
            msg.sendToTarget();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity);
        albums = new ArrayList<Album>();
        // Row height keeps a 450:1080 ratio to the screen width, computed in integers with the
        // multiply first: a 720-pixel-wide device gives 720*450/1080 = 300.
        itemHeight = XApplication.getDeviceWidth() * 450 / 1080;
        setTitleText(R.string.all_album);
        showBackView();
        listView = (PullToRefreshListView) findViewById(R.id.album_list);
        // Pulling stays disabled until the first result arrives and the handler picks a mode.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        adapter = new AlbumAdapter(albums);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);
        listView.setOnItemClickListener(this);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();
        loadLatestAlbums();
    }

    @Override
    protected void onDestroy() {
        // Dropping queued messages keeps results that were already posted from reaching the views
        // after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadLatestAlbums() {
        CircleService.INSTANCE.requestAlbums(-1, "refresh_new", serviceCallback);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // List positions include header rows, so they are shifted: with one header, position 3
        // maps to albums index 2, and a header tap gives a negative index that is ignored.
        final int index = position - listView.getHeaderViewsCount();
        if ((albums != null) && (index >= 0) && (index <= albums.size() - 1)) {
            Album album = albums.get(index);
            AppLog.d("album", "------->item click: " + album.getAlbumId());
            Intent i = new Intent(this, AlbumDetailActivity.class);
            i.putExtra("neo_album_id", album.getAlbumId());
            i.putExtra("neo_album_from_all_page", true);
            startActivity(i);
        }
    }

    private final class AlbumAdapter extends BaseAdapter {

        private List<Album> items;
        private LayoutInflater inflater;

        public AlbumAdapter(List<Album> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(AlbumSetActivity.this);
        }

        @Override
        public final int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public final Object getItem(int arg0) {
            return (items == null) || (arg0 < 0) || (arg0 > items.size()) ? null : items.get(arg0);
        }

        @Override
        public final long getItemId(int arg0) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Reads the activity's albums list, which is the same list passed in as items.
            Album album = albums.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.album_set_list_item, null);
                holder.cover = (ImageView) convertView.findViewById(R.id.album_cover);
                holder.name = (TextView) convertView.findViewById(R.id.album_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The fixed row height from itemHeight is set on every bind, so recycled rows get it
            // too.
            android.widget.AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            convertView.setLayoutParams(params);

            holder.name.setText(album.getAlbumName());
            ImageLoader loader = ImageLoaderHolder.getImageLoader();
            loader.displayImage(album.getCoverUrl(), holder.cover, CommonUtils.getCoverOptions(), null);
            return convertView;
        }

        final class ViewHolder {
            public ImageView cover;
            public TextView name;
        }
    }
}
