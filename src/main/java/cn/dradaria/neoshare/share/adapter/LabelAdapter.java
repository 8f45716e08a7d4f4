/*
 * Shows search-result labels as single text rows and colours the first case-insensitive match of
 * the current keyword red in each name. getView reuses rows through a tag that holds the row's
 * TextView. It reads the keyword field, so setKeyword must be called before the list draws.
 * Tapping a row hides the keyboard and hands a new label, built from the row's id and name, to the
 * listener set through setOnLabelSelectedListener.
 */
package cn.dradaria.neoshare.share.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

/**
 * List adapter for label search results, highlighting the search keyword.
 */
public class LabelAdapter extends BaseAdapter {
    private static final String logTag = LabelAdapter.class.getSimpleName();
    private List<NeoLabel> labels;
    private String keyword;
    /**
     * Optional; clicks are ignored while it is null.
     */
    private OnLabelClickListener listener;

    /**
     * Created once from the constructor's context and reused for every row.
     */
    LayoutInflater inflater;

    public LabelAdapter(Context context, List<NeoLabel> labels) {
        inflater = LayoutInflater.from(context);
        this.labels = labels;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        // A null list shows as empty rather than failing.
        return labels != null ? labels.size() : 0;
    }

    public NeoLabel getLabel(int position) {
        return labels != null ? labels.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getLabel(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView labelText;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_label_item, parent, false);
            labelText = (TextView) convertView.findViewById(R.id.label_text);
            // The tag holds the TextView so recycled rows skip findViewById.
            convertView.setTag(labelText);
        } else {
            labelText = (TextView) convertView.getTag();
        }

        final String labelName = getLabel(position).getName();
        final int labelId = getLabel(position).getId();
        // Plain text is set first, so a row whose id is -1 keeps the unstyled name even when the
        // keyword matches.
        labelText.setText(labelName);
        SpannableStringBuilder style = new SpannableStringBuilder(labelName);
        // Both sides are lowercased, so keyword "av" in "Travel" gives index 2 and the span covers
        // offsets 2 to 4, colouring "av".
        int index = labelName.toLowerCase().indexOf(keyword.toLowerCase());
        if (index == -1) {
            labelText.setText(labelName);
        } else {
            if (labelId != -1) {
                // highlight keyword
                style.setSpan(new ForegroundColorSpan(Color.RED),
                        index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                labelText.setText(style);
            }
        }

        // notify the listener when a label is clicked
        labelText.setClickable(true);
        labelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, LabelAdapter.class);
                KeyboardUtil.hideKeyboard(view);
                // A fresh label is built from the values captured at bind time, so the listener
                // receives the id and name shown in this row.
                final NeoLabel target = new NeoLabel(labelId, labelName);
                NeoLog.debug(logTag, "add tag target:" + target.toString());
                if (listener != null) {
                    listener.onLabelClick(target);
                }
            }
        });
        return convertView;
    }

    public void setOnLabelSelectedListener(OnLabelClickListener listener) {
        this.listener = listener;
    }

    public interface OnLabelClickListener {
        void onLabelClick(NeoLabel target);
    }

}
