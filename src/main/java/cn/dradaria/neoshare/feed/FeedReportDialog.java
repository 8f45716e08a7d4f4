/*
 * Collects one report reason for a feed and hands it back to the activity that started it, which
 * sends the actual report. The four reasons sit in two RadioGroups. onCheckedChanged clears the
 * other group so that only one button stays checked across both. Commit maps the checked button to
 * a numeric code and returns it as "report_type" with RESULT_OK. Cancel and the backdrop close
 * without setting a result.
 */
package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.feed.model.Feed;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.ToastUtils;

/**
 * 报告图片
 *
 */

public class FeedReportDialog extends Activity implements OnClickListener, OnCheckedChangeListener {
    private Feed feed;
    private RadioGroup contentGroup;
    private RadioGroup otherGroup;
    private RadioButton wrongImageButton;
    private RadioButton wrongWordButton;
    private RadioButton copyrightButton;
    private RadioButton othersButton;
    private TextView cancelView;
    private TextView commitView;

    /**
     * Re-entry guard for onCheckedChanged. clearCheck on the other group fires that group's own
     * listener, which would otherwise clear the group the user just picked.
     */
    private boolean isUpdatingCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_report_layout);
        feed = getIntent().getParcelableExtra("feed_id");
        contentGroup = (RadioGroup) findViewById(R.id.group_1);
        otherGroup = (RadioGroup) findViewById(R.id.group_2);
        wrongImageButton = (RadioButton) findViewById(R.id.report_wrong_image);
        wrongWordButton = (RadioButton) findViewById(R.id.report_wrong_word);
        copyrightButton = (RadioButton) findViewById(R.id.report_copyright);
        othersButton = (RadioButton) findViewById(R.id.report_others);
        cancelView = (TextView) findViewById(R.id.cancel);
        commitView = (TextView) findViewById(R.id.commit);

        cancelView.setOnClickListener(this);
        commitView.setOnClickListener(this);
        contentGroup.setOnCheckedChangeListener(this);
        otherGroup.setOnCheckedChangeListener(this);
        
        findViewById(R.id.alpha).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                exitWithAnimation();
                break;
            case R.id.commit:
                // With no reason checked, a toast asks for one and the dialog stays open.
                if(!wrongImageButton.isChecked() && !wrongWordButton.isChecked() && !copyrightButton.isChecked() && !othersButton.isChecked()) {
                    ToastUtils.show(R.string.report_reason_empty, Toast.LENGTH_SHORT);
                    return;
                }
                if(wrongImageButton.isChecked()) {
                    submitReport(1);
                }
                if (wrongWordButton.isChecked()) {
                    submitReport(3);
                }
                if (copyrightButton.isChecked()) {
                    submitReport(2);
                }
                if (othersButton.isChecked()) {
                    submitReport(0);
                }
                break;
            case R.id.alpha:
                exitWithAnimation();
                break;
        }
    }
    
    /**
     * 将结果返回给FeedListMoreDialog处理
     */
    private void submitReport(int reportReason) {
        // The result intent carries only the reason code. FeedListMoreDialog supplies the feed id
        // when it sends the request.
        Intent result = new Intent();
        result.putExtra("report_type", reportReason);
        setResult(RESULT_OK, result);
        exitWithAnimation();
    }

    /**
     * 淡出效果
     */
    private void exitWithAnimation() {
        finish();
        overridePendingTransition(0, R.anim.feedlist_more_dialog_exit_animation);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ignore callbacks triggered by this method's own clearCheck calls.
        if (isUpdatingCheck) {
            return;
        }
        DebugLog.debug("ykq", "onCheckedChanged");
        isUpdatingCheck = true;
        // A choice in one group clears the other, so the two groups act as one four-way choice.
        if (group == contentGroup) {
            otherGroup.clearCheck();
        }

        if (group == otherGroup) {
            contentGroup.clearCheck();
        }

        isUpdatingCheck = false;
    }
    

}
