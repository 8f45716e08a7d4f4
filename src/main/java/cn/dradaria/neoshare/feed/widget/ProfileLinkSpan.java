/*
 * A clickable text span that opens ProfileInfoFragmentActivity for the identity type and value
 * passed to the constructor. It styles its text in the c180000 colour, bold sans-serif-light, with
 * no underline.
 */
package cn.dradaria.neoshare.feed.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.utils.NeoLog;

public class ProfileLinkSpan extends ClickableSpan{

	private Context context;
	private int identityType;
	private String identityValue;
	
	public ProfileLinkSpan(Context context, int identifyType, String identityValue){
		this.context = context;
		this.identityType = identifyType;
		this.identityValue = identityValue;
	}
	
    @Override
    public void onClick(View widget) {
        NeoLog.info("childView onClick");
        // The two extras, profile_identity_type and profile_identity_value, are the only data
        // handed to the profile screen. It is started from the context stored at construction.
        Intent intent = new Intent();
        intent.putExtra("profile_identity_type", identityType);
        intent.putExtra("profile_identity_value", identityValue);
        intent.setClass(context, ProfileInfoFragmentActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // ClickableSpan's default sets the link colour and an underline, and both are overridden
        // below.
        super.updateDrawState(ds);
        ds.setColor(context.getResources().getColor(R.color.c180000));
		// A new Typeface is created on every draw-state update, asking for BOLD style from the
		// sans-serif-light family.
		Typeface tf = Typeface.create("sans-serif-light", Typeface.BOLD);
        ds.setTypeface(tf);
        ds.setUnderlineText(false); //去掉点击时的下划线
    }

}
