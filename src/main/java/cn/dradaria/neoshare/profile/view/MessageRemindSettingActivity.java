/*
 * Lets the user switch message reminders on and off, and saves each change. On load, two integers
 * from Settings (reminder action and reminder message item) are copied into a PrivacySettings
 * object. Each of their single bits drives one switch image: the level bits drive sound, vibration
 * and no-disturbing, and the code bits drive the message types. Tapping a row or its switch image
 * flips the matching bit and redraws that switch. It then writes both integers back to Settings
 * and sends them to the server through MessageSettingsUpdateRequest. Back navigation saves the
 * same way. The sign-remind toggle is different: it uses a boolean flag and its own
 * SetConfigRequest, and it skips the general save.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.settings.MessageSettingsUpdateRequest;
import cn.dradaria.neoshare.network.settings.SetConfigRequest;
import cn.dradaria.neoshare.profile.model.PrivacySettings;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * for message setting
 */
@Instrumented
public class MessageRemindSettingActivity extends AbstractActivity implements View.OnClickListener {
    /**
     * Log tag, used here only by the sign-remind refresh logs.
     */
    private static final String TAG = MessageRemindSettingActivity.class.getSimpleName();
    private RelativeLayout systemRl;
    private RelativeLayout commentRl;
    private RelativeLayout atRl;
    private RelativeLayout privateLetterRl;
    private RelativeLayout favorMsgRl;
    private RelativeLayout circleMsgRl;
    private RelativeLayout followMsgRl;
    private RelativeLayout soundRl;
    private RelativeLayout vibrationRl;
    private RelativeLayout nodisturbingRl;
    private RelativeLayout signRemindRl;
    private ImageView systemMessageSwitch;
    private ImageView commentMessageSwitch;
    private ImageView atSwitch;
    private ImageView favorMsgSwitch;
    private ImageView circleMsgSwitch;
    private ImageView followMsgSwitch;
    private ImageView privateLetterSwitch;
    private ImageView soundSwitch;
    private ImageView vibrationSwitch;
    private ImageView nodisturbingSwitch;
    private ImageView signRemindSwitch;
    /**
     * Working copy of every switch state, shared by the refresh methods, onClick and saveSettings.
     * Its level and code values are overwritten from Settings in loadSettings before any switch is
     * drawn.
     */
    private PrivacySettings reminderSettings = new PrivacySettings();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The agent's trace start and end calls wrap the whole of onCreate, so layout inflation
        // and view setup fall inside the measured span.
        ActivityInfo.startTraceActivity(getClass().getName());
         super.onCreate(savedInstanceState);
         setContentView(R.layout.message_remind);
         // initViews has to run after setContentView, because findViewById looks only in the
         // inflated layout and would return null before it.
         initViews();
        ActivityInfo.endTraceActivity(getClass().getName());
    }
    /**
     * Finds the eleven rows and eleven switch images, makes this activity the click listener for
     * all of them, and then draws the initial switch states.
     */
    private void initViews() {
         showBackView();
         setTitleText(R.string.remind_setting_title);

         systemRl = (RelativeLayout) findViewById(R.id.system_rl);
         commentRl = (RelativeLayout) findViewById(R.id.comment_rl);
         atRl = (RelativeLayout) findViewById(R.id.at_rl);
         privateLetterRl = (RelativeLayout) findViewById(R.id.private_letter_rl);
         soundRl = (RelativeLayout) findViewById(R.id.sound_rl);
         vibrationRl = (RelativeLayout) findViewById(R.id.vibration_rl);
         nodisturbingRl = (RelativeLayout) findViewById(R.id.nodisturbing_rl);
         favorMsgRl = (RelativeLayout) findViewById(R.id.favor_msg_rl);
         followMsgRl = (RelativeLayout) findViewById(R.id.follow_msg_rl);
         circleMsgRl = (RelativeLayout) findViewById(R.id.circle_msg_rl);
         signRemindRl = (RelativeLayout) findViewById(R.id.sign_remind_rl);

         systemMessageSwitch = (ImageView) findViewById(R.id.system_message_switch);
         commentMessageSwitch = (ImageView) findViewById(R.id.comment_message_switch);
         atSwitch = (ImageView) findViewById(R.id.at_switch);
         privateLetterSwitch = (ImageView) findViewById(R.id.private_letter_switch);
         soundSwitch = (ImageView) findViewById(R.id.sound_switch);
         vibrationSwitch = (ImageView) findViewById(R.id.vibration_switch);
         nodisturbingSwitch = (ImageView) findViewById(R.id.nodisturbing_switch);
         favorMsgSwitch = (ImageView) findViewById(R.id.favor_msg_switch);
         followMsgSwitch = (ImageView) findViewById(R.id.follow_msg_switch);
         circleMsgSwitch = (ImageView) findViewById(R.id.circle_msg_switch);
         signRemindSwitch = (ImageView) findViewById(R.id.sign_remind_switch);

         // A row and its switch image share one listener and one case in onClick, so tapping
         // either one toggles the same setting once.
         systemRl.setOnClickListener(this);
         atRl.setOnClickListener(this);
         privateLetterRl.setOnClickListener(this);
         commentRl.setOnClickListener(this);
         soundRl.setOnClickListener(this);
         vibrationRl.setOnClickListener(this);
         nodisturbingRl.setOnClickListener(this);
         favorMsgRl.setOnClickListener(this);
         followMsgRl.setOnClickListener(this);
         circleMsgRl.setOnClickListener(this);
         signRemindRl.setOnClickListener(this);

         systemMessageSwitch.setOnClickListener(this);
         atSwitch.setOnClickListener(this);
         privateLetterSwitch.setOnClickListener(this);
         commentMessageSwitch.setOnClickListener(this);
         soundSwitch.setOnClickListener(this);
         vibrationSwitch.setOnClickListener(this);
         nodisturbingSwitch.setOnClickListener(this);
         favorMsgSwitch.setOnClickListener(this);
         followMsgSwitch.setOnClickListener(this);
         circleMsgSwitch.setOnClickListener(this);
         signRemindSwitch.setOnClickListener(this);
        // This must come last, since every refresh method writes to a switch field assigned above;
        // calling it earlier would hit null fields.
        loadSettings();
     }
    /**
     * Copies the persisted level and code integers into reminderSettings, then redraws all eleven
     * switches from that object.
     */
    private void loadSettings() {
        reminderSettings.setLevel(Settings.INSTANCE.getReminderAction());
        reminderSettings.setCode(Settings.INSTANCE.getReminderMsgItem());
        refreshSystemSwitch();
        refreshAtSwitch();
        refreshPrivateLetterSwitch();
        refreshCommentSwitch();
        refreshSoundSwitch();
        refreshVibrationSwitch();
        refreshNoDisturbingSwitch();
        refreshFollowSwitch();
        refreshFavorSwitch();
        refreshCircleSwitch();
        refreshSignRemindSwitch();
    }

    @Override
    protected void onBackClick() {
        // The save runs after super.onBackClick, so it still runs while the screen closes; the
        // network request it starts is not awaited.
        super.onBackClick();
        saveSettings();
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same save path as the title-bar back button, so the last
        // state is stored whichever way the user leaves.
        super.onBackPressed();
        saveSettings();
    }
    /**
     * Writes the level and code integers to Settings first, then sends the whole reminderSettings
     * object for the current app uid. Both callbacks are empty, so a failed request changes
     * nothing: the local values stay as written and no message is shown.
     */
    private void saveSettings() {
        Settings.INSTANCE.setReminderAction(reminderSettings.getLevel());
        Settings.INSTANCE.setReminderMsgItem(reminderSettings.getCode());
        String uid = AccountPrefs.getAppUid(XApplication.getContext());
        // The request is built and executed in one expression and no reference is kept, so it
        // cannot be cancelled from this activity.
        new MessageSettingsUpdateRequest(uid, reminderSettings, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {

            }

            @Override
            public void onFail(NetworkException exception) {

            }
        }).execute();
    }

    /**
     * Each refresh method shows switch_open only when its bit reads exactly 1; any other value
     * shows switch_close. Here code bit 4 drives the comment switch.
     */
    private void refreshCommentSwitch() {
        if (reminderSettings.getCodeBit4() == 1) {
            commentMessageSwitch.setImageResource(R.drawable.switch_open);
        } else {
            commentMessageSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Code bit 0 drives the private-letter switch.
     */
    private void refreshPrivateLetterSwitch() {
        if (reminderSettings.getCodeBit0() == 1) {
            privateLetterSwitch.setImageResource(R.drawable.switch_open);
        } else {
            privateLetterSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Code bit 3 drives the @ switch.
     */
    private void refreshAtSwitch() {
        if (reminderSettings.getCodeBit3() == 1) {
            atSwitch.setImageResource(R.drawable.switch_open);
        } else {
            atSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Code bit 6 drives the system-message switch, the highest code bit used on this screen.
     */
    private void refreshSystemSwitch() {
        if (reminderSettings.getCodeBit6() == 1) {
            systemMessageSwitch.setImageResource(R.drawable.switch_open);
        } else {
            systemMessageSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Level bit 0 drives the sound switch; level bits are kept apart from the message-type code
     * bits.
     */
    private void refreshSoundSwitch() {
        if (reminderSettings.getLevelBit0() == 1) {
            soundSwitch.setImageResource(R.drawable.switch_open);
        } else {
            soundSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Level bit 1 drives the vibration switch.
     */
    private void refreshVibrationSwitch() {
        if (reminderSettings.getLevelBit1() == 1) {
            vibrationSwitch.setImageResource(R.drawable.switch_open);
        } else {
            vibrationSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Level bit 2 drives the no-disturbing switch.
     */
    private void refreshNoDisturbingSwitch() {
        if (reminderSettings.getLevelBit2() == 1) {
            nodisturbingSwitch.setImageResource(R.drawable.switch_open);
        } else {
            nodisturbingSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Code bit 2 drives the favor-message switch.
     */
    private void refreshFavorSwitch() {
        if (reminderSettings.getCodeBit2() == 1) {
            favorMsgSwitch.setImageResource(R.drawable.switch_open);
        } else {
            favorMsgSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Code bit 1 drives the follow-message switch.
     */
    private void refreshFollowSwitch() {
        if (reminderSettings.getCodeBit1() == 1) {
            followMsgSwitch.setImageResource(R.drawable.switch_open);
        } else {
            followMsgSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Code bit 5 drives the circle-message switch.
     */
    private void refreshCircleSwitch() {
        if (reminderSettings.getCodeBit5() == 1) {
            circleMsgSwitch.setImageResource(R.drawable.switch_open);
        } else {
            circleMsgSwitch.setImageResource(R.drawable.switch_close);
        }
    }

    /**
     * Sign remind is read from a boolean flag, not from a level or code bit. Each redraw also
     * writes an info log of the state it shows.
     */
    private void refreshSignRemindSwitch() {
        if (reminderSettings.isSignRemind()) {
            NeoLog.info(TAG, "initSignRemindData open");
            signRemindSwitch.setImageResource(R.drawable.switch_open);
        } else {
            NeoLog.info(TAG, "initSignRemindData close");
            signRemindSwitch.setImageResource(R.drawable.switch_close);
        }
    }
    /**
     * Central click handler for all twenty-two registered views. Each case flips one setting and
     * redraws one switch, then breaks out to the shared saveSettings call. Sign remind returns
     * early instead.
     */
    @Override
    public void onClick(View v) {
        // The click is recorded with the crash-trail agent before any state changes, so the
        // breadcrumb exists even if a later step throws.
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.sound_rl:
            case R.id.sound_switch:
                // Toggle rule used by every bit case: a bit reading 1 becomes 0, and any other
                // value becomes 1. For example, sound bit 1 becomes 0, and the switch then shows
                // switch_close.
                if (reminderSettings.getLevelBit0() == 1) {
                    reminderSettings.setLevelBit0(0);
                } else {
                    reminderSettings.setLevelBit0(1);
                }
                refreshSoundSwitch();
                break;
            case R.id.vibration_rl:
            case R.id.vibration_switch:
                if (reminderSettings.getLevelBit1() == 1) {
                    reminderSettings.setLevelBit1(0);
                } else {
                    reminderSettings.setLevelBit1(1);
                }
                refreshVibrationSwitch();
                break;
            case R.id.private_letter_rl:
            case R.id.private_letter_switch:
                if (reminderSettings.getCodeBit0() == 1) {
                    // The analytics off-event and the "msgdev" log fire only when private letter,
                    // @, comment or system is switched off. Switching them on, and toggling
                    // follow, favor or circle, sends no event.
                    UmengEventTracker.SettingEvents.messageSetOff();
                    LogUtil2.logInfoTag("msgdev", "private_letter_rl");
                    reminderSettings.setCodeBit0(0);
                } else {
                    reminderSettings.setCodeBit0(1);
                }
                refreshPrivateLetterSwitch();
                break;
            case R.id.follow_msg_rl:
            case R.id.follow_msg_switch:
                if (reminderSettings.getCodeBit1() == 1) {
                    reminderSettings.setCodeBit1(0);
                } else {
                    reminderSettings.setCodeBit1(1);
                }
                refreshFollowSwitch();
                break;
            case R.id.favor_msg_rl:
            case R.id.favor_msg_switch:
                if (reminderSettings.getCodeBit2() == 1) {
                    reminderSettings.setCodeBit2(0);
                } else {
                    reminderSettings.setCodeBit2(1);
                }
                refreshFavorSwitch();
                break;
            case R.id.at_rl:
            case R.id.at_switch:
                if (reminderSettings.getCodeBit3() == 1) {
                    LogUtil2.logInfoTag("msgdev", "at_rl");
                    UmengEventTracker.SettingEvents.messageSetOff();
                    reminderSettings.setCodeBit3(0);
                } else {
                    reminderSettings.setCodeBit3(1);
                }
                refreshAtSwitch();
                break;
            case R.id.comment_rl:
            case R.id.comment_message_switch:
                if (reminderSettings.getCodeBit4() == 1) {
                    LogUtil2.logInfoTag("msgdev", "comment_rl");
                    UmengEventTracker.SettingEvents.messageSetOff();
                    reminderSettings.setCodeBit4(0);
                } else {
                    reminderSettings.setCodeBit4(1);
                }
                refreshCommentSwitch();
                break;
            case R.id.circle_msg_rl:
            case R.id.circle_msg_switch:
                if (reminderSettings.getCodeBit5() == 1) {
                    reminderSettings.setCodeBit5(0);
                } else {
                    reminderSettings.setCodeBit5(1);
                }
                refreshCircleSwitch();
                break;
            case R.id.system_rl:
            case R.id.system_message_switch:
                if (reminderSettings.getCodeBit6() == 1) {
                    LogUtil2.logInfoTag("msgdev", "system_rl");
                    UmengEventTracker.SettingEvents.messageSetOff();
                    reminderSettings.setCodeBit6(0);
                } else {
                    reminderSettings.setCodeBit6(1);
                }
                refreshSystemSwitch();
                break;
            case R.id.sign_remind_rl:
            case R.id.sign_remind_switch:
                // Flips the boolean flag, so two taps return it to its starting value.
                if (reminderSettings.isSignRemind()) {
                    reminderSettings.setSignRemind(false);
                } else {
                    reminderSettings.setSignRemind(true);
                }
                refreshSignRemindSwitch();
                sendSignRemindRequest();
                // Returning here skips saveSettings, so a sign-remind change travels only through
                // sendSignRemindRequest and is not written to Settings here.
                return;
            case R.id.nodisturbing_rl:
            case R.id.nodisturbing_switch:
                if (reminderSettings.getLevelBit2() == 1) {
                    reminderSettings.setLevelBit2(0);
                } else {
                    reminderSettings.setLevelBit2(1);
                }
                refreshNoDisturbingSwitch();
                break;
            default:
                break;
        }
        // Reached after every break, including the default case, so a click from an unmatched id
        // also stores and uploads the current state.
        saveSettings();
    }

    /**
     * Sends the key "signRemind" with the value 1 when enabled and 0 when disabled. The callbacks
     * are empty, so the switch image keeps its new state whether or not the server accepts it.
     */
    private void sendSignRemindRequest() {
        SetConfigRequest signRemindConfigRequest = new SetConfigRequest(
                "signRemind", reminderSettings.isSignRemind() ? 1 : 0, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {

            }

            @Override
            public void onFail(NetworkException exception) {

            }
        });
        signRemindConfigRequest.execute();
    }
    @Override
    public void finish() {
        // The finish report to the agent comes after super.finish, so it is made only once
        // finishing has started.
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        // The pause is reported before super.onPause, so the agent notes it before the framework's
        // pause work.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resume is bracketed: the agent marks the start before super.onResume and the end after
        // it.
        ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        // Start tracing uses the simple class name, while the other lifecycle reports here use the
        // full name.
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        // The stop is reported after super.onStop completes.
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
