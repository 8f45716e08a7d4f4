/*
 * A clickable link that opens CertificationActivity with the stored url and a from extra of
 * show_more.
 */
package cn.dradaria.neoshare.view.span;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.CertificationActivity;

public class CertificationSpan extends ClickableSpan {

    private Context context;
    private String url;

    /**
     * Takes an Activity, which lets onClick start the activity without FLAG_ACTIVITY_NEW_TASK.
     */
    public CertificationSpan(Activity context, String url){
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        // An empty or null url makes the click do nothing.
        if (!TextUtils.isEmpty(this.url)) {
            Intent intent = new Intent(context, CertificationActivity.class);
            intent.putExtra("url", this.url);
            intent.putExtra("from", "show_more");
            context.startActivity(intent);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Drawn in color_light_red with no underline.
        ds.setColor(context.getResources().getColor(R.color.color_light_red));
        ds.setUnderlineText(false);
    }
}
