/*
 * Fetches suggested photo labels once when the screen opens and shows each one in a grid with a
 * cover, a name and a checkbox. The response arrives in suggestCallback, which posts the parsed
 * label groups to handler; the handler flattens each group's labels into labels and refreshes
 * LabelAdapter. The adapter shows at most ten labels and keeps each checkbox state by position, so
 * recycled grid cells show the right state.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.service.callback.ServiceError;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.LabelGroup;
import cn.dradaria.neoshare.discovery.model.PhotoLabel;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.result.LabelSuggestResult;
import cn.dradaria.neoshare.util.AnalyticsHelper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SuggestLabelsActivity extends AbstractActivity {

    private GridView gridView;
    private LabelAdapter labelAdapter;
    private List<PhotoLabel> labels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggest_label_layout);
        labels = new ArrayList<PhotoLabel>();
        initTitleBar();
        showRightButton();
        setTitleText(R.string.select_label);
        gridView = (GridView) findViewById(R.id.suggest_label_gridview);
        labelAdapter = new LabelAdapter(this);
        gridView.setAdapter(labelAdapter);
        // onSuccess checks for this same request ID and ignores responses under any other ID.
        NetworkService.getInstance().request("suggest_label", suggestCallback);
    }

    @Override
    protected final void onRightButtonClick() {
        super.onRightButtonClick();
    }

    final class LabelAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        /**
         * Keyed by list position; positions that were never toggled read as false.
         */
        private final SparseBooleanArray checkedStates = new SparseBooleanArray();

        LabelAdapter(Activity activity) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(this.activity);
        }

        @Override
        public int getCount() {
            int count =0;
            if (labels != null) {
                // Caps the grid at ten cells: with 14 labels only the first 10 are shown, while
                // with 6 labels all 6 are.
                count = labels.size() <= 10 ? labels.size() : 10;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            PhotoLabel label = labels.get(position);

            if (convertView == null) {
                final ViewHolder newHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.suggest_label_item, null);
                newHolder.cover = (ImageView) convertView.findViewById(R.id.label_cover);
                newHolder.name = (TextView) convertView.findViewById(R.id.label_name);
                newHolder.status = (CheckBox) convertView.findViewById(R.id.label_status);
                // The listener is attached once per new cell and reads the position from the
                // checkbox tag when the state changes. After the cell is recycled, it writes to
                // the position the cell now shows.
                newHolder.status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Object tag = buttonView.getTag();
                        if (tag instanceof Integer) {
                            checkedStates.put((Integer) tag, isChecked);
                        }
                    }
                });
                convertView.setTag(newHolder);
                holder = newHolder;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(label.getName());
            // The tag must be set before setChecked. setChecked may fire the listener, and with
            // the old tag still in place the new state would be stored under the previous
            // position.
            holder.status.setTag(position);
            holder.status.setChecked(checkedStates.get(position));

            ImageLoader.getInstance().displayImage(label.getCover(), holder.cover,
                    AnalyticsHelper.getDisplayOptions(), null);
            return convertView;
        }

        final class ViewHolder {
            ImageView cover;
            TextView name;
            CheckBox status;
        }
    }

    RequestCallback suggestCallback = new RequestCallback() {

        @Override
        public void onStart(String requestID) {
        }

        @Override
        public void onProgress(float progress, String requestID) {
        }

        @Override
        public void onSuccess(String data, String requestID) {
            DebugLog.log("moreau", "suggest data = " + data);
            if (requestID.equals("suggest_label")) {
                LabelSuggestResult suggestResult = new LabelSuggestResult();
                suggestResult.parse(data);
                // Status 1 posts the groups as message 3. Error "1001" posts 1 and any other error
                // posts 4, but the handler has a case only for 3, so those two change nothing on
                // screen.
                if (suggestResult.getStatus() == 1) {
                    Message message = handler.obtainMessage(
                            3,
                            suggestResult.getLabelGroups());
                    handler.sendMessage(message);
                } else {
                    String error = suggestResult.getErrorCode();
                    if ("1001".equals(error)) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                }
            }
        }

        // A network error posts no message, so the grid stays empty.
        @Override
        public void onError(ServiceError error, String requestID) {
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 3:
                @SuppressWarnings("unchecked")
                ArrayList<LabelGroup> tmp = (ArrayList<LabelGroup>) msg.obj;
                if (tmp != null && tmp.size() != 0) {
                    DebugLog.log("moreau", "succ tmp != 0");
                    for (int i=0; i<tmp.size();i++) {
                        // Labels are appended in group order and never cleared, so any further
                        // successful response would add its labels after the existing ones.
                        labels.addAll(tmp.get(i).labels);
                    }
                    DebugLog.log("moreau", "mLabels size " + labels.size());
                    labelAdapter.notifyDataSetChanged();
                } else {
                    DebugLog.log("moreau", "succ tmp = 0");
                }
                break;
            }
        }
    };
}
