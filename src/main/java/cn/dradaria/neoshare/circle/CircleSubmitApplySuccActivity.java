/*
 * Confirms that a circle application was submitted and sends the user back to the main tab screen.
 * The link, the title back button and the system back key all call jumpToMainTab, which starts the
 * main tab action in a new task with jumpTab set to 1.
 */
package cn.dradaria.neoshare.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;

public class CircleSubmitApplySuccActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackView();
        setTitleText(R.string.submit_apply_succ);
        setContentView(R.layout.circle_submit_apply_succ);
        TextView lookCircleSquare = (TextView) findViewById(R.id.look_circle_square);
        lookCircleSquare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               jumpToMainTab();
            }
        });
    }

    @Override
    protected void onBackClick() {
        jumpToMainTab();
    }

    final void jumpToMainTab() {
        Intent intent = new Intent("cn.dradaria.neoshare.action.mainTabActivity");
        intent.putExtra("jumpTab", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    @Override
    public void onBackPressed() {
        jumpToMainTab();
    }
}
