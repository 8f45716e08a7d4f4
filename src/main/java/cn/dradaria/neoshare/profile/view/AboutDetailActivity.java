/*
 * Shows the about screen: a version line, an underlined website label that opens an in-app web
 * page, and a reminder sentence in which the user protocol and privacy statement names are
 * tappable and colored. onCreate fills the views in order and calls showProtocolReminder last,
 * once its view has been looked up. The lifecycle overrides only report to ActivityInfo around the
 * superclass calls.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.view.span.PrivacyStatementSpan;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class AboutDetailActivity extends AbstractActivity implements
        View.OnClickListener {
    TextView versionNameView;
    TextView officialWebsiteView;
    TextView protocolReminderView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace opened here is closed at the end of onCreate, so it covers layout inflation
        // and all view setup.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_about);
        showBackView();
        setTitleText(R.string.settings_about);
        versionNameView = (TextView) findViewById(R.id.version_name);
        String versionInfo = getResources().getString(R.string.version_info,
                ApiConfig.accessToken);
        versionNameView.setText(versionInfo);
        officialWebsiteView = (TextView) findViewById(R.id.offical_website);
        officialWebsiteView.setOnClickListener(this);
        // One underline span covers the whole label, from index 0 to its length, so the layout's
        // text reads as a link.
        SpannableString sp = new SpannableString(officialWebsiteView.getText());
        sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
        officialWebsiteView.setText(sp);
        protocolReminderView = (TextView) findViewById(R.id.tv_protocol_reminder);
        showProtocolReminder();
        ActivityInfo.endTraceActivity(getClass().getName());
    }
    private void showProtocolReminder() {
        // Each tappable range is found by searching the formatted text for the inserted name, so
        // the template must contain both names verbatim, and the first match wins; for example,
        // with a reminder "Read X and Y" and a protocol name "X", the range runs from 5 to 6.
        String reminder = String.format(getString(R.string.about_detail_protocal_reminder_msg), getString(R.string.user_protocol), getString(R.string.private_statement_2));
        String userProtocol = getString(R.string.user_protocol);
        String privateStatement = getString(R.string.private_statement_2);
        int startPosition = reminder.indexOf(userProtocol);

        int endPosition = startPosition + userProtocol.length();
        PrivacyStatementSpan protocolSpan = new PrivacyStatementSpan(this, "https://app.example/policy/agreement.html");
        SpannableString spannableString = new SpannableString(reminder);
        // Each range gets two spans: a PrivacyStatementSpan that carries its page address and
        // handles the tap, and a color span; both ranges use the same color.
        spannableString.setSpan(protocolSpan, startPosition, endPosition, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.ff4e4e)), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        startPosition = reminder.indexOf(privateStatement);
        endPosition = startPosition + privateStatement.length();
        PrivacyStatementSpan privateStatementSpan = new PrivacyStatementSpan(this, "https://app.example/policy/privacy.html");
        spannableString.setSpan(privateStatementSpan, startPosition, endPosition, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.ff4e4e)), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolReminderView.setText(spannableString);
        // A transparent highlight keeps a tapped range from flashing a background color.
        protocolReminderView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        // Without LinkMovementMethod the TextView does not pass touches to the clickable spans, so
        // neither name would react.
        protocolReminderView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, this);
        // Only the website view registers this listener, so every click here opens the web page
        // activity with the fixed site address in the "url" extra.
        Intent intent = new Intent(AboutDetailActivity.this,
                WebviewActivity.class);
        intent.putExtra("url", "http://app.example");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();

        ActivityInfo.endResumeTrace(getClass().getName());
    }

    /**
     * 改写该方法监控模块调用，请勿删除
     */
    @Override
    public void onStart() {
        // The trace starts before super.onStart and ends after it, so it measures only the
        // superclass work.
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();

    }
}
