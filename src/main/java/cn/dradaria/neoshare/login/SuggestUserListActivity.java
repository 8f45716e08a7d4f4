/*
 * Lists recommended users to follow with every entry pre-checked; confirm or back opens the user's
 * profile settings, and confirm also sends a follow request for the checked users.
 * loadRecommendUsers issues a request tagged recommend_user. The shared callback turns each
 * response or error into a numbered message, and the handler applies it on the main thread. It
 * refills the users list, which the activity and its adapter share by reference.
 * SuggestUserAdapter keeps a position-keyed checked map that must be rebuilt after each refill.
 * Pull-to-refresh is enabled only after a failed load with an empty list, so the user can retry.
 */
package cn.dradaria.neoshare.login;

import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.BaseGridAdapter;
import cn.dradaria.neoshare.feed.InsertPhotoListener;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.profile.ProfileSettingActivity;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.response.ApiResponse;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtils;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggestUserListActivity extends AbstractActivity {
	private PullToRefreshListView listView;
    private LoadingView emptyView;
	private SuggestUserAdapter adapter;
	private LayoutInflater inflater;

	/**
	 * The same list instance is handed to the adapter, so clearing and refilling it here changes
	 * what the adapter shows after notifyDataSetChanged.
	 */
	private ArrayList<User> users = new ArrayList<User>();

	private File cacheDir;

	private NetworkService requestService;

	/**
	 * Message codes: 3 is a server report of no data, 4 carries the recommendation list or null on
	 * failure, 5 is a successful follow and 6 a failed one.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				listView.onRefreshComplete();
				AnalyticsHelper.handleNoData((Context) SuggestUserListActivity.this,
						"recommend_user");

				break;
			case 4:
                listView.onRefreshComplete();
				// A non-list payload is dropped outright; a null payload falls through to the
				// failure branch below.
				if (msg.obj != null && !(msg.obj instanceof ArrayList)) {
					return;
				}
				@SuppressWarnings("unchecked")
				ArrayList<User> results = (ArrayList<User>) msg.obj;
				// On failure with nothing shown yet, the failed state appears and pull from start
				// is enabled so a pull retries through loadRecommendUsers; if users are already
				// shown, the old list is kept.
				if (results == null || results.size() < 0) { 
                    if (users.size() == 0){ 
                        emptyView.showLoadFailed();
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    return;
                }
                // After a success, refresh is turned off again, and the placeholder is swapped for
                // the list only on the first fill.
                listView.setMode(PullToRefreshBase.Mode.DISABLED);
                if (users.size() == 0){
                    emptyView.showContent();
                }
				users.clear();
				// Keeps every user except the signed-in one and any later entry whose id equals
				// the first result's id, setting follow status "0" on each kept user; for example,
				// results [A, B, A] give [A, B], and [me, A, me] give [A].
				if (results.size() > 0) {
					User temp = results.get(0);
					if (!LoginHelper.getUserId(XApplication.getContext()).equals(
							temp.getUserId())) {
						temp.setFollowStatus("0");
						users.add(temp);
					}
					for (int i = 1; i < results.size(); i++) {
						User current = results.get(i);
						if (!LoginHelper.getUserId(XApplication.getContext())
								.equals(current.getUserId())
								&& !current.getUserId().equals(temp.getUserId())) {
							current.setFollowStatus("0");
							users.add(current);
						}
					}
				}
				// Checked state is keyed by position, so every position of the new list gets a
				// checked entry before the list is redrawn.
				adapter.selectAll();
				adapter.notifyDataSetChanged();
				break;
			case 5:
				ToastUtils.show(R.string.recommand_focus_sucess,
						0);
				break;
			case 6:
				ToastUtils.show(R.string.recommand_focus_error, 0);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Parses each reply in the network callback and hands only the outcome to the handler; the tag
	 * tells the two requests of this screen apart.
	 */
	private RequestCallback callback = new InsertPhotoListener() {

		@Override
		public void onComplete(String responseStr, String tag) {
			Message msg = handler.obtainMessage();
			if (tag.equals("recommend_user")) {
				ApiResponse response = new ApiResponse();
				response.parse(responseStr);
				// A result code of 1 passes the data on; error code "10004" becomes message 3; any
				// other reply is treated as a failed load.
				if (response.getResultCode() == 1) {
					msg.what = 4;
					msg.obj = response.getData();
					handler.sendMessage(msg);
				} else if ("10004".equals(response
						.getErrorCode())) {
                    msg.what = 3;
                    handler.sendMessage(msg);
				} else {
					msg.what = 4;
					msg.obj = null;
					handler.sendMessage(msg);
				}
			} else if (tag.equals("add_focus")) {
				JsonBaseParser response = new ApiResponse();
				response.onRawResponse(responseStr);
				// The follow reply is judged by its error code after raw parsing: exactly 1 shows
				// the success toast, and anything else shows the failure toast.
				if (response.getErrorCode() == 1) {
					msg.what = 5;
				} else {
					msg.what = 6;
				}
				msg.sendToTarget();
			}
		}

		@Override
		public void onError(ServiceError error, String tag) {
			// Transport errors map to the same messages as failed replies: a null list for
			// recommendations, the failure toast for a follow.
			Message msg = handler.obtainMessage();
			if (tag.equals("recommend_user")) {
				msg.what = 4;
				msg.obj = null;
				handler.sendMessage(msg);
			} else if (tag.equals("add_focus")) {
				msg.what = 6;
				handler.sendMessage(msg);
			}

		}

		@Override
		public void onProgress(String progress) {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sugest_user_list);
		setTitleText(R.string.add_followers);
		showConfirmButton();
		requestService = NetworkService.getInstance();
		inflater = LayoutInflater.from(this);

		listView = (PullToRefreshListView) findViewById(R.id.sugest_users_gridview);
        // Refresh starts disabled, and the handler enables it only after a failed load with an
        // empty list.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
		listView.setOnRefreshListener(refreshListener);
		adapter = new SuggestUserAdapter(users, XApplication.getContext());
		listView.setAdapter(adapter);
		emptyView = (LoadingView) findViewById(R.id.empty);
		cacheDir = new File(Environment.getExternalStorageDirectory(), "cache");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		loadRecommendUsers();
	}

	@Override
	protected final void submitSelected() {
		// Profile settings open whether or not a follow request is sent; the request's outcome
		// still arrives through this activity's handler.
		openProfileSettings();
		// Ids arrive comma-joined with a trailing comma, for example "a,b,"; an empty string means
		// nothing is checked, and then no request is made.
		String ids = adapter.getSelectedIds();
		if (!TextUtils.isEmpty(ids)) {
			String userId = LoginHelper.getAccountId(XApplication.getContext());
			requestService.addFocus(userId, ids, "add_focus",
					callback);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not finish this screen; it opens profile settings without following anyone.
		openProfileSettings();
	}

	private final class SuggestUserAdapter extends BaseGridAdapter {

		private List<User> users;
		private Context context;
		private ImageLoader imageLoader;
		private Map<Integer, Boolean> checkedStates;

		private int columnCount = 3;

		SuggestUserAdapter(List<User> users, Context context) {
			super(context, 3);
			imageLoader = ImageLoader.getInstance();
			checkedStates = new HashMap<Integer, Boolean>();
			this.users = users;
			this.context = context;
			// Runs over whatever the list holds at construction, which is empty in onCreate, so
			// the handler must call it again after each refill.
			selectAll();
		}

		@Override
		protected final int getDataCount() {
			return users.size();
		}

		@Override
		protected final View createItemView() {
			ViewHolder holder = new ViewHolder();
			View convertView = LayoutInflater.from(context).inflate(
					R.layout.sugest_user_item, null);
			holder.header = (CircleView) convertView.findViewById(R.id.header);
			holder.check = (ImageView) convertView.findViewById(R.id.check);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.signView = (TextView) convertView.findViewById(R.id.sign);
			convertView.setTag(holder);
			return convertView;
		}

		@Override
		protected final void bindItemView(final int position, View view) {
			if (null == view) {
				return;
			}
			final ViewHolder holder = (ViewHolder) view.getTag();
			if (null == users || position >= users.size()) {
				return;
			}
			final User user = users.get(position);
			// The check belongs to the position rather than the user, so a refill resets it
			// through selectAll.
			if (checkedStates.get(position)) {
				holder.check.setBackgroundResource(R.drawable.icon_checked);
			} else {
				holder.check.setBackgroundResource(R.drawable.icon_check_normal);
			}
			holder.check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the stored state and swaps the icon directly, without a data-set
					// change.
					boolean state = checkedStates.get(position);
					if (checkedStates.get(position)) {
						holder.check
								.setBackgroundResource(R.drawable.icon_check_normal);
					} else {
						holder.check
								.setBackgroundResource(R.drawable.icon_checked);
					}
					checkedStates.put(position, !state);
				}
			});

			holder.nameView.setText(user.getNickName());
			holder.signView.setText(user.getSignature());
			holder.header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Opens the tapped user's profile, identified by type 0 and the user id.
					intent.putExtra("profile_identity_type", 0);
					intent.putExtra("profile_identity_value", user.getUserId());
					intent.setClass(SuggestUserAdapter.this.mContext,
							ProfileInfoFragmentActivity.class);
					startActivity(intent);
				}
			});

			imageLoader.displayImage(user.getAvatarUrl(), holder.header,
					AnalyticsHelper.getAvatarOptions(), null);
		}

		void selectAll() {
			for (int i = 0; i < users.size(); i++) {
				checkedStates.put(i, true);
			}
		}

		String getSelectedIds() {
			StringBuilder sb = new StringBuilder();
			// Walks positions in list order, so ids appear in display order.
			for (int i = 0; i < users.size(); i++) {
				boolean state = checkedStates.get(i);
				if (state) {
					User user = users.get(i);
					sb.append(user.getUserId());
					sb.append(",");
				}
			}
			return sb.toString();
		}

		private final class ViewHolder {
			CircleView header;
			ImageView check;
			TextView nameView;
			TextView signView;
		}

	}

	/**
	 * The loading placeholder appears only when nothing is listed yet, which also replaces the
	 * failure view on a retry.
	 */
	private void loadRecommendUsers() {
        if (users.size() == 0){
            emptyView.showLoading();
        }
		requestService.requestRecommendUsers("recommend_user", callback);
	}
	private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
		@Override
		public void onPullDownToRefresh() {
			loadRecommendUsers();
		}

		@Override
		public void onPullUpToRefresh() {
		}
	};

	private void openProfileSettings() {
		Intent intent = new Intent(SuggestUserListActivity.this,
				ProfileSettingActivity.class);
		intent.putExtra("isMe", true);
		startActivity(intent);
	}
}
