/*
 * Base for clickable text links that draw in the cff4e4e colour with no underline; subclasses
 * supply onClick. SpanHelper accepts only this type.
 */
package cn.dradaria.neoshare.view.span;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import cn.dradaria.neoshare.R;

public abstract class BaseColorSpan extends ClickableSpan {

    private Context context;

    public BaseColorSpan(Context context){
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(context.getResources().getColor(R.color.cff4e4e));
        ds.setUnderlineText(false);
    }


}
