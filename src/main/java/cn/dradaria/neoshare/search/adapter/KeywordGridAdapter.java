/*
 * Feeds a grid of keyword cells from a list, showing at most maxCount of them, with divider lines
 * laid out for four cells per row. Tapping a cell broadcasts its keyword under the action
 * "action_search_history_item_click" and records a tracking event. setKeywords swaps in a new list
 * and redraws the grid, so clicks and binding always read the current list.
 */
package cn.dradaria.neoshare.search.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.umeng.UmengEventTracker;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class KeywordGridAdapter extends BaseAdapter {

    private Context context;

    private List<String> keywords;

    private int maxCount;

    private LayoutInflater inflater;

    /**
     * The inflater is built once from the given context and reused for every cell.
     */
    KeywordGridAdapter(Context context, List<String> list, int maxCount) {
        this.keywords = list;
        this.maxCount = maxCount;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns 0 for a null list and otherwise the smaller of the list size and maxCount; for
        // example, 10 keywords with maxCount 8 give 8 cells.
        return keywords == null ? 0 : keywords.size() >= maxCount ? maxCount : keywords.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        KeywordViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_grid_textview, null);
            viewHolder = new KeywordViewHolder();
            viewHolder.keywordView = (TextView) convertView.findViewById(R.id.grid_textview);
            viewHolder.rightLine = convertView.findViewById(R.id.right_line);
            viewHolder.bottomLeftLine = convertView.findViewById(R.id.bottom_line_left);
            viewHolder.bottomRightLine = convertView.findViewById(R.id.bottom_line_right);
            viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
            // The holder rides on the view's tag, so a recycled view skips the findViewById
            // lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (KeywordViewHolder) convertView.getTag();
        }
        // A fresh listener is set on each bind so that the captured position matches the row a
        // recycled view now shows.
        viewHolder.keywordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, KeywordGridAdapter.class);
                // Size is checked again at click time because setKeywords may have swapped in a
                // shorter list since the cell was bound.
                if (keywords.size() > position) {
                    Intent intent = new Intent("action_search_history_item_click");
                    intent.putExtra("keyword", keywords.get(position));
                    context.sendBroadcast(intent);
                    UmengEventTracker.SearchEvents.searchHotClick();
                }
            }
        });

        bindKeyword(viewHolder, position);

        return convertView;
    }

    private void bindKeyword(KeywordViewHolder viewHolder, int position) {
        viewHolder.keywordView.setText(keywords.get(position));
        // With four cells per row, 0-based positions 3, 7, 11 and so on end a row ((3+1)%4 == 0),
        // so they drop the right divider and use the bottom-right line. Every other cell keeps the
        // right divider and the bottom-left line, and bottomLine stays hidden in both cases.
        if ((position + 1) % 4 == 0){
            viewHolder.rightLine.setVisibility(View.GONE);
            viewHolder.bottomRightLine.setVisibility(View.VISIBLE);
            viewHolder.bottomLeftLine.setVisibility(View.GONE);
            viewHolder.bottomLine.setVisibility(View.GONE);
        } else {
            viewHolder.rightLine.setVisibility(View.VISIBLE);
            viewHolder.bottomRightLine.setVisibility(View.GONE);
            viewHolder.bottomLeftLine.setVisibility(View.VISIBLE);
            viewHolder.bottomLine.setVisibility(View.GONE);
        }
    }

    class KeywordViewHolder {

        TextView keywordView;

        View rightLine;

        View bottomLeftLine;

        View bottomRightLine;

        View bottomLine;
    }
}
