/*
 * A clickable link that opens WebviewActivity for the stored url, drawn in cff4e4e with no
 * underline.
 */
package cn.dradaria.neoshare.view.span;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.view.WebviewActivity;

public class WebviewSpan extends ClickableSpan {

    private Context context;
    private String url;

    public WebviewSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("url", this.url);
        // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(context.getResources().getColor(R.color.cff4e4e));
        ds.setUnderlineText(false);
    }


}
