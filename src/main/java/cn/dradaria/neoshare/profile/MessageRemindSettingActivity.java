/*
 * Settings screen with six notification toggles: system, comment, mention, private letter, sound
 * and vibration. Each toggle's value lives in AppSettings.INSTANCE, and the screen keeps no state
 * of its own. A tap on a row or on its switch image reaches one onClick case, which writes the
 * negated stored value and then redraws the icon from AppSettings. Turning any of the four remind
 * toggles off records messageSetOff. Changing the system toggle also redraws every switch and
 * sends the pushmsg_change broadcast.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppSettings;
import cn.dradaria.neoshare.R;

/**
 * 消息提醒设置
 */
public class MessageRemindSettingActivity extends AbstractActivity implements View.OnClickListener{

    /**
     * Whole-row containers; a tap anywhere in a row toggles its setting.
     */
    private RelativeLayout systemLayout;
    private RelativeLayout commentLayout;
    private RelativeLayout atLayout;
    private RelativeLayout privateLetterLayout;
    private RelativeLayout soundLayout;
    private RelativeLayout vibrationLayout;
    /**
     * Images that show each setting as the switch_open or switch_close drawable.
     */
    private ImageView systemSwitch;
    private ImageView commentSwitch;
    private ImageView atSwitch;
    private ImageView privateLetterSwitch;
    private ImageView soundSwitch;
    private ImageView vibrationSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_remind);
        showBackView();
        setTitleText(R.string.remind_setting_title);
        systemLayout = (RelativeLayout)findViewById(R.id.system_rl);
        commentLayout = (RelativeLayout)findViewById(R.id.comment_rl);
        atLayout = (RelativeLayout)findViewById(R.id.at_rl);
        privateLetterLayout = (RelativeLayout)findViewById(R.id.private_letter_rl);
        soundLayout = (RelativeLayout)findViewById(R.id.sound_rl);
        vibrationLayout = (RelativeLayout)findViewById(R.id.vibration_rl);
        
        systemSwitch = (ImageView)findViewById(R.id.system_message_switch);
        commentSwitch = (ImageView)findViewById(R.id.comment_message_switch);
        atSwitch = (ImageView)findViewById(R.id.at_switch);
        privateLetterSwitch = (ImageView)findViewById(R.id.private_letter_switch);
        soundSwitch = (ImageView)findViewById(R.id.sound_switch);
        vibrationSwitch = (ImageView)findViewById(R.id.vibration_switch);
        
        systemLayout.setOnClickListener(this);
        atLayout.setOnClickListener(this);
        privateLetterLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        soundLayout.setOnClickListener(this);
        vibrationLayout.setOnClickListener(this);
        
        // The switch images get the same listener as their rows, so a tap on either reaches the
        // same case in onClick.
        systemSwitch.setOnClickListener(this);
        atSwitch.setOnClickListener(this);
        privateLetterSwitch.setOnClickListener(this);
        commentSwitch.setOnClickListener(this);
        soundSwitch.setOnClickListener(this);
        vibrationSwitch.setOnClickListener(this);
        // Draws every switch from the stored settings, so the screen opens showing the persisted
        // values.
        refreshAllSwitches();
    }

    /**
     * Draws the system switch inline and delegates the other five to their own refresh helpers.
     */
    private void refreshAllSwitches() {
        if (AppSettings.INSTANCE.isSystemRemindEnabled()) {
            systemSwitch.setImageResource(R.drawable.switch_open);
        } else {
            systemSwitch.setImageResource(R.drawable.switch_close);
        }
        refreshAtSwitch();
        refreshPrivateLetterSwitch();
        refreshCommentSwitch();
        refreshSoundSwitch();
        refreshVibrationSwitch();
    }

    /**
     * Each refresh helper reads the value back from AppSettings instead of tracking it locally, so
     * the icon always reflects what was written.
     */
    private void refreshCommentSwitch() {
        if (AppSettings.INSTANCE.isCommentRemindEnabled()) {
            commentSwitch.setImageResource(R.drawable.switch_open);
        } else {
            commentSwitch.setImageResource(R.drawable.switch_close);
        }
    }
    private void refreshPrivateLetterSwitch() {
        if (AppSettings.INSTANCE.isPrivateLetterRemindEnabled()) {
            privateLetterSwitch.setImageResource(R.drawable.switch_open);
        } else {
            privateLetterSwitch.setImageResource(R.drawable.switch_close);
        }
    }
    private void refreshAtSwitch() {
        if (AppSettings.INSTANCE.isAtRemindEnabled()) {
            atSwitch.setImageResource(R.drawable.switch_open);
        } else {
            atSwitch.setImageResource(R.drawable.switch_close);
        }
    }
	private void refreshSoundSwitch(){
		 if (AppSettings.INSTANCE.isSoundEnabled()) {
			 soundSwitch.setImageResource(R.drawable.switch_open);
	        } else {
	        	soundSwitch.setImageResource(R.drawable.switch_close);
	        }
	}
	private void refreshVibrationSwitch(){
		 if (AppSettings.INSTANCE.isVibrationEnabled()) {
			 vibrationSwitch.setImageResource(R.drawable.switch_open);
	        } else {
	        	vibrationSwitch.setImageResource(R.drawable.switch_close);
	        }
	}
		
    @Override
    public void onClick(View v) {
        // Each case reads the current value and writes its opposite. For example, with comment
        // reminders enabled, a tap logs "comment_rl", records messageSetOff, stores false and
        // redraws the comment switch as switch_close. Turning a toggle back on records nothing.
        switch (v.getId()) {
            case R.id.system_rl:
            case R.id.system_message_switch:
                if (AppSettings.INSTANCE.isSystemRemindEnabled()) {
                    AppLog.info("zpy", "system_rl");
                    UmengEventTracker.SettingEvents.messageSetOff();
                    AppSettings.INSTANCE.setSystemRemindEnabled(false);
                } else {
                    AppSettings.INSTANCE.setSystemRemindEnabled(true);
                }
                // After a system toggle, every switch is redrawn rather than only the system one.
                refreshAllSwitches();
                // Only the system toggle announces its change to other components, through the
                // pushmsg_change broadcast. The other toggles just write AppSettings.
                Intent intent = new Intent();
                intent.setAction("cn.dradaria.neoshare.message.pushmsg_change");
                sendBroadcast(intent);
                break;
            case R.id.comment_rl:
            case R.id.comment_message_switch:
                if (AppSettings.INSTANCE.isCommentRemindEnabled()) {
                    AppLog.info("zpy", "comment_rl");
                    UmengEventTracker.SettingEvents.messageSetOff();
                    AppSettings.INSTANCE.setCommentRemindEnabled(false);
                } else {
                    AppSettings.INSTANCE.setCommentRemindEnabled(true);
                }
                refreshCommentSwitch();
                break;
            case R.id.at_rl:
            case R.id.at_switch:
                if (AppSettings.INSTANCE.isAtRemindEnabled()) {
                    AppLog.info("zpy", "at_rl");
                    UmengEventTracker.SettingEvents.messageSetOff();
                    AppSettings.INSTANCE.setAtRemindEnabled(false);
                } else {
                    AppSettings.INSTANCE.setAtRemindEnabled(true);
                }
                refreshAtSwitch();
                break;

            case R.id.private_letter_rl:
            case R.id.private_letter_switch:
                if (AppSettings.INSTANCE.isPrivateLetterRemindEnabled()) {
                    UmengEventTracker.SettingEvents.messageSetOff();
                    AppLog.info("zpy", "private_letter_rl");
                    AppSettings.INSTANCE.setPrivateLetterRemindEnabled(false);
                } else {
                    AppSettings.INSTANCE.setPrivateLetterRemindEnabled(true);
                }
                refreshPrivateLetterSwitch();
                break;

            case R.id.sound_rl:
            case R.id.sound_switch:
                // Sound and vibration flip without logging or recording messageSetOff, unlike the
                // four remind toggles.
                if(AppSettings.INSTANCE.isSoundEnabled()){
                    AppSettings.INSTANCE.setSoundEnabled(false);
                }else{
                    AppSettings.INSTANCE.setSoundEnabled(true);
                }
                refreshSoundSwitch();
                break;
                
            case R.id.vibration_rl:
            case R.id.vibration_switch:
                if(AppSettings.INSTANCE.isVibrationEnabled()){
                    AppSettings.INSTANCE.setVibrationEnabled(false);
                }else{
                    AppSettings.INSTANCE.setVibrationEnabled(true);
                }
                refreshVibrationSwitch();
                break;

            // Clicks on any other view are ignored.
            default:
                break;
        }
    }

}
