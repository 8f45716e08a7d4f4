/*
 * Sends each click on any view it is attached to through to the PayDialog's handleClick, after
 * first recording the click event with CrashTrail.
 */
package cn.dradaria.componentsdk.pay;

import android.view.View;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
class DialogClickListener implements View.OnClickListener {

    final PayDialog owner;

    DialogClickListener(PayDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, DialogClickListener.class);
        owner.handleClick();
    }

}
