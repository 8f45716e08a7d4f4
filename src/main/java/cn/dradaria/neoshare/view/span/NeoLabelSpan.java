/*
 * A clickable link for a NeoLabel. A click logs an event with UmengEventTracker, then hands
 * navigation to the label itself.
 */
package cn.dradaria.neoshare.view.span;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.umeng.UmengEventTracker;

public class NeoLabelSpan extends ClickableSpan{

    private Context context;
    private NeoLabel label;

    public NeoLabelSpan(Context context, NeoLabel label) {
        this.context = context;
        this.label = label;
    }

    @Override
    public void onClick(View widget) {
        // The event is logged before navigation, so it is recorded even if
        // showSubjectDetailActivity fails.
        UmengEventTracker.TopicDetailEvents.linkClick();
        label.showSubjectDetailActivity(context);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(context.getResources().getColor(R.color.color_light_red));
        ds.setUnderlineText(false);
    }
}
