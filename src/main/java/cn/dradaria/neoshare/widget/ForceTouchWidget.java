/*
 * Home-screen widget that shows the cached breathing info entry. onUpdate reads the cache into the
 * breathingInfo field, fills the widget layout with title, digest and date range, and attaches a
 * tap intent; without cached info it shows the app name and a no-update message and sets no tap
 * intent. getPendingIntent reads the same field and is only called once it is non-null.
 */
package cn.dradaria.neoshare.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.message.model.BreathingInfo;
import cn.dradaria.neoshare.utils.BreathingIconUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.NeoLog;

public class ForceTouchWidget extends AppWidgetProvider {

    private static final String TAG = "ForceTouchWidget";
    /**
     * Set in onUpdate and read by getPendingIntent in the same call; null means no cached info.
     */
    BreathingInfo breathingInfo = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        NeoLog.debug(TAG, "onReceive " + intent.getAction());
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        NeoLog.debug(TAG, "onUpdate ");
        RemoteViews remoteViews = null;
        breathingInfo = BreathingIconUtils.getBreathingInfoCache(context);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.initial_widget_layout);
        if (breathingInfo != null) {
            NeoLog.debug(TAG, "breathing info " + breathingInfo.getIconMsg());
            remoteViews.setTextViewText(R.id.activity_title, getTitleForType(breathingInfo.getType()));
            remoteViews.setTextViewText(R.id.activity_content, breathingInfo.getMsgdigest());
            // Text is the activity_time label followed by start and end month-day joined with a
            // dash.
            remoteViews.setTextViewText(R.id.activity_time, XApplication.getContext().getString(R.string.activity_time)
                    + DateUtils2.formatMonthDay(breathingInfo.getStartTime()) + "-" + DateUtils2.formatMonthDay(breathingInfo.getEndTime()));
            remoteViews.setOnClickPendingIntent(R.id.widget_content, getPendingIntent(context, R.id.widget_content));
        } else {
            remoteViews.setTextViewText(R.id.activity_title, context.getString(R.string.app_name));
            remoteViews.setTextViewText(R.id.activity_content, context.getString(R.string.no_new_update));
        }
        // Applies the same layout to every id in the update.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    /**
     * Every type, including 4, yields the activity_recommend string.
     */
    private String getTitleForType(int type) {
        switch (type) {
            case 4:
                return XApplication.getContext().getString(R.string.activity_recommend);

            default:
                return XApplication.getContext().getString(R.string.activity_recommend);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        NeoLog.debug(TAG, "onDeleted ");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

    }

    /**
     * Starts from a broadcast PendingIntent for an empty intent, which is returned for any id
     * other than widget_content. For widget_content it is always replaced by an activity
     * PendingIntent; only type 4 gives the intent a target, ContestActivity, with a source extra
     * and a NeoLabel of type activity.
     */
    private PendingIntent getPendingIntent(Context context, int id) {
        NeoLabel label = null;
        PendingIntent pendingIntent = null;
        Intent intent = new Intent();
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        NeoLog.debug(TAG, "getPendingIntent " + id);
        switch (id) {
            case R.id.widget_content:

                label = new NeoLabel();
                switch (breathingInfo.getType()) {
                    case 4:
                        intent.setClass(context, ContestActivity.class);
                        intent.putExtra("source", "force_touch_widget");
                        label.setType("activity");
                        if (breathingInfo.getObjectId() != null) {
                            // objectId must be a decimal integer string; otherwise parseInt throws
                            // NumberFormatException.
                            label.setId(Integer.parseInt(breathingInfo.getObjectId()));
                        }
                        NeoLog.debug(TAG, "breathing info " + breathingInfo.toString());
                        intent.putExtra("data", label);
                        break;

                    default:
                        break;
                }
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 for an
                // equal intent, so the new extras take effect.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                break;

            default:
                break;
        }
        return pendingIntent;
    }
}
