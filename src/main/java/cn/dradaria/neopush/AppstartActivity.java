/*
 * Shows a test screen whose buttons each drive one step of the push client by hand: connecting the
 * control socket, sending registration, user, app-info, activation and ping messages,
 * disconnecting, and fetching configuration. Every click goes through onClick, which picks the
 * action from the view id and sends messages through the shared NeoPushSocketManager instance.
 * Lifecycle methods wrap the framework calls with ActivityInfo tracing calls, and onClick reports
 * each click to CrashTrail first.
 */
package cn.dradaria.neopush;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.message.ActiveRequest;
import cn.dradaria.neopush.protocol.message.request.AppInfoMessage;
import cn.dradaria.neopush.protocol.message.request.PingRequest;
import cn.dradaria.neopush.protocol.message.request.RegisterMessage;
import cn.dradaria.neopush.protocol.message.request.UserRegisterMessage;
import cn.dradaria.neopush.sdk.PushUtils;
import cn.dradaria.neoshare.R;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class AppstartActivity extends Activity implements View.OnClickListener{


    /**
     * The fields only hold the views for listener setup; onClick chooses the behaviour by view id,
     * so look there, not at the field name, for what a button does.
     */
    private Button connectButton,registerButton,reportButton,appInfoButton,disconnectButton,pingButton,deviceButton,exitButton;


    @Override

    protected void onCreate(Bundle savedInstanceState) {

    // Tracing starts before super.onCreate and ends after the listeners are set, so the trace
    // covers layout inflation and view binding.
    ActivityInfo.startTraceActivity(getClass().getName());

    super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_appstart);

        connectButton = (Button)findViewById(R.id.active_button);
        registerButton = (Button)findViewById(R.id.cancel_button);
        reportButton = (Button)findViewById(R.id.register_button);
        appInfoButton = (Button)findViewById(R.id.cancel_register_button);
        disconnectButton = (Button)findViewById(R.id.ping_active_button);
        pingButton = (Button) findViewById(R.id.attach_user_button);
        deviceButton = (Button)findViewById(R.id.map_user_id_button);
        exitButton = (Button)findViewById(R.id.un_active_button);


        // All eight buttons share this activity as listener; a clicked view with no matching case
        // in onClick does nothing beyond the crash-trail report.
        connectButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        appInfoButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        pingButton.setOnClickListener(this);
        deviceButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    ActivityInfo.endTraceActivity(getClass().getName());
        }

    @Override
        protected void onStop() {
        ActivityInfo.stopActivity();
        super.onStop();
        }

    @Override

        public void onClick(View v) {

        // Records the click before dispatch, so it is logged even if the chosen action throws.
        CrashTrail.getInstance().onClickEventEnter(v,this);
        switch (v.getId()){

            case R.id.active_button:
                NeoPushSocketManager.INSTANCE.connectControlToServer(AppstartActivity.this);
                PushLog.infoTag("test", AppUtil.getClientId());
                break;
            case R.id.cancel_button:
                // Device info is encrypted with the build's app id and API key, and the same pair
                // is also passed unchanged as separate arguments.
                RegisterMessage.Request appRegisterMessage=new RegisterMessage.Request(getPackageName(),"testuser",null, PushUtils.encryptDeviceInfo(AppstartActivity.this,BuildConfig.APP_ID,BuildConfig.API_KEY),BuildConfig.APP_ID, BuildConfig.API_KEY);
                NeoPushSocketManager.INSTANCE.sendMessage(AppstartActivity.this,appRegisterMessage);
                break;
            case R.id.register_button:
                // Falls back to the default topic so the user registration never goes out with an
                // empty topic list; this relies on getTopics returning a list that accepts add.
                List<String> topics =  AppUtil.getTopics(AppstartActivity.this);
                if(topics.size() == 0){
                    topics.add(AppUtil.getDefaultTopic(AppstartActivity.this));
                }
                UserRegisterMessage.Request userRegisterInfo = new  UserRegisterMessage.Request(AppUtil.getDeviceId(AppstartActivity.this),AppUtil.getAppVersion(AppstartActivity.this, getPackageName()),
                        AppUtil.getModel(), AppUtil.getOsVersion(), topics,
                        AppUtil.getChannelCode()
                        , AppUtil.getClientId());
                PushLog.infoTag("demo",userRegisterInfo.toString());
                NeoPushSocketManager.INSTANCE.sendMessage(AppstartActivity.this, userRegisterInfo);
                break;
            case R.id.cancel_register_button:
                AppInfoMessage.Request appInfoMessage=new AppInfoMessage.Request(getPackageName(),PushUtils.encryptDeviceInfo(AppstartActivity.this,BuildConfig.APP_ID,BuildConfig.API_KEY));
                NeoPushSocketManager.INSTANCE.sendMessage(AppstartActivity.this, appInfoMessage);
                break;
            case R.id.ping_active_button:
                NeoPushSocketManager.INSTANCE.disConnect();
                break;
            case R.id.attach_user_button:
                NeoPushSocketManager.INSTANCE.sendMessage(AppstartActivity.this, new PingRequest(1));
                break;
            case R.id.map_user_id_button:
                ActiveRequest activeRequest = new ActiveRequest(getPackageName(),PushUtils.encryptDeviceInfo(AppstartActivity.this,BuildConfig.APP_ID,BuildConfig.API_KEY));
                NeoPushSocketManager.INSTANCE.sendMessage(AppstartActivity.this,activeRequest);
                break;
            case R.id.un_active_button:
                // The un_active_button id triggers a configuration fetch through PushApplication
                // instead of sending a message.
                PushApplication.fetchConfiguration();
                break;
        }
        }

    @Override
        public void finish() {
        // super.finish runs before the tracing call, so the record is made after the activity has
        // been asked to finish.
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
        // Resume tracing brackets super.onResume: it starts before and ends after the framework
        // call.
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
        }

    @Override
    public void onStart() {
        // Uses the simple class name, unlike the other tracing calls, which pass the fully
        // qualified name.
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
        }
        }
