/*
 * Lets the user pick a person to @-mention. It first fetches up to 10 recently mentioned users,
 * then pages through a follower list 18 at a time, and switches to a delayed keyword search while
 * text is typed. Network callbacks either post to resultHandler or call the bind methods. These
 * append to the shared users list, which UsersAdapter shows with header rows in front of the
 * recent block and the remaining rows. userMode picks the request that loadUsers sends, and
 * freshMode decides whether a result replaces the list or extends it. Tapping a row returns the
 * user's name, id and the caller's index, either as a local broadcast or as the activity result.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.GetFansListRequest;
import cn.dradaria.neoshare.network.feed.GetPagedDataRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.service.parser.UserListParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class SelectAtPersonActivity extends AbstractActivity {
  /**
   * Selects the loadUsers branch: follow pages the follower request, search schedules a keyword
   * search, and recent fetches recent users. Outside search mode the adapter also inserts header
   * rows.
   */
  private enum UserMode {
    follow, search, recent
  }

  /**
   * reload makes the next result replace the list and loadmore appends it. Text changes and
   * pull-down set reload; pull-up sets loadmore.
   */
  private enum FreshMode {
    reload, loadmore
  }

  private LayoutInflater inflater;
  private LoadingView loadingView;
  private CustomSearchView searchView;
  private PullToRefreshListView listView;
  private UsersAdapter adapter;
  private GetFansListRequest followingRequest;
  /**
   * Shared by reference with the adapter through setUsers. Outside search mode it holds
   * recentAtCount recent users first and follower rows after them, so header positions are derived
   * from the two counters.
   */
  private ArrayList<User> users = new ArrayList<User>();

  /**
   * Trimmed search text. bindItem highlights it, and searchUsers compares against it to drop
   * replies for an older keyword.
   */
  private String searchKeyword = "";
  /**
   * Sent with the token-error broadcast. It is cleared when followers are requested and becomes
   * "search" plus the keyword when a search runs.
   */
  private String searchTag = "";
  private SocialRepository searchRepository;
  /**
   * Taken from the "index" extra and echoed back unchanged with the chosen user; -1 when absent.
   */
  private int atIndex = -1;
  /**
   * Taken from the "from" extra. A value of 1 makes onItemClick reply by local broadcast; any
   * other value uses setResult.
   */
  private int sourceType = -1;
  private UserMode userMode = UserMode.recent;
  private FreshMode freshMode = FreshMode.reload;
  /**
   * Count of follower or search rows appended after the recent block. Together with recentAtCount
   * it decides how many headers getCount adds.
   */
  private int totalCount = 0;
  /**
   * Count of recent users at the front of users. The second header sits at position recentAtCount
   * + 1.
   */
  private int recentAtCount = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ActivityInfo.startTraceActivity(this.getClass().getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select_at_person_layout);
    inflater = getLayoutInflater();
    showBackView();
    setTitleText(R.string.select_at);
    initViews();
    // Starts in recent mode. The extras are read after this call, which is fine because they are
    // only used when a row is clicked.
    loadUsers();
    Intent data = getIntent();
    if (data != null) {
      atIndex = data.getIntExtra("index", -1);
      sourceType = data.getIntExtra("from", -1);
    }
    ActivityInfo.endTraceActivity(this.getClass().getName());
  }

  private void initViews() {
    loadingView = (LoadingView) this.findViewById(R.id.empty);
    loadingView.showLoading();
    searchView = (CustomSearchView) this.findViewById(R.id.search_at_user);
    searchView.setOnSearchListener(new CustomSearchView.OnSearchTextChangedListener() {

      @Override
      public void onSearchTextChanged(String text) {
        listView.setMode(Mode.PULL_FROM_START);
        freshMode = FreshMode.reload;
        searchKeyword = text.trim();
        if ("".equals(searchKeyword)) {
          if (userMode == UserMode.search) {
            // back to the recent users list
            userMode = UserMode.recent;
            adapter.notifyDataSetChanged();
            loadingView.hideLoading();
            loadUsers();
          }
        } else {
          userMode = UserMode.search;
          adapter.notifyDataSetChanged();
          loadUsers();
        }
      }
    });
    listView = (PullToRefreshListView) this.findViewById(R.id.pull_to_refresh_search_at_user);
    listView.setOnRefreshListener(refreshListener);
    // Pulling stays off until a loaded result enables a mode.
    listView.setMode(Mode.DISABLED);
    adapter = new UsersAdapter();
    listView.setAdapter(adapter);
  }

  /**
   * Clears the rows and both counters together, so positions computed from the counters never
   * point past the list.
   */
  private void clearUsers() {
    users.clear();
    totalCount = 0;
    recentAtCount = 0;
  }

  class UsersAdapter extends BaseAdapter {

    public class ViewHolder {
      ImageView avatar;
      TextView nameText;
      TextView headerText;
      ImageView followIcon;
      ImageView followStatusIcon;
      View divider;
      TextView signText;
    }

    /**
     * getViewTypeCount is not overridden, so any recycled row can reach getView for any type.
     * getView therefore checks the recycled view's id before reusing it.
     */
    private final int typeRecentHeader = 0;
    private final int typeItem = 1;
    private final int typeAllHeader = 2;

    /**
     * Once setUsers runs, this is the activity's own list. While null, getCount returns 0.
     */
    private ArrayList<User> users = null;

    public void setUsers(ArrayList<User> users) {
      this.users = users;
    }

    @Override
    public int getCount() {
      // Outside search mode, one header is added per non-empty section. Example: recentAtCount 3
      // and totalCount 5 give 8 users plus 2 headers, so 10 rows. Search mode adds none.
      int addition = 0;
      if (users == null || users.size() == 0) {
        return addition;
      }
      if (userMode != UserMode.search) {
        if (totalCount > 0 && recentAtCount > 0) {
          addition = 2;
        } else if (totalCount > 0 && recentAtCount == 0) {
          addition = 1;
        } else if (totalCount == 0 && recentAtCount > 0) {
          addition = 1;
        }
      }
      LogUtil2.logDebugTag("SelectAtPersonActivity", "getCount =" + users.size());
      LogUtil2.logDebugTag("SelectAtPersonActivity", "addition=" + addition);
      return users.size() + addition;
    }

    @Override
    public Object getItem(int position) {
      // Returns the position, not a User; rows are mapped to data through getOffset instead.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      int type;
      LogUtil2.logDebugTag("SelectAtPersonActivity", "getItemViewType,position=" + position
          + "mRecentAtCount=" + recentAtCount + ";mTotalCount=" + totalCount);
      if (userMode != UserMode.search) {
        if (recentAtCount == 0 && position == 0) {
          type = typeAllHeader;
        } else if (recentAtCount > 0 && position == 0) {
          type = typeRecentHeader;
        } else if (recentAtCount > 0 && position == recentAtCount + 1) {
          type = typeAllHeader;
        } else {
          type = typeItem;
        }
      } else {
        type = typeItem;
      }
      return type;

    }

    private View createHeaderView(ViewHolder holder) {
      // The holder is stored as the view's tag, so a recycled header can be rebound without
      // looking its views up again.
      View convertView = inflater.inflate(R.layout.list_header_title, null);
      holder.headerText = (TextView) convertView.findViewById(R.id.txt_title);
      convertView.setTag(holder);
      return convertView;
    }

    private View createItemView(ViewHolder holder) {
      View convertView = inflater.inflate(R.layout.list_item, null);
      holder.avatar = (ImageView) convertView.findViewById(R.id.img);
      holder.nameText = (TextView) convertView.findViewById(R.id.txt_title);
      holder.signText = (TextView) convertView.findViewById(R.id.txt_title_sign);
      holder.followIcon = (ImageView) convertView.findViewById(R.id.follow);
      holder.followStatusIcon = (ImageView) convertView.findViewById(R.id.follow_status);
      holder.divider = convertView.findViewById(R.id.divider);
      convertView.setTag(holder);
      return convertView;
    }

    private void bindHeader(ViewHolder holder, String text) {
      holder.headerText.setText(text);
      holder.headerText.setClickable(false);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View view = convertView;
      int itemType = getItemViewType(position);
      LogUtil2.logDebugTag("SelectAtPersonActivity", "getView,position=" + position
          + ";itemType=" + itemType);
      switch (itemType) {
      case typeRecentHeader:
        // Reuses the recycled view only if it is a header layout; an item row has no headerText to
        // bind.
        if (convertView != null && convertView.getId() == R.id.list_header_title) {
          view = convertView;
          holder = (ViewHolder) convertView.getTag();
        } else {
          holder = new ViewHolder();
          view = createHeaderView(holder);
        }
        bindHeader(holder, getString(R.string.recent_at_users));
        // Headers carry no click listener, so they never reach onItemClick.
        view.setOnClickListener(null);
        break;
      case typeItem:
        if (convertView != null && convertView.getId() == R.id.list_item) {
          view = convertView;
          holder = (ViewHolder) convertView.getTag();
        } else {
          holder = new ViewHolder();
          view = createItemView(holder);
        }
        bindItem(position, holder);
        // A new listener per bind captures this row's position; onItemClick converts it to a data
        // index.
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, SelectAtPersonActivity.class);
            onItemClick(position);
          }

        });
        break;
      case typeAllHeader:
        LogUtil2.logErrorTag("SelectAtPersonActivity", "getView TYPE_PHOTO_ITEM convertView:" + convertView );
        if (convertView != null && convertView.getId() == R.id.list_header_title) {
          view = convertView;
          holder = (ViewHolder) convertView.getTag();
        } else {
          holder = new ViewHolder();
          view = createHeaderView(holder);
        }
        bindHeader(holder, getString(R.string.all_users));
        view.setOnClickListener(null);
        break;
      default:
        break;
      }
      return view;
    }

    public void bindItem(int position, ViewHolder holder) {
      // Subtracts the header rows in front of this row. Example: recentAtCount 3 and position 5
      // give offset 2 and index 3, the first follower.
      int dataIndex = position - getOffset(position);
      if (users == null || users.size() == 0) {
        // no data available
        return;
      }
      User user = users.get(dataIndex);
      LogUtil2.logDebugTag("SelectAtPersonActivity", "mRecentAtCount=" + recentAtCount
          + ";dataPosition=" + dataIndex);
      LogUtil2.logDebugTag("SelectAtPersonActivity", "user nickname=" + user.getDisplayName());
      // Hides the divider under the last recent user so it meets the "all" header directly.
      // Example: recentAtCount 3 and dataIndex 2.
      if ((dataIndex + 1 == recentAtCount) && recentAtCount > 0) {
        // it is the last item in recent at
        holder.divider.setVisibility(View.GONE);
      } else {
        holder.divider.setVisibility(View.VISIBLE);
      }
      holder.followIcon.setVisibility(View.GONE);
      holder.followStatusIcon.setVisibility(View.GONE);
      ((CircleView) holder.avatar).setLevel(user.getLevel());
      ImageLoader.INSTANCE.displayImage(SelectAtPersonActivity.this, holder.avatar, user.getAvatarUrl(),
          ImageOptions.avatarOptions(), null);
      SpannableString ss = new SpannableString(user.getDisplayName());
      // Matching ignores case because both strings are lowercased. The red span starts at the
      // match and covers the keyword's length.
      int start = user.getDisplayName().toLowerCase().indexOf(searchKeyword.toLowerCase());
      if (start > -1) {

        ss.setSpan(new ForegroundColorSpan(Color.RED), start, start + searchKeyword.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.nameText.setText(ss);
      } else {
        holder.nameText.setText(user.getDisplayName());
      }
      holder.signText.setText(user.getSign());
    }
  }

  private void loadUsers() {
    // Cancels any follower request still pending so only the newest page request runs. The page
    // index comes from the follower rows held, excluding the recent block, at 18 per page.
    if (UserMode.follow == userMode) {
      searchTag = "";
      if (followingRequest != null) {
        followingRequest.cancel();
      }
      followingRequest = new GetFansListRequest(AccountPrefs.getAppTokenId(this),
          AccountPrefs.getAppUid(this),
          CommonUtils.calcPageCount(users.size() - recentAtCount, 18), 18, new ResultCallback() {

            @Override
            public void onSuccess(Object object) {

              // Success binds directly instead of going through resultHandler.
              onFollowersLoaded((List) object);
            }

            @Override
            public void onFail(NetworkException e) {
              // Failure goes through resultHandler case 3.
              Message handlerMsg = resultHandler.obtainMessage();
              handlerMsg.what = 3;
              resultHandler.sendMessage(handlerMsg);
            }
            public void onFollowersLoaded(List<User> object) {
              bindFollowers(object);
            }
          });
      followingRequest.execute();
    } else if (UserMode.search == userMode) {
      // Removes any pending search and posts a new one 500 ms later. Fast typing therefore sends a
      // single search, for the text present when the delay ends.
      searchHandler.removeMessages(1);
      searchHandler.sendMessageDelayed(searchHandler.obtainMessage(1), 500);
    } else if (UserMode.recent == userMode) {
      // Always asks for page 1 with 10 entries. resultHandler case 4 then switches to follow mode
      // and loads followers.
      GetPagedDataRequest getRecentAtFriendRequest = new GetPagedDataRequest(
          AccountPrefs.getAppTokenId(this), 1, 10, new ResultCallback() {

            @Override
            public void onSuccess(Object object) {
              onRecentLoaded((UserListParser) object);
            }

            public void onRecentLoaded(UserListParser parser) {
              Message handlerMsg = resultHandler.obtainMessage();
              // Error code 1 attaches the users; message "10004" reports a token error. Any other
              // reply still becomes case 4 without users, so the follower load still happens.
              if (1 == parser.getErrorCode()) {
                handlerMsg.what = 4;
                handlerMsg.obj = parser.getUsers();
              } else if ("10004".equals(parser.getMessage())) {
                handlerMsg.what = 1;
              } else {
                handlerMsg.what = 4;
              }
              handlerMsg.sendToTarget();
            }

            @Override
            public void onFail(NetworkException e) {
              Message handlerMsg = resultHandler.obtainMessage();
              handlerMsg.what = 3;
              resultHandler.sendMessage(handlerMsg);
            }
          });
      getRecentAtFriendRequest.execute();
    }
  }

  /**
   * Stops the refresh indicator before anything else, whatever the result. Non-empty pages are
   * appended and counted in totalCount. An empty first page shows the no-follows text.
   */
  private void bindFollowers(List<User> result) {
    NeoLog.info("SelectAtPersonActivity", "bindSelectAtFollowers");
    listView.postRefreshComplete();
    if (result != null) {
      NeoLog.info("SelectAtPersonActivity", "bindSelectAtFollowers:" + result.size());
      loadingView.hideLoading();
      if (result.size() > 0) {
        users.addAll(result);
        totalCount = totalCount + result.size();
        adapter.setUsers(users);
        adapter.notifyDataSetChanged();
      } else if (users.size() == 0) {
        loadingView.showFailedTextRes(R.string.no_follows);
      }
      if (users.size() == 0) {
        listView.postResetMode();
      } else if (result.size() < 18) {
        listView.postNoMoreData();
        userMode = UserMode.recent;
      } else {
        listView.setMode(Mode.BOTH);
      }
    } else {
      // For a null result, fewer than 18 rows means no full page was ever loaded, so only
      // pull-down stays on. Otherwise a failed load-more shows the no-more footer.
      if (users.size() < 18) {
        listView.setMode(Mode.PULL_FROM_START);
      } else if (freshMode == FreshMode.loadmore) {
        listView.postFooterNoMoreState();
      }
    }
  }

  /**
   * Pull-down restarts from the recent list, which then chains into followers. Pull-up loads the
   * next page in the current userMode.
   */
  private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

    @Override
    public void onRefresh() {
      LogUtil2.logDebugTag("SelectAtPersonActivity", "onRefresh");
      freshMode = FreshMode.reload;
      userMode = UserMode.recent;
      loadUsers();
    }

    @Override
    public void onLoadMore() {
      LogUtil2.logDebugTag("SelectAtPersonActivity", "onLoadMore");
      freshMode = FreshMode.loadmore;
      loadUsers();
    }
  };

  Handler searchHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // Runs once the 500 ms delay ends. A reload clears the list and shows the loading view
      // before the request is sent.
      if (freshMode == FreshMode.reload) {
        clearUsers();
        adapter.setUsers(users);
        adapter.notifyDataSetChanged();
        loadingView.showLoading();
      }
      searchTag = "search" + searchKeyword;
      // This copy of the keyword travels with the request and is compared with the current text
      // when the reply arrives.
      searchUsers(new String(searchKeyword));
    }
  };

  private void searchUsers(final String keyword) {
    if (searchRepository == null) {
      searchRepository = new SocialRepository();
    }
    searchRepository.fetchUsers(AccountPrefs.getAppTokenId(XApplication.getContext()), keyword,
        CommonUtils.calcPageCount(users.size(), 18), 18, new DataCallback() {

          @Override
          public void onSuccess(Object object) {
            onUsersLoaded((List) object);
          }

          @Override
          public void onFailure(Exception e) {
            onSearchFailed();
          }
          public void onUsersLoaded(List<User> users) {
            // Ignores replies for a keyword that is no longer the current text, so a slow reply
            // cannot replace newer results.
            if (searchKeyword.equals(keyword))
              bindSearchResults(users);
          }
        });
  }

  private void onSearchFailed() {
    // Same pull-mode rule as resultHandler's failure case. The toast and the network-error view
    // appear even when rows are already shown.
    if (users.size() < 18) {
      listView.setMode(Mode.PULL_FROM_START);
    } else if (freshMode == FreshMode.loadmore) {
      listView.postFooterNoMoreState();
    }
    ToastUtil.showToast(R.string.detail_network_error);
    loadingView.showNetworkError();
  }

  private void bindSearchResults(List<User> users) {
    // On reload the new page replaces every row, so the list is emptied before it is added.
    if (freshMode == FreshMode.reload) {
      clearUsers();
      adapter.setUsers(this.users);
      adapter.notifyDataSetChanged();
    }
    if (users != null) {
      LogUtil2.logDebugTag("SelectAtPersonActivity", "search user=" + users.size());
      // Fewer than 18 results means there is no further page to pull up for.
      if (users.size() < 18) {
        listView.postNoMoreData();
      } else {
        listView.setMode(Mode.BOTH);
      }
      if (users.size() > 0) {
        loadingView.hideLoading();
        this.users.addAll(users);
        adapter.setUsers(this.users);
        adapter.notifyDataSetChanged();
        totalCount += users.size();
      } else {
        // On reload an empty page means the search found nothing. On load-more only the extra page
        // was empty, so just a toast is shown.
        if (freshMode == FreshMode.reload) {
          loadingView.showFailedTextRes(R.string.search_no_data);
        } else {
          ToastUtil.showToast(R.string.no_more_data);
        }
      }
    } else {
      if (freshMode == FreshMode.loadmore) {
        listView.postNoMoreData();
      } else {
        loadingView.showFailedTextRes(R.string.search_no_data);
      }
      if (this.users.size() < 18) {
        listView.setMode(Mode.PULL_FROM_START);
      }
    }
    adapter.setUsers(this.users);
    adapter.notifyDataSetChanged();
  }

  /**
   * Receives results from the network callbacks on the main thread. what = 1 means a token error
   * (code "10004"), 3 means a network failure, and 4 means the recent @ list was loaded or refused.
   */
  Handler resultHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // Every outcome ends the refresh indicator first.
      listView.postRefreshComplete();
      switch (msg.what) {
      case 1:
        // Fewer than 18 rows means no full page was loaded, so pull-up is turned off. With more
        // rows, a failed load-more shows the no-more footer.
        if (users.size() < 18) {
          listView.setMode(Mode.PULL_FROM_START);
        } else if (freshMode == FreshMode.loadmore) {
          listView.postFooterNoMoreState();
        }
        // The broadcast carries searchTag as it was last set.
        CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), searchTag);
        break;
      case 3:
        if (users.size() < 18) {
          listView.setMode(Mode.PULL_FROM_START);
        } else if (freshMode == FreshMode.loadmore) {
          listView.postFooterNoMoreState();
        }
        ToastUtil.showToast(R.string.detail_network_error);
        if (users.size() == 0) {
          loadingView.showNetworkError();
        } else {
          loadingView.hideLoading();
        }
        break;
      case 4:
        // The recent reply replaces every row, follower rows included. Because both counters are
        // now zero, follower paging restarts from the first page. This also runs when no users
        // were attached.
        clearUsers();
        adapter.setUsers(SelectAtPersonActivity.this.users);
        adapter.notifyDataSetChanged();
        if (msg.obj != null) {
          List<User> users = (List<User>) msg.obj;
          LogUtil2.logDebugTag("SelectAtPersonActivity", "get recent at follow:" + users.size());
          if (users != null && users.size() > 0) {
            SelectAtPersonActivity.this.users.addAll(users);
            recentAtCount += users.size();
            adapter.setUsers(SelectAtPersonActivity.this.users);
            adapter.notifyDataSetChanged();
          }
        }
        listView.setMode(Mode.PULL_FROM_START);
        userMode = UserMode.follow;
        loadUsers();
        break;
      default:
        break;
      }
    }
  };

  /**
   * Counts the header rows in front of a position. Search mode gives 0. With recentAtCount 3,
   * positions 1 to 3 give 1 and positions 5 onward give 2, while header position 4 gives 0. With
   * no recent users the offset is 1.
   */
  public int getOffset(int position) {
    int offset = 0;
    if (userMode != UserMode.search) {
      if (position < recentAtCount + 1 && recentAtCount > 0) {
        offset = 1;
      } else if (position > recentAtCount + 1 && recentAtCount > 0) {
        offset = 2;
      } else if (recentAtCount == 0) {
        offset = 1;
      } else {
        offset = 0;
      }
      LogUtil2.logDebugTag("SelectAtPersonActivity", "getOffset =" + offset);
    }
    return offset;
  }

  public void onItemClick(int position) {
    LogUtil2.logDebugTag("SelectAtPersonActivity", "onItemClick,listview position=" + position);
    // Header rows can map outside the list (position 0 maps to -1), so the bounds check skips
    // them.
    int dataPosition = position - getOffset(position);
    LogUtil2.logDebugTag("SelectAtPersonActivity", "onItemClick,index=" + position);
    if (dataPosition < users.size() && dataPosition >= 0) {
      User item = users.get(dataPosition);
      if (sourceType == 1) {
        // LocalBroadcastManager delivers only inside this app, to receivers registered for
        // "POP_AT_USER".
        Intent intent = new Intent("POP_AT_USER");
        intent.putExtra("nickName", item.getDisplayName());
        intent.putExtra("userId", item.getUserId());
        intent.putExtra("index", atIndex);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        finish();
      } else {
        Intent intent = new Intent();
        intent.putExtra("nickName", item.getDisplayName());
        intent.putExtra("userId", item.getUserId());
        intent.putExtra("index", atIndex);
        setResult(RESULT_OK, intent);
        finish();
      }
    }
  }

  /**
   * finish and the lifecycle methods below only wrap the framework calls with ActivityInfo
   * tracing; onItemClick depends on finish to close the picker.
   */
  @Override
  public void finish() {
    super.finish();
    ActivityInfo.finishActivity(this.getClass().getName());
  }

  @Override
  public void onPause() {
    ActivityInfo.pauseActivity(this.getClass().getName());
    super.onPause();
  }

  @Override
  public void onResume() {
    ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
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
