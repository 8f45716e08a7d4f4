package cn.dradaria.neoshare.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.Expert;

/**
 * The summary page of an expert's homepage ({@link ExpertHomePageActivity}): the expert's
 * introduction, which the homepage sends in its "UPDATE_EXPERT_SUMMARY" broadcast once the expert
 * has loaded (the expert under "expert_summary" in the bundle extra "expert").
 */
public class SummaryFragment extends Fragment {

    private ScrollView scrollView;
    private TextView introductionView;

    private final BroadcastReceiver summaryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("expert");
            if (bundle == null || introductionView == null) {
                return;
            }
            bundle.setClassLoader(Expert.class.getClassLoader());
            Expert expert = bundle.getParcelable("expert_summary");
            if (expert != null) {
                introductionView.setText(expert.getIntroduction());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(summaryReceiver, new IntentFilter("UPDATE_EXPERT_SUMMARY"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = new ScrollView(getActivity());
        introductionView = new TextView(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_12);
        introductionView.setPadding(padding, padding, padding, padding);
        scrollView.addView(introductionView);
        return scrollView;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(summaryReceiver);
        super.onDestroy();
    }

    /** The view whose top the homepage's pull to refresh waits for. */
    public View getScrollableView() {
        return scrollView;
    }
}
