/*
 * Shows a full-screen consent screen whose message carries tappable links to the user agreement
 * and the privacy statement, then acts on the button pressed. onCreate builds the linked text,
 * wires both buttons and keeps the "fromActivity" extra, which names the screen to go on to.
 * Cancel broadcasts "cta_failed" and exits the app. OK broadcasts "cta_success", stores that the
 * alert need not show again, initializes the SDKs, then starts the class named in fromActivity and
 * finishes. Each lifecycle override reports its stage to the ActivityInfo tracer.
 */
package cn.dradaria.neoshare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.utils.ADInstance;
import cn.dradaria.neoshare.view.span.PrivacyStatementSpan;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import org.lasque.tusdk.core.TuSdk;

@Instrumented
public class PermissionConfirmActivity extends Activity {
    /**
     * Holds the agreement message; setAgreementText fills it and sets its spans once, during
     * onCreate.
     */
    TextView serviceContent;
    /**
     * Fully qualified class name read from the "fromActivity" extra. The OK handler passes it to
     * Class.forName to choose the next screen.
     */
    String fromActivity = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or the framework throws, so the
        // title bar is removed before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.cta_layout);
        serviceContent = (TextView)findViewById(R.id.tv_service_content);
        setAgreementText();
        setupButtons();
        // Reading this after setupButtons is fine, because the listeners read the field only when
        // a button is clicked.
        fromActivity = getIntent().getStringExtra("fromActivity");
        LogUtil2.logErrorTag("devlog", "getclass " + fromActivity);
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void setAgreementText() {
        // The format string takes the two link labels as arguments. The same labels are fetched
        // again below so their positions can be found in the formatted text.
        String fullText = String.format(getString(R.string.cta_permission_alert_message),getString(R.string.user_protocol), getString(R.string.private_statement_2));
        String serviceProtocol = getString(R.string.user_protocol);
        String privacyPolicy = getString(R.string.private_statement_2);

        // The span range is [i1, i2), with the end exclusive; for example, a 4-character label
        // found at index 10 covers characters 10 to 13.
        int i1 = fullText.indexOf(serviceProtocol);
        int i2 = i1 + serviceProtocol.length();
        PrivacyStatementSpan protocolSpan= new PrivacyStatementSpan(this, "https://app.example/policy/agreement.html");
        SpannableString spannableString = new SpannableString(fullText);
        // The clickable span and the color span share one range. The span flags only matter if
        // text is later inserted at a span edge, and this text is never edited.
        spannableString.setSpan(protocolSpan, i1, i2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.ff4e4e)), i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // indexOf returns the first occurrence, so the link attaches to the first place the
        // privacy label appears in the message.
        int j1 = fullText.indexOf(privacyPolicy);
        int j2 = j1 + privacyPolicy.length();
        spannableString.setSpan(new PrivacyStatementSpan(this, "https://app.example/policy/privacy.html"), j1, j2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.ff4e4e)), j1, j2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        serviceContent.setText(spannableString);
        serviceContent.setHighlightColor(getResources().getColor(android.R.color.transparent));//设置点击后的颜色为透明，否则会一直出现高亮
        // LinkMovementMethod passes taps on to the clickable spans; without it the links are drawn
        // but do not respond.
        serviceContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupButtons()  {
        findViewById(R.id.dialog_button_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // The click is recorded in the crash trail before anything else, since
                            // the app exits straight after.
                            CrashTrail.getInstance().onClickEventEnter(v, PermissionConfirmActivity.class);
                            Intent intent = new Intent("cta_failed");
                            sendBroadcast(intent);
                            ActivityStack.getInstance().exitAppImmediately();
                    }
                });
        findViewById(R.id.dialog_button_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, PermissionConfirmActivity.class);
                        Intent intent = new Intent("cta_success");
                        sendBroadcast(intent);
                        // Stores false under "show_permission_alert" in the "cn.dradaria.neoshare"
                        // preference file, before any SDK is started.
                        SecurePrefs.putBooleanIn(XApplication.getContext(), "cn.dradaria.neoshare", "show_permission_alert", false);
                        BuildConfig.debugFlag = false;
                        // SDK initialization happens only on this path, so declining initializes
                        // nothing.
                        ADInstance.INSTANCE.init(XApplication.getContext());
                        TuSdk.init(getApplicationContext(), Constant.cacheKey);

                        Intent intent1 = null;
                        // When launched from the start screen, a bare intent is used. From any
                        // other screen, the incoming action, data and extras are copied, so the
                        // target receives the same request it was first opened with.
                        if("cn.dradaria.neoshare.login.AppStartActivity".equals(fromActivity)) {
                            intent1 = new Intent();
                        } else {
                            intent1 = new Intent();
                            //set intent if has action.
                            String action = getIntent().getAction();
                            if (action != null) {
                                intent1.setAction(action);
                            }
                            //set data
                            Uri data = getIntent().getData();
                            if (data != null) {
                                intent1.setData(data);
                            }
                            //set extra
                            Bundle bundle = getIntent().getExtras();
                            if (bundle != null) {
                                intent1.putExtras(bundle);
                            }
                        }

                        try {
                            // On ClassNotFoundException only the stack trace is printed, and
                            // execution still reaches startActivity.
                            intent1.setClass(PermissionConfirmActivity.this, Class.forName(fromActivity));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        PermissionConfirmActivity.this.startActivity(intent1);
                        // Finishing removes this screen, so pressing Back on the target does not
                        // return to the consent screen.
                        finish();

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        super.finish();
        // Finishing is reported to the tracer after the framework call.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The resume trace starts before super.onResume and ends after it, so the framework's own
        // resume work falls inside the traced span.
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart(){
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
