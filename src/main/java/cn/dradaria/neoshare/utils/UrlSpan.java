/*
 * A clickable text span that opens its URL in WebviewActivity when tapped and draws the link
 * underlined in a fixed colour.
 */
package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.view.WebviewActivity;

public class UrlSpan extends ClickableSpan{
    private String url;
    /**
     * Clicks open the page only while this is true; it starts as true.
     */
    private boolean linkEnabled = true;
    
    public UrlSpan(String url){
        this.url = url;
    }
    
    @Override
    public void onClick(View widget) {
        LogUtil2.logErrorTag("dev", "on click url:" + url);
        if (linkEnabled) {
            Context context = widget.getContext();
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("url", url);
            // NEW_TASK lets the activity start even when the view's context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.parseColor("#362828"));
        ds.setUnderlineText(true);
    }
}
