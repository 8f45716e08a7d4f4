/*
 * Fills the header row with a countdown to the time stored in the header, or with the ended text
 * once that time has passed. The remaining milliseconds go through DateUtils2.splitMillis, and the
 * text uses the largest nonzero unit, falling back to minutes.
 */
package cn.dradaria.neoshare.contest.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.model.VoteHeader;
import cn.dradaria.neoshare.contest.model.VoteNode;
import cn.dradaria.neoshare.utils.DateUtils2;

public class VoteHeaderHolder extends BaseViewHolder {

    private TextView headerView;
    private View rootView;
    private Context context;
    public VoteHeaderHolder(Context context,View itemView) {
        super(itemView);
        this.rootView = itemView;
        this.context = context;
        headerView = (TextView)rootView.findViewById(R.id.vote_header);
    }

    /**
     * Begin time (ContestVoteFragment gives it the vote's end time) already past shows the ended
     * text. Otherwise the remaining time, split into days, hours and minutes, is rounded up. For
     * example, 0 days and 2 hours left shows 3 hours.
     */
    public void bind(VoteNode nodeHeader) {
        String date = null;
        final VoteHeader header = (VoteHeader) nodeHeader;

        if(header.getBeginTime() < System.currentTimeMillis()){
            headerView.setText(R.string.vote_end);
        }else if(header.getBeginTime() > System.currentTimeMillis()){
            // times holds days, hours and minutes. For example, 0 days, 0 hours and 30 minutes
            // left shows 31 minutes.
            int[] times = DateUtils2.splitMillis(header.getBeginTime() - System.currentTimeMillis());
            if(times[0] > 0){
                date = context.getString(R.string.vote_end_line, times[0] + 1);
            }else if(times[0] == 0){
                if(times[1] > 0){
                    date = context.getString(R.string.vote_end_line_hour, times[1] + 1);
                }else if(times[1] == 0){
                    date = context.getString(R.string.vote_end_line_min, times[2] + 1);
                }
            }
            headerView.setText(date);
        }else if(header.getKind() > System.currentTimeMillis()){
            int[] times = DateUtils2.splitMillis(header.getKind() - System.currentTimeMillis());
            if(times[0] > 0){
                date = context.getString(R.string.vote_begin_line, times[0] + 1);
            }else if(times[0] == 0){
                if(times[1] > 0){
                    date = context.getString(R.string.vote_begin_line_hour, times[1] + 1);
                }else if(times[1] == 0){
                    date = context.getString(R.string.vote_begin_line_min, times[2] + 1);
                }
            }
            headerView.setText(date);
        }
    }
}
