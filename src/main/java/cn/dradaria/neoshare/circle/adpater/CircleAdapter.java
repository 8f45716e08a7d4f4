/*
 * Backs a list of circles: each row shows a circle's cover, name, user and topic counts, and a
 * join control whose look follows the current user's state in that circle. A tap on the join
 * control marks the item's user as operating and redraws, so the row shows a spinner, and then
 * calls CircleItem.join. The join callback posts a Message whose what field picks success,
 * error-code or ban-dialog handling and whose arg1 carries the row position. The handler clears
 * the operating flag and redraws, so the row leaves the spinner state. The adapter keeps the
 * caller's list reference as given.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ShapeImageView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class CircleAdapter extends BaseAdapter {

    /**
     * The caller's list, used in place; positions in posted messages index into it, so the item
     * updated is whichever one sits at that index when the message arrives.
     */
    private List<CircleItem> circleItems;
    /**
     * Used to start the detail screen and, when it is an Activity, passed to the login check.
     */
    private Context context;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the adapter and all cases run there. what 1 is a join that succeeded, 2 a failure
     * with the error code in obj, 3 a ban whose ready-made message text is in obj; arg1 is the row
     * position in each.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int position = msg.arg1;
                    CircleItem item = circleItems.get(position);
                    // Success toast naming the circle, then the operating flag is cleared so the
                    // next redraw drops the spinner.
                    ToastUtil.showToast(XApplication.getContext().getString(R.string.join_circle_toast, item.getCircleName()));
                    item.getUser().setOperating(false);
                    notifyDataSetChanged();
                    break;
                case 2:
                    String result = (String) msg.obj;
                    int position2 = msg.arg1;
                    // "1001": the session is no longer valid
                    if ("1001".equals(result)) {
                        CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "addCurrentUserToCircle");
                    } else {
                        // Any other code is shown in a toast with the code filled into the message
                        // text.
                        ToastUtil.showToast(XApplication.getXResource().getString(R.string.join_circle_fail_with_errorcode, result));
                    }
                    circleItems.get(position2).getUser().setOperating(false);
                    notifyDataSetChanged();
                    break;

                case 3:
                    String result3 = (String) msg.obj;
                    int position3 = msg.arg1;
                    // The dialog shows the ban text built in the join callback; its button only
                    // records the click.
                    DialogUtils.newSingleButtonDialog(ActivityStack.getInstance().getCurrentActivity(), result3, XApplication.getXResource().getString(R.string.i_know), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, CircleAdapter.class);
                        }

                    });
                    circleItems.get(position3).getUser().setOperating(false);
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    public CircleAdapter(Context context, List<CircleItem> circleItems) {
        this.circleItems = circleItems;
        this.context = context;
    }

    @Override
    public Object getItem(int position) {
        return getCircleItem(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows.
        return circleItems == null ? 0 : circleItems.size();
    }

    /**
     * Returns null for a null list or an index outside 0..count-1 instead of throwing; getItem
     * goes through this, so a bad position yields null there.
     */
    public CircleItem getCircleItem(int position) {
        if (circleItems == null || position < 0 || position >= getCount()) {
            return null;
        }
        return circleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids move when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vholder = null;
        // Rows are recycled: a new row is inflated and its child views cached in a ViewHolder kept
        // as the tag, while a reused row gets its holder back from the tag. Binding therefore has
        // to overwrite every piece of state the previous item may have left.
        if (convertView == null) {
            convertView = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.recommend_circle_list_item, parent, false);
            vholder = new ViewHolder();
            vholder.cover = (ShapeImageView)convertView.findViewById(R.id.circle_cover);
            vholder.name = (TextView)convertView.findViewById(R.id.circle_name);
            vholder.desc = (TextView)convertView.findViewById(R.id.circle_desc);
            vholder.joinButton = (TextView)convertView.findViewById(R.id.participate_btn);
            vholder.loadingIcon = (ImageView)convertView.findViewById(R.id.loading);
            vholder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder)convertView.getTag();
        }

        // The last row's divider spans the full width with left margin 0; every other row's
        // divider is inset by dimen_36. Both branches set the margin because a recycled row may
        // carry the other value.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)vholder.divider.getLayoutParams();
        if (position == getCount() - 1) {
            layoutParams.leftMargin = 0;
        } else {
            layoutParams.leftMargin = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36);
        }
        vholder.divider.setLayoutParams(layoutParams);

        bindItem(vholder, position);

        // Captured at bind time so the click opens the circle this row shows; the detail screen
        // receives it under the "circle_id" extra.
        final String circleId = circleItems.get(position).getCircleId();
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, CircleAdapter.class);
                Intent intent = new Intent(context, CircleDetailActivity.class);
                intent.putExtra("circle_id", circleId);
                context.startActivity(intent);
                UmengEventTracker.CircleListEvents.click();
            }
        });
        return convertView;
    }

    private void bindItem(ViewHolder vholder, int position) {
        CircleItem circleItem = circleItems.get(position);

        // The cover URL comes from the wrapped Circle, so circle must be non-null here. The counts
        // are passed to the format string as decimal strings, e.g. 12 users and 3 topics become
        // "12" and "3".
        ImageLoader.INSTANCE.displayImage(context, vholder.cover, circleItem.getCircle().getCover(), ImageOptions
                .configOptions(null),null);
        vholder.name.setText(circleItem.getCircleName());
        vholder.desc.setText(XApplication.getXResource().getString(R.string.circle_users_and_topics_num_desc, circleItem.getTotalUserCount() + "", circleItem
                .getTotalTopicCount() + ""));
        updateJoinState(circleItem, vholder, position);
    }

    /**
     * Picks one of three looks in priority order: member wins over operating, and operating over
     * the plain join button. Each branch resets the listener and the spinner because the holder
     * may come from a row that was in another state.
     */
    private void updateJoinState(final CircleItem circleItem, ViewHolder vholder, final int position) {
        if (circleItem.getUser().isMember()) {
            LogUtil2.logErrorTag("dev", "---------->is Member:" + circleItem.getCircleName());
            vholder.joinButton.setText(R.string.joined);
            vholder.joinButton.setBackgroundResource(R.drawable.btn_border_finish);
            vholder.joinButton.setVisibility(View.VISIBLE);
            vholder.joinButton.setTextColor(XApplication.getXResource().getColor(R.color.b0b0b0));
            vholder.joinButton.setOnClickListener(null);
            // Stops a spinner left running if this recycled row last showed an operating item.
            vholder.loadingIcon.clearAnimation();
            vholder.loadingIcon.setVisibility(View.GONE);

        } else if (circleItem.getUser().isOperating()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout while the spinner
            // shows.
            vholder.joinButton.setVisibility(View.INVISIBLE);
            vholder.joinButton.setOnClickListener(null);
            vholder.loadingIcon.setVisibility(View.VISIBLE);
            vholder.loadingIcon.startAnimation(AnimationUtils.loadAnimation(XApplication.getContext(), R.anim.comment_sending));
        } else {
            vholder.joinButton.setText(R.string.participatein);
            vholder.joinButton.setBackgroundResource(R.drawable.btn_border_operate);
            vholder.joinButton.setTextColor(XApplication.getXResource().getColor(R.color.c362828));
            vholder.joinButton.setVisibility(View.VISIBLE);
            vholder.joinButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, CircleAdapter.class);
                    // When the check returns true the tap ends here and nothing is sent; the
                    // context is passed only if it is an Activity, otherwise null.
                    if (AccountPrefs.checkLoginAndNotify((context instanceof Activity) ? (Activity)context : null)) {
                        return;
                    }
                    // Set before the request so the redraw at once replaces the button with the
                    // spinner, leaving no button for a second tap.
                    circleItem.getUser().setOperating(true);
                    notifyDataSetChanged();

                    circleItem.join(new CircleItem.Callback() {
                        @Override
                        public void onResult(String code, Object... args) {
                            // The result reaches the views only through the handler. A "900006"
                            // code with a Long in args[0] becomes case 3 with a formatted ban
                            // message; any other non-empty code becomes case 2; an empty or null
                            // code becomes case 1.
                            Message message = handler.obtainMessage();
                            if (!TextUtils.isEmpty(code)) {
                                // "900006": the user is banned for a time given in args[0]
                                if ("900006".equals(code) && args.length > 0 && args[0] instanceof Long) {
                                    long delay = (Long)args[0];
                                    String forbiddenMsg = CommonUtils.formatForbiddenTime(delay);
                                    message.obj = XApplication.getXResource().getString(R.string.join_circle_forbidden, forbiddenMsg);
                                    message.what = 3;
                                } else {
                                    message.obj = code;
                                    message.what = 2;
                                }
                            } else {
                                message.what = 1;
                            }
                            // position is the one captured when this row was bound, not looked up
                            // again at callback time.
                            message.arg1 = position;
                            message.sendToTarget();
                        }
                    });

                    // Counted as soon as the tap starts a join, whatever its outcome.
                    UmengEventTracker.CircleListEvents.joinCircle();
                }
            });

            vholder.loadingIcon.clearAnimation();
            vholder.loadingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Per-row cache of child views, stored in the row's tag.
     */
    class ViewHolder {
        public ImageView cover;
        public TextView name;
        public TextView desc;
        public TextView joinButton;
        public ImageView loadingIcon;
        public View divider;
    }
}
