/*
 * A clickable link that logs the click and opens PrivacyStatementActivity with the stored url,
 * drawn grey with no underline.
 */
package cn.dradaria.neoshare.view.span;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.PrivacyStatementActivity;

public class PrivacyStatementSpan extends ClickableSpan {

    private Context context;
    private String url;

    /**
     * The url is passed on as given, with no empty check.
     */
    public PrivacyStatementSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        LogUtil2.logInfoTag("devB", "onClick");
        Intent intent = new Intent(context, PrivacyStatementActivity.class);
        intent.putExtra("url", this.url);
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context must be an Activity.
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(context.getResources().getColor(R.color.cffa5a5a5));
        ds.setUnderlineText(false);
    }
}
