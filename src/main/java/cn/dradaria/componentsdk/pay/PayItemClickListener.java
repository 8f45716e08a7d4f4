/*
 * Handles a tap on a pay channel row by logging it, then storing the tapped position on the
 * activity and in its channel adapter.
 */
package cn.dradaria.componentsdk.pay;

import android.view.View;
import android.widget.AdapterView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
class PayItemClickListener implements AdapterView.OnItemClickListener {
    final PayActivity activity;

    PayItemClickListener(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Logs the click to CrashTrail before the selection changes.
        CrashTrail.getInstance().onItemClickEnter(view, position, PayItemClickListener.class);
        activity.selectedPosition = position;
        activity.channelAdapter.setSelectedPosition(position);
        // Redraws the list so rows reflect the newly selected position.
        activity.channelAdapter.notifyDataSetChanged();
    }
}
