/*
 * A clickable text span that opens the profile screen for one identity, passing the identity type
 * and value as intent extras, and draws its text in a fixed color with no underline.
 */
package cn.dradaria.neoshare.feed.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.utils.NeoLog;

public class ProfileLinkSpan2 extends ClickableSpan {
    private Context context;
    private int identityType;
    private String identityValue;
    private int color;

    public ProfileLinkSpan2(Context context, int identityType, String identityValue, int color) {
        super();
        this.context = context;
        this.identityType = identityType;
        this.identityValue = identityValue;
        this.color=color;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent();
        NeoLog.info("childView onClick");
        intent.putExtra("profile_identity_type", identityType);
        intent.putExtra("profile_identity_value", identityValue);
        // The span's stored context launches the activity; the extra keys are the same ones
        // RecommendUserCard uses when it opens a profile.
        intent.setClass(context, ProfileInfoFragmentActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        // Calling super first keeps the default link styling; the color and underline are then
        // overridden on top of it.
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
