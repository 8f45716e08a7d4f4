package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppSettings;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.net.base.Request;
import cn.dradaria.neoshare.net.api.setting.ConfigRequest;
import cn.dradaria.neoshare.net.api.setting.ConfigResponse;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.service.CircleService;

public class UserPreferenceSettingActivity extends AbstractActivity implements View.OnClickListener {
    
    /**
     * 1首页风格切换
     * 2感兴趣的人开关
     * 3推荐开关
     * 4版权保护开关
     */
    private ImageView interestPersonSwitch;
    /**
     * The value when the screen opened. Clicks never update it, so onDestroy can compare it with
     * the stored setting to detect a change.
     */
    private boolean interestPersonEnabled = true;
    
    ImageView recommendFeedSwitch;
    /**
     * The recommend-feed value when the screen opened. It is kept only for the comparison in
     * onDestroy.
     */
    private boolean recommendFeedEnabled = true;
    
    ImageView copyrightProtectionSwitch;
    /**版权保护开关*/
    boolean copyrightProtectionEnabled = false;

    private RelativeLayout showWayRow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_preference_setting);
        showBackView();
        setTitleText(R.string.user_preference_setting);
        showWayRow = (RelativeLayout) findViewById(R.id.first_page_show_way);
        showWayRow.setOnClickListener(this);
        
        interestPersonSwitch = (ImageView) findViewById(R.id.interest_person_switch); 
        recommendFeedSwitch = (ImageView) findViewById(R.id.recommend_feed_switch); 
        copyrightProtectionSwitch = (ImageView) findViewById(R.id.copyright_protection_switch);
        ((RelativeLayout) findViewById(R.id.attentionpage_interest_person_root)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.attentionpage_recommend_feed_root)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.copyright_protection_root)).setOnClickListener(this);
        
        // The switch images are drawn from these stored values, not from the field defaults above.
        interestPersonEnabled = AppSettings.INSTANCE.isInterestPersonShown();
        recommendFeedEnabled = AppSettings.INSTANCE.isRecommendFeedShown();
        copyrightProtectionEnabled = AppSettings.INSTANCE.isCopyrightProtectionEnabled();
        if (interestPersonEnabled) {
            interestPersonSwitch.setImageResource(R.drawable.switch_open);
        } else {
            interestPersonSwitch.setImageResource(R.drawable.switch_close);
        }
        
        if (recommendFeedEnabled) {
            recommendFeedSwitch.setImageResource(R.drawable.switch_open);
        } else {
            recommendFeedSwitch.setImageResource(R.drawable.switch_close);
        }
        
        if (copyrightProtectionEnabled) {
            copyrightProtectionSwitch.setImageResource(R.drawable.switch_open);
        } else {
            copyrightProtectionSwitch.setImageResource(R.drawable.switch_close);
        }
        
    }

    /**
     * Each branch reads the current value from AppSettings rather than from the fields, so
     * repeated taps always flip the stored state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_page_show_way:
                Intent intent = new Intent(this, ShowWaySettingActivity.class);
                // show_type 0 is passed as it stands to ShowWaySettingActivity.
                intent.putExtra("show_type", 0);
                startActivity(intent);
                break;
            case R.id.attentionpage_interest_person_root:
                if (AppSettings.INSTANCE.isInterestPersonShown()) {
                    // The statistics event is recorded only when the switch goes off.
                    Statistics.interestPerson.onSwitchOff();
                    AppSettings.INSTANCE.setInterestPersonShown(false);
                    interestPersonSwitch.setImageResource(R.drawable.switch_close);
                } else {
                    AppSettings.INSTANCE.setInterestPersonShown(true);
                    interestPersonSwitch.setImageResource(R.drawable.switch_open);
                }
                break;
            case R.id.attentionpage_recommend_feed_root:
                if (AppSettings.INSTANCE.isRecommendFeedShown()) {
                    // The recommend-feed events are tracked in both directions, unlike the
                    // interest-person switch.
                    UmengEventTracker.FollowRecommendEvents.switchOff();
                    AppSettings.INSTANCE.setRecommendFeedShown(false);
                    recommendFeedSwitch.setImageResource(R.drawable.switch_close);
                } else {
                    UmengEventTracker.FollowRecommendEvents.switchOn();
                    AppSettings.INSTANCE.setRecommendFeedShown(true);
                    recommendFeedSwitch.setImageResource(R.drawable.switch_open);
                    // Cancelling the tagged request first means rapid taps leave at most one
                    // pending reply. Turning the feed off sends no request.
                    CircleService.INSTANCE.cancelRequest("open_recommend_feed");
                    Request<ConfigResponse> recommendFeedRequest = new ConfigRequest(new ResultCallback() {

                        @Override
                        public void onSuccess(Object result) {
                            // A flag above zero means enabled, and the server answer wins. For
                            // example, a flag of 0 after the user turned the feed on stores false
                            // and redraws the switch closed.
                            boolean enabled = ((ConfigResponse) result).getRecommendFeedFlag() > 0;
                            if (enabled != AppSettings.INSTANCE.isRecommendFeedShown()) {
                                AppSettings.INSTANCE.setRecommendFeedShown(enabled);
                                int res = enabled ? R.drawable.switch_open : R.drawable.switch_close;
                                recommendFeedSwitch.setImageResource(res);
                            }
                        }

                        @Override
                        public void onFail(NetworkException error) {
                            
                        }
                        
                    });
                    recommendFeedRequest.setTag("open_recommend_feed");
                    recommendFeedRequest.execute();
                }
                break;
            case R.id.copyright_protection_root:
                if (AppSettings.INSTANCE.isCopyrightProtectionEnabled()) {
                    AppSettings.INSTANCE.setCopyrightProtectionEnabled(false);
                    copyrightProtectionSwitch.setImageResource(R.drawable.switch_close);
                } else {
                    AppSettings.INSTANCE.setCopyrightProtectionEnabled(true);
                    copyrightProtectionSwitch.setImageResource(R.drawable.switch_open);
                }
                CircleService.INSTANCE.cancelRequest("get_copyright_change");
                // The request is built from the setting just toggled, so each tap asks the server
                // for the state now shown.
                final boolean requested = AppSettings.INSTANCE.isCopyrightProtectionEnabled();
                Request<Boolean> copyrightRequest = new CopyrightChangeRequest(requested,
                        new ResultCallback() {
                    
                    @Override
                    public void onSuccess(Object result) {
                        // A false reply changes nothing, so the toggled value stays.
                        if ((Boolean) result) {
                            // On a true reply the field takes the requested value. The
                            // setting and switch image are rewritten only if they disagree with
                            // it.
                            copyrightProtectionEnabled = requested;
                            if (copyrightProtectionEnabled != AppSettings.INSTANCE.isCopyrightProtectionEnabled()) {
                                AppSettings.INSTANCE.setCopyrightProtectionEnabled(copyrightProtectionEnabled);
                                int res = copyrightProtectionEnabled ? R.drawable.switch_open : R.drawable.switch_close;
                                copyrightProtectionSwitch.setImageResource(res);
                            }
                        }
                    }
                    
                    @Override
                    public void onFail(NetworkException error) {
                        AppSettings.INSTANCE.setCopyrightProtectionEnabled(!requested);
                        copyrightProtectionSwitch.setImageResource(!requested ? R.drawable.switch_open : R.drawable.switch_close);
                    }
                });
                copyrightRequest.setTag("get_copyright_change");
                copyrightRequest.execute();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppSettings.INSTANCE.isInterestPersonShown() != interestPersonEnabled) {
            Intent intent = new Intent();
            intent.setAction("attention_page_show_interest_person");
            this.sendBroadcast(intent);
        }
        if (AppSettings.INSTANCE.isRecommendFeedShown() != recommendFeedEnabled) {
            Intent intent = new Intent();
            intent.setAction("attention_page_show_recommend_feed");
            this.sendBroadcast(intent);
        }
    }

}
