/*
 * Shows a two-column grid of suggested labels, lets the user keep or drop each one, and subscribes
 * to the kept ones when Next is pressed. onCreate builds the list view with its header, then
 * loadLabels fetches label groups, flattens them into labels, moves any label with id 8 to the
 * front and preselects every label by copying its id into selectedIds. Tapping a label's cover
 * toggles its checkbox and its slot in selectedIds; unchecking label 8 first asks for confirmation
 * in a dialog. onNextClick joins the kept ids, sends them with TagRequest, and opens
 * FragmentTabsActivity without waiting for the reply.
 */
package cn.dradaria.neoshare.login;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.feed.adapter.PagedGridAdapter;
import cn.dradaria.neoshare.network.request2.TagRequest;
import cn.dradaria.neoshare.network.request2.TokenMapRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Instrumented
public class SuggestLabelsActivity extends AbstractActivity {
    private ListView labelsListView;
    /**
     * Filled only by loadLabels; the adapter reads it directly for its size and items.
     */
    private List<NeoLabel> labels;
    private LabelAdapter labelsAdapter;
    /**
     * Starts with 100 slots and grows to fit the loaded labels. Index i matches labels.get(i), and
     * -1 marks a label that was unselected.
     */
    private int[] selectedIds = new int[100];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.suggest_label_layout);
        initData();
        initViews();
        loadLabels();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initData() {
        labels = new ArrayList<NeoLabel>();
    }

    private void initViews() {
        showBackView();
        showNext2View();
        setTitleText(R.string.select_label);
        labelsListView = (ListView) findViewById(R.id.suggest_label_gridview);
        // The adapter gets a column count of 2. The header is added before setAdapter, which older
        // platform versions require for addHeaderView.
        labelsAdapter = new LabelAdapter(this, 2);
        View header = LayoutInflater.from(this)
                .inflate(R.layout.suggest_label_header, null);
        labelsListView.addHeaderView(header);
        labelsListView.setAdapter(labelsAdapter);
    }

    @Override
    protected void onNextClick() {
        super.onNextClick();
        StringBuilder ids = new StringBuilder();

        // When nothing was loaded, for example after a failed request, there is nothing to
        // subscribe to, so the user goes straight on.
        if (labels == null || labels.size() == 0) {
            goToMain();
        } else {
            // Only the first labels.size() slots are read, because the array can be longer than
            // the list. Example: slots 8, 3, -1, 5 give "8,3,5,", and the trailing comma is
            // removed below.
            for (int i = 0; i < labels.size(); i++) {
                if (selectedIds[i] != -1) {
                    ids.append(selectedIds[i]).append(",");
                }
            }

            // If every label was unselected, no subscribe request is sent, but the user still
            // moves on.
            if (ids.length() != 0) {
                ids.deleteCharAt(ids.length() - 1);
                LogUtil2.logErrorTag("llxie", "ids = " + ids);
                subscribeLabels(ids.toString());
            }
            // Runs right after subscribeLabels starts its request, so navigation doesn't depend on
            // the result. This activity is not finished here.
            goToMain();
        }

    }

    private void loadLabels() {
        ApiRequest<Map<String, Object>> request = new TokenMapRequest(
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleLabelsResponse((Map) result);
                    }

                    @Override
                    public void onFail(NetworkException e) {
                    }

                    public void handleLabelsResponse(
                            Map<String, Object> returnMap) {
                        // The code is compared as a string: "1" is success, "1001" signs the user
                        // out and opens login, and any other code shows the network error toast. A
                        // failed request goes to onFail, which does nothing and leaves the grid
                        // empty.
                        String code = (String) returnMap.get("code");
                        if (String.valueOf(1).equals(code)) {
                            ArrayList<NeoLabelList> list = (ArrayList<NeoLabelList>) returnMap
                                    .get("data");
                            if (list != null && list.size() != 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    // Each NeoLabelList adds its labels, in group order.
                                    labels.addAll(list.get(i).labels);
                                }
                                
                                // 将 id=8 的标签置顶
                                for(int k = 0; k < labels.size(); k++){
                                    // Removing at k and inserting at 0 shifts entries 0..k-1 along
                                    // by one, so the next entry keeps index k+1 and the scan goes
                                    // on correctly. Example: ids 3, 8, 5 become 8, 3, 5 at k=1,
                                    // and k=2 then checks 5.
                                    NeoLabel labelItem = labels.get(k);
                                    if(labelItem.getId() == 8){
                                        labels.remove(k);
                                        labels.add(0, labelItem);
                                    }
                                }

                                // The array only grows. A new array is all zeros, but the loop
                                // below overwrites every slot below labels.size().
                                if (labels.size() > selectedIds.length) {
                                    selectedIds = new int[labels.size()];
                                }
                                // Every loaded label starts selected, so its checkbox is checked
                                // when it is bound.
                                for (int i = 0; i < labels.size(); i++) {
                                    selectedIds[i] = labels.get(i).getId();
                                }
                                labelsAdapter.notifyDataSetChanged();
                            }
                        } else if ("1001".equals(code)) {
                            AccountPrefs.logoutAndGoToLogin(SuggestLabelsActivity.this);
                        } else {
                            ToastUtil.showToast(R.string.network_error);
                        }
                    };

                });
        request.setTag("suggest_label");
        request.execute();
    }

    private void subscribeLabels(String ids) {
        ApiRequest<String> request = new TagRequest(ids,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleSubscribeResponse((String) result);
                    }

                    @Override
                    public void onFail(NetworkException e) {
                    }

                    public void handleSubscribeResponse(String returnCode) {
                        // Codes other than "1" and "1001" are ignored, and so are failures through
                        // onFail.
                        if (String.valueOf(1).equals(returnCode)) {
                            ToastUtil.showToast(R.string.subscrbie_succ);
                        } else if ("1001".equals(returnCode)) {
                            AccountPrefs.logoutAndGoToLogin(SuggestLabelsActivity.this);
                        }
                    };

                });
        request.setTag("subscribe_suggest_label");
        request.execute();
    }

    /**
     * Opens the main tabs screen; this activity stays on the back stack.
     */
    private void goToMain() {
        Intent intent = new Intent(this, FragmentTabsActivity.class);
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    /**
     * Reads the activity's labels and selectedIds instead of keeping its own copy, so both must
     * change together, and notifyDataSetChanged is needed after a reload.
     */
    class LabelAdapter extends PagedGridAdapter {
        private LayoutInflater inflater;

        public LabelAdapter(Context context, int column) {
            super(context, column);
            inflater = LayoutInflater.from(context);
        }

        @Override
        protected int getDataSize() {
            return labels != null ? labels.size() : 0;
        }

        @Override
        protected View createItemView() {
            // The holder is stored as the view's tag, so bindItemView can reach the child views of
            // a reused item without findViewById.
            ViewHolder holder = new ViewHolder();
            View root = inflater.inflate(R.layout.suggest_label_item, null);
            holder.cover = (ImageView) root.findViewById(R.id.label_cover);
            holder.name = (TextView) root.findViewById(R.id.label_name);
            holder.status = (CheckBox) root.findViewById(R.id.label_status);
            root.setTag(holder);

            return root;
        }

        @Override
        protected void bindItemView(final int position, View itemView) {
            final ViewHolder holder = (ViewHolder) itemView.getTag();
            final NeoLabel label = labels.get(position);
            bindLabel(holder, label);
            // The checkbox mirrors selectedIds, which is the state sent on Next. A new listener is
            // set on every bind because a reused view may now show a different position.
            holder.status.setChecked(selectedIds[position] != -1);
            holder.cover.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, SuggestLabelsActivity.class);
                    LogUtil2.logErrorTag("llxie", "label id is " + label.getId());
                    // 取消选中 id=8 的标签前先弹出确认对话框
                    if(label.getId() == 8 && holder.status.isChecked()){
                        showCancelDialog(holder, position);
                    } else {
                        // Checking label 8 again, and any toggle of another label, takes effect at
                        // once, writing -1 or the label's id into its slot.
                        holder.status.setChecked(!holder.status.isChecked());
                        if (!holder.status.isChecked()) {
                            selectedIds[position] = -1;
                        } else {
                            selectedIds[position] = label.getId();
                        }
                    }
                }
            });
        }

        private void bindLabel(ViewHolder holder, NeoLabel label) {
            holder.name.setText(label.getName());

            ImageLoader.INSTANCE.displayImage(SuggestLabelsActivity.this,
                    holder.cover, label.getCover(),
                    ImageOptions.configOptions(null), null);
        }

        class ViewHolder {
            ImageView cover;
            TextView name;
            CheckBox status;
        }
        
        /**
         * Any fragment already tagged "dialog" is detached in the same transaction, and the
         * transaction goes on the back stack before show commits it. One listener handles both
         * dialog buttons.
         */
        private void showCancelDialog(final ViewHolder holder, final int position) {
            FragmentTransaction fragmentTransaction = SuggestLabelsActivity.this
                    .getFragmentManager().beginTransaction();
            Fragment prev = SuggestLabelsActivity.this.getFragmentManager()
                    .findFragmentByTag("dialog");
            if (prev != null) {
                fragmentTransaction.detach(prev);
            }
            fragmentTransaction.addToBackStack(null);
            
            CancelDialogListener listener = new CancelDialogListener(holder, position);
            MyDialogFragment dialog = MyDialogFragment.newInstance(
                    R.string.subscrbie_cancel_msg, 
                    R.string.subscrbie_cancel_cancel,
                    R.string.subscrbie_cancel_refuse, 
                    listener,
                    listener);
            dialog.show(fragmentTransaction, "dialog");
        }

        @Instrumented
        private class CancelDialogListener implements View.OnClickListener {
            private ViewHolder holder;
            private int position;

            public CancelDialogListener(ViewHolder holder, int position) {
                this.holder = holder;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, SuggestLabelsActivity.class);
                int id = v.getId();
                // Only dialog_button_cancel changes anything. It toggles the checkbox, which was
                // checked when the dialog opened, so label 8 becomes unchecked and its slot is set
                // to -1. A click from any other view id falls through and leaves the label
                // selected.
                switch (id) {
                case R.id.dialog_button_cancel:
                    holder.status.setChecked(!holder.status.isChecked());
                    if (!holder.status.isChecked()) {
                        selectedIds[position] = -1;
                    } else {
                        selectedIds[position] = labels.get(position).getId();
                    }
                    break;
                default:
                    break;
                }
            }

        }
    }

}
