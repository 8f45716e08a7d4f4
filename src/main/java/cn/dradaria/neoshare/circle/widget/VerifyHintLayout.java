/*
 * Builds a vertical block for a dialog with a hint text above a checkbox, choosing the hint from
 * the given PhotoItem's media type. The caller reads back whether the box was ticked through
 * getCheckStatus.
 */
package cn.dradaria.neoshare.circle.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.PhotoItem;

public class VerifyHintLayout extends LinearLayout {
    private TextView hintText;
    private CheckBox checkBox;
    /**
     * Horizontal padding on both sides, read from dimen_42 through the application resources once
     * per instance.
     */
    private int padding = XApplication.getXResource()
            .getDimensionPixelSize(R.dimen.dimen_42);
    private PhotoItem hintState;

    public VerifyHintLayout(Context context,final PhotoItem hintState) {
        super(context);
        this.hintState=hintState;
        this.setOrientation(VERTICAL);
        initViews(context);
    }

    private void initViews(Context context) {
        hintText = (TextView)LayoutInflater.from(context).inflate(R.layout.topic_feed_dialog_hint_tv,null);
        checkBox = (CheckBox)LayoutInflater.from(context).inflate(R.layout.not_hint,null);
        // Media type 1 and 2 choose the two hint strings; any other value keeps the text the
        // inflated layout already holds.
        if(hintState.getMediaType()==1){
            hintText.setText(R.string.verify_select_hint_message);
        }else if(hintState.getMediaType()==2){
            hintText.setText(R.string.verify_cancel_select_hint_message);
        }
        this.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setPadding(padding, 0, padding, 0);
        this.addView(hintText);
        this.addView(checkBox);
    }

    public boolean getCheckStatus() {
        return checkBox.isChecked();
    }
}
