/*
 * Shows the official contest list in a pull-to-refresh list, loaded page by page from
 * CircleService. The request callback parses each response and posts it as a message to a Handler,
 * so list and adapter changes happen on the thread that built the activity. The request tag
 * decides whether a result replaces the list or is appended to it. The adapter reads the shared
 * competitions list directly, so onCreate creates that list before it calls refresh.
 */
package cn.dradaria.neoshare.discovery.label;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.ContestItem;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.NeoLabelListParser;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class OfficialContestListActivity extends AbstractActivity
{
  private LayoutInflater inflater;
  /**
   * Message codes: 1 replaces the list with a fresh first page, 2 appends a page, and 3 reports a
   * failed request. The callback and handler use the literal values.
   */
  private final int messageError = 3;
  private final int messageMore = 2;
  private final int messageNew = 1;
  private List<ContestItem> competitions;
  private Handler handler;
  private PullToRefreshListView.RefreshListener listListener;
  private PullToRefreshListView listView;
  private ContestAdapter mAdapter;
  private LoadingView mLoadingView;
  /**
   * The page number last requested. refresh resets it to 1 and onLoadMore recomputes it from the
   * list size.
   */
  private int page;
  /**
   * Items per request. A response with fewer items is taken as the last page.
   */
  private int pageSize;
  private ServiceCallback requestCallback;

  public OfficialContestListActivity()
  {
    this.pageSize = 12;
    this.page = 1;
    // Builds a Message rather than touching views, leaving every list and view update to the
    // handler.
    this.requestCallback = new ServiceCallback()
    {
      @Override
      public void onError(ServiceError error, String requestTag)
      {
        AppLog.info("OfficalCompetitionsFragment", "photoContestFragment onError statusCode: " + error.getStateCode());
        Message message = OfficialContestListActivity.this.handler.obtainMessage();
        message.what = 3;
        message.sendToTarget();
      }

      @Override
      public void onSuccess(String response, String requestTag)
      {
        Message message = OfficialContestListActivity.this.handler.obtainMessage();
        AppLog.debug("dev_user", "official contest " + response);
        // The parsed result travels in message.obj, and the handler reads it back as a List.
        NeoLabelListParser parser = new NeoLabelListParser("activity");
        parser.setData(response);
        // A tag other than requestNew or loadMore leaves what at 0, which the handler's default
        // branch ignores.
        if ("requestNew".equals(requestTag))
          message.what = 1;
        else if ("loadMore".equals(requestTag))
          message.what = 2;
        message.obj = parser.parse();
        message.sendToTarget();
      }
    };
    // Created without a Looper, so it delivers messages on the thread that constructs the
    // activity, not on the thread that runs the callback.
    this.handler = new Handler()
    {
      @Override
      public void handleMessage(Message message)
      {
        switch (message.what)
        {
        case 1:
          // The list is cleared only when the response arrives, so the old items stay visible
          // while a refresh is in flight.
          OfficialContestListActivity.this.competitions.clear();
          // a fresh first page is then handled like any loaded page
        case 2:
        {
          AppLog.info("OfficalCompetitionsFragment", "REFRESH_SUCCESS");
          List list = (List)message.obj;
          // Stops the pull indicator for both new and load-more results before the contents
          // change.
          OfficialContestListActivity.this.listView.onRefreshComplete();
          // A null or empty page means the server had nothing more to send.
          if ((list != null) && (list.size() != 0))
          {
            // With pageSize 12, a page of 7 items marks the end of the data, while a page of 12
            // enables pulling from both ends so another page can be loaded.
            if (list.size() < OfficialContestListActivity.this.pageSize)
            {
              OfficialContestListActivity.this.listView.setNoMoreData();
              OfficialContestListActivity.this.mLoadingView.hide();
            }
            else
            {
              OfficialContestListActivity.this.listView.setMode(PullToRefreshBase.Mode.BOTH);
              OfficialContestListActivity.this.mLoadingView.hide();
            }
            OfficialContestListActivity.this.competitions.addAll(list);
            OfficialContestListActivity.this.mAdapter.notifyDataSetChanged();
            AppLog.info("OfficalCompetitionsFragment", "mCompetitionList size=" + OfficialContestListActivity.this.competitions.size());
          }
          else
          {
            AppLog.info("OfficalCompetitionsFragment", "no activity");
            OfficialContestListActivity.this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            // The empty message appears only when nothing is listed at all. An empty load-more
            // page keeps the existing items.
            if ((OfficialContestListActivity.this.competitions != null) && (OfficialContestListActivity.this.competitions.size() <= 0))
              OfficialContestListActivity.this.mLoadingView.showEmpty(OfficialContestListActivity.this.getString(R.string.no_activities_on_server));
          }
          break;
        }
        case 3:
          // A failure leaves any loaded items in place and only allows pulling from the start
          // again.
          OfficialContestListActivity.this.listView.onRefreshComplete();
          OfficialContestListActivity.this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
          // The error view appears only when the list is empty. It shows the no-connection text
          // when NetworkUtils reports no network and the generic detail text otherwise.
          if (OfficialContestListActivity.this.competitions.size() == 0)
          {
            if (!NetworkUtils.isNetworkAvailable())
            {
              OfficialContestListActivity.this.mLoadingView.showError(R.string.network_error);
              break;
            }
            OfficialContestListActivity.this.mLoadingView.showError(R.string.detail_network_error);
          }
          break;
        default:
          break;
        }
      }
    };
    this.listListener = new PullToRefreshListView.RefreshListener()
    {
      @Override
      public void onLoadMore()
      {
        // Kept as a double so the division is not truncated before ceil.
        double size = OfficialContestListActivity.this.competitions.size();
        int pageSize = OfficialContestListActivity.this.pageSize;
        // Next page is one past the pages already covered. 24 items give ceil(2) + 1 = 3, and 13
        // items give ceil(1.08) + 1 = 3.
        OfficialContestListActivity.this.page = ((int)Math.ceil(size / pageSize) + 1);
        CircleService circleService = CircleService.INSTANCE;
        XApplication.getContext();
        // Tagged loadMore so the handler appends the result instead of clearing the list.
        circleService.requestContests("activity", OfficialContestListActivity.this.page, OfficialContestListActivity.this.pageSize, "loadMore", OfficialContestListActivity.this.requestCallback);
      }

      @Override
      public void onRefresh()
      {
        OfficialContestListActivity.this.refresh();
      }
    };
  }

  /**
   * Always restarts at page 1 with the requestNew tag, so its result replaces the whole list.
   */
  private void refresh()
  {
    AppLog.info("OfficalCompetitionsFragment", "refresh");
    this.page = 1;
    CircleService circleService = CircleService.INSTANCE;
    XApplication.getContext();
    circleService.requestContests("activity", this.page, this.pageSize, "requestNew", this.requestCallback);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.offical_activity);
    AppLog.info("OfficalCompetitionsFragment", "onCreate");
    this.competitions = new ArrayList<>();
    this.inflater = LayoutInflater.from(this);
    setTitleText(R.string.camera_activity);
    showBackView();
    this.listView = ((PullToRefreshListView)findViewById(R.id.offical_list));
    // Pulling stays disabled until the handler sets a mode after the first success or failure.
    this.listView.setMode(PullToRefreshBase.Mode.DISABLED);
    this.mAdapter = new ContestAdapter();
    this.listView.setAdapter(this.mAdapter);
    this.listView.setOnRefreshListener(this.listListener);
    this.mLoadingView = ((LoadingView)findViewById(R.id.loading_view));
    // 0 is View.VISIBLE. The loading view covers the list until the first result arrives.
    this.mLoadingView.setVisibility(0);
    this.mLoadingView.show();
    refresh();
  }

  @Override
  protected void onDestroy()
  {
    AppLog.info("OfficalCompetitionsFragment", "onDestroy");
    super.onDestroy();
  }

  @Override
  protected void onTitleDoubleClick()
  {
    super.onTitleDoubleClick();
    this.listView.setRefreshing();
  }

  private final class ContestAdapter extends BaseAdapter
  {
    private ContestAdapter()
    {
    }

    @Override
    public int getCount()
    {
      return OfficialContestListActivity.this.competitions == null ? 0 : OfficialContestListActivity.this.competitions.size();
    }

    @Override
    public Object getItem(int position)
    {
      return OfficialContestListActivity.this.competitions == null ? null : (ContestItem)OfficialContestListActivity.this.competitions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Reads the shared list directly. The handler changes it and then calls
      // notifyDataSetChanged, which keeps count and contents in step.
      final ContestItem contestItem = (ContestItem)OfficialContestListActivity.this.competitions.get(position);
      final OfficialContestListActivity.ViewHolder viewHolder;
      // Row views are looked up once per inflated row, and a recycled row gets its holder back
      // from the view tag.
      if (convertView == null)
      {
        viewHolder = new OfficialContestListActivity.ViewHolder();
        // Inflated without a parent, so the row layout's own root layout parameters are not
        // applied.
        convertView = OfficialContestListActivity.this.inflater.inflate(R.layout.official_list_item, null);
        viewHolder.cover = ((ImageView)convertView.findViewById(R.id.competitionCover));
        viewHolder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewHolder.timeText = ((TextView)convertView.findViewById(R.id.contest_time));
        convertView.setTag(viewHolder);
      }
      else
      {
        viewHolder = (OfficialContestListActivity.ViewHolder)convertView.getTag();
      }
      // Cleared because a recycled row still shows the previous item's text until this item's
      // image finishes loading.
      viewHolder.timeText.setText("");
      // A fresh listener on each bind captures this position's item, so a recycled row opens the
      // item it now shows.
      viewHolder.cover.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // External activities open ContestActivity with the name, status and id as extras. Every
          // other type opens its own detail through openDetail.
          if (contestItem.getType().equals("external_activity"))
          {
            Intent intent = new Intent();
            intent.setClass(OfficialContestListActivity.this, ContestActivity.class);
            intent.putExtra("action_name", contestItem.getName());
            intent.putExtra("action_status", contestItem.getStatus());
            intent.putExtra("action_id", contestItem.getId());
            AppLog.info("OfficalCompetitionsFragment", "contest id=" + contestItem.getId());
            OfficialContestListActivity.this.startActivity(intent);
            AppLog.info("OfficalCompetitionsFragment", "item total post=" + contestItem.getTotalPost());
          }
          else
          {
            contestItem.openDetail(OfficialContestListActivity.this);
          }
        }
      });
      // The image loads asynchronously, and the expiry text is filled in only from its completion
      // callback.
      String coverUrl = contestItem.getCoverUrl();
      AppLog.info("OfficalCompetitionsFragment", "cover url=" + coverUrl);
      ImageLoaderHolder.getInstance().displayImage(coverUrl, viewHolder.cover, new DisplayImageOptions.Builder().a(R.color.white).c(R.drawable.default_pic).b(R.drawable.default_pic).a().b().f().bitmapConfig(Bitmap.Config.RGB_565).c().d().e().build(), new ImageLoadingListener()
      {
        // Start, failure and cancel do nothing, so the time text stays blank when the cover does
        // not load.
        @Override
        public void onLoadingStarted(String imageUri, View view)
        {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason reason)
        {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
        {
          // remaining days until the contest ends, highlighted when fewer than ten or exactly ten
          CharSequence expireText;
          // Difference in milliseconds. Zero or a negative value means the end time has passed.
          long remaining = contestItem.getEndTime() - System.currentTimeMillis();
          if (remaining > 0L)
          {
            // Whole days left plus one, so any part of a day counts: 1 ms left gives 1, and 36
            // hours give 1 + 1 = 2.
            long days = 1L + remaining / 86400000L;
            String text = OfficialContestListActivity.this.getString(R.string.contest_expire_time, Long.valueOf(days));
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            expireText = builder;
            // Span widths follow the digit count of days: one character for 1 to 9 and two for 10.
            // -65536 is opaque red as an ARGB int, and 18 is a size in dp.
            if (days < 10L)
            {
              builder.setSpan(new ForegroundColorSpan(-65536), 5, 6, 33);
              builder.setSpan(new AbsoluteSizeSpan(18, true), 5, 6, 33);
            }
            else if (days == 10L)
            {
              builder.setSpan(new ForegroundColorSpan(-65536), 5, 7, 33);
              builder.setSpan(new AbsoluteSizeSpan(18, true), 5, 7, 33);
            }
          }
          else
          {
            expireText = "";
          }
          // An ended contest yields an empty string here and is shown with the has_ended text
          // instead.
          if (!TextUtils.isEmpty(expireText))
            viewHolder.timeText.setText(expireText);
          else
            viewHolder.timeText.setText(OfficialContestListActivity.this.getString(R.string.has_ended));
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {
        }
      });
      return convertView;
    }
  }

  /**
   * Row view cache that getView stores in each row's tag.
   */
  static final class ViewHolder
  {
    ImageView cover;
    TextView timeText;

    private ViewHolder()
    {
    }
  }
}
