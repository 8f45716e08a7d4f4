/*
 * Builds a feed header that holds one RecommendUserCard slot, a row of ten recommended-user item
 * views, and a bar that opens the add-friends screen. It must be built with an Activity, which it
 * keeps in order to launch screens and create child views. The card is created lazily on first
 * request. The item views are created once and then refilled by setUsers, which also hides the row
 * when there is no data. handler accepts the same list and failure message codes as the card's
 * handler and feeds the lists into setUsers.
 */
package cn.dradaria.neoshare.feed.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.RecommendUserItemView;
import cn.dradaria.neoshare.friend.AddFriendsActivity;
import cn.dradaria.neoshare.friend.FriendItem;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.utils.CommonUtils;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;

public class RecommendUsersHeader {

    private static final String TAG = RecommendUsersHeader.class.getSimpleName();
    private Activity activity;
    private View headerView;
    private ViewGroup oneUserRoot;
    private ViewGroup usersRoot;
    private RecommendUserCard userCard;
    private ArrayList<RecommendUserItemView> userCards = new ArrayList<RecommendUserItemView>();

    public RecommendUsersHeader(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
            initViews();
        } else {
            // Any non-Activity context is rejected at construction.
            throw new RuntimeException(TAG + ":Type error! Context is not activity.");
        }
    }

    private void initViews() {
        // Inflated with the application context and no parent, so the header is not attached to
        // any view here.
        headerView = View.inflate(getAppContext(), R.layout.recommend_user_headview, null);
        oneUserRoot = (ViewGroup) headerView.findViewById(R.id.layout_one_u_root);
        usersRoot = (ViewGroup) headerView.findViewById(R.id.layout_users_root);
        LinearLayout hlayout_bar = (LinearLayout) headerView.findViewById(R.id.recommend_bar);
        hlayout_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CrashTrail.getInstance().onClickEventEnter(v, RecommendUsersHeader.class);
                // The add-friends screen opens only when no login is required; otherwise this
                // listener does nothing further.
                boolean loginRequired = AccountPrefs.checkLoginRequired(activity);
                if (!loginRequired) {
                    Intent intent = new Intent(getAppContext(), AddFriendsActivity.class);
                    intent.putExtra("ADD_FRIENDS_TYPE", 1);
                    activity.startActivity(intent);
                }
            }
        });
        itemLayout = (LinearLayout) headerView.findViewById(R.id.layout_item);
    }

    public View getHeaderView() {
        return headerView;
    }

    public RecommendUserCard getOneUserView() {
        // Created on the first call only. The root's existing children are removed so the card is
        // its sole child, and later calls return the same instance.
        if (userCard == null) {
            userCard = new RecommendUserCard(activity);
            oneUserRoot.removeAllViews();
            oneUserRoot.addView(userCard);
        }
        return userCard;
    }

    private LinearLayout itemLayout;

    public void ensureUserCards() {
        // Runs once: while the list is empty, ten item views are built and added in order, and
        // after that the same views are reused.
        if (userCards.size() == 0) {
            itemLayout.removeAllViews();
            for (int i = 0; i < 10; i++) {
                LogUtil2.logCtError(TAG, "initRecommendUsersView i = " + i);
                RecommendUserItemView itemView = new RecommendUserItemView(activity);
                userCards.add(itemView);
                itemLayout.addView(itemView.getView());
            }
        }
    }

    public void hideUsersRoot() {
        if (usersRoot.getVisibility() == View.VISIBLE) {
            usersRoot.setVisibility(View.GONE);
        }
    }

    public void setUsers(ArrayList<FriendItem> users) {
        ensureUserCards();
        // Null or empty input hides the whole row but leaves the item views holding whatever they
        // showed before.
        if (users == null || users.size() <= 0) {
            LogUtil2.logCtError(TAG, "setData data size = 0   hide all");
            usersRoot.setVisibility(View.GONE);
        } else {
            LogUtil2.logCtError(TAG, "setData data size = " + users.size());
            int dataSize = users.size();
            // Users beyond the ten cards are dropped, and cards past the end of the data receive
            // null. For example, three users fill cards 0 to 2 and clear cards 3 to 9.
            for (int j = 0; j < userCards.size(); j++) {
                if (j < dataSize) {
                    userCards.get(j).updateData(users.get(j));
                } else {
                    userCards.get(j).updateData(null);
                }
            }
            usersRoot.setVisibility(View.VISIBLE);
        }
    }

    private Context getAppContext() {

        return activity.getApplicationContext();
    }

    /**
     * Message 1 sends the token-error broadcast, 2 shows the list carried in obj (an empty or
     * non-list obj hides the row), and 3 hides the row; other codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "");
                    break;
                case 2: // 获取随机值成功后的处理
                    if (msg.obj instanceof ArrayList<?>) {
                        ArrayList<FriendItem> datas = (ArrayList<FriendItem>) msg.obj;
                        if (datas.size() > 0) {
                            setUsers(datas);
                        } else {
                            setUsers(null);
                        }
                    } else {
                        setUsers(null);
                    }
                    break;

                case 3:
                    setUsers(null);
                    break;

                default:
                    break;
            }
        }
    };

}
