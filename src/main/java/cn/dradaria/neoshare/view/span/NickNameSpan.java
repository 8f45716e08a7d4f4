/*
 * A clickable name that opens ProfileInfoFragmentActivity for a user, chosen by user id when one
 * is set and by nickname otherwise.
 */
package cn.dradaria.neoshare.view.span;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.utils.NeoLog;

public class NickNameSpan extends ClickableSpan {

    private Context context;
    private String nickname;
    private String userId;

    public NickNameSpan(Context context, String nickname){
        this.context = context;
        this.nickname = nickname;
        // An empty id makes onClick fall back to the nickname.
        this.userId = "";
    }

    public NickNameSpan(Context context, String nickname, String userId){
        this.context = context;
        this.nickname = nickname;
        this.userId = userId;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // Identity type 0 sends the user id and type 1 sends the nickname. The stored userId wins
        // whenever it is non-empty.
        if (!TextUtils.isEmpty(this.userId)) {
            NeoLog.d("devA", "NickNameClickableSpan onClick: user id: " + this.userId);
            intent.putExtra("profile_identity_type", 0);
            intent.putExtra("profile_identity_value", this.userId);
        } else {
            NeoLog.d("devA", "NickNameClickableSpan onClick: user nickname: " + this.nickname);
            intent.putExtra("profile_identity_type", 1);
            intent.putExtra("profile_identity_value", this.nickname);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, ProfileInfoFragmentActivity.class);
        // Launches from the activity that ActivityStack reports as current, not from the stored
        // context. When there is none, the click does nothing.
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Drawn in cff4e4e with no underline, the same style as BaseColorSpan.
        ds.setColor(context.getResources().getColor(R.color.cff4e4e));
        ds.setUnderlineText(false);
    }


}
