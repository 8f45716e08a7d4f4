/*
 * Presents user preference switches and a link to the display-mode screen. onCreate wires each
 * switch row to onClick and calls refreshSwitches, which copies five values from Settings into
 * fields and draws every switch. A click flips the value in Settings and the image at once. For
 * three of the switches it then sends the new value to the server, and a true reply reconciles
 * Settings with what was sent. Turning the recommended feed on fetches the global config and
 * adopts its recommend sign. onDestroy compares Settings with the two attention page values
 * captured at creation and broadcasts for each one that changed.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.api.GlobalConfig;
import cn.dradaria.neoshare.network.request.api.GlobalConfigRequest;
import cn.dradaria.neoshare.network.settings.CancelOneRequest;
import cn.dradaria.neoshare.network.settings.CancelThreeRequest;
import cn.dradaria.neoshare.network.settings.CancelTwoRequest;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class UserPreferenceSettingActivity extends AbstractActivity implements View.OnClickListener{
	
	/**
	 * This row opens ShowWaySettingActivity rather than toggling a value.
	 */
	private RelativeLayout firstPageShowWayLayout;
	private ImageView interestPersonSwitch;
	private ImageView recommendFeedSwitch;
	private ImageView copyrightProtectSwitch;
	private ImageView wifiWatchingSwitch;
	private ImageView searchFromPhoneSwitch;
	/**
	 * The initial values are overwritten by refreshSwitches before any read. onClick never writes
	 * these two fields, so they keep the values from creation for onDestroy to compare against.
	 */
	private boolean showInterestPerson = true;
	private boolean showRecommendFeed = true;
	/**
	 * These three fields are rewritten only by the result handlers, which set them to the value a
	 * successful request sent.
	 */
	private boolean copyrightProtect = false;
	private boolean wifiWatching = true;
    private boolean searchFromPhone = true;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_preference_setting);
		showBackView();
        setTitleText(R.string.user_preference_setting);
        
        firstPageShowWayLayout = (RelativeLayout) findViewById(R.id.first_page_show_way);
        firstPageShowWayLayout.setOnClickListener(this);
        
        interestPersonSwitch = (ImageView)findViewById(R.id.interest_person_switch);
        recommendFeedSwitch = (ImageView)findViewById(R.id.recommend_feed_switch);
        copyrightProtectSwitch = (ImageView)findViewById(R.id.copyright_protection_switch);
        wifiWatchingSwitch = (ImageView)findViewById(R.id.wifi_watching_switch);
        searchFromPhoneSwitch = (ImageView)findViewById(R.id.search_form_phone_switch);
        
        // The whole row, not only the switch image, receives the click.
        RelativeLayout root_1 = (RelativeLayout)findViewById(R.id.attentionpage_interest_person_root);
        root_1.setOnClickListener(this);
        
        RelativeLayout root_2 = (RelativeLayout)findViewById(R.id.attentionpage_recommend_feed_root);
        root_2.setOnClickListener(this);
        
        RelativeLayout root3 = (RelativeLayout)findViewById(R.id.copyright_protection_root);
        root3.setOnClickListener(this);
        
        findViewById(R.id.wifi_watching_root).setOnClickListener(this);
        findViewById(R.id.search_form_phone_root).setOnClickListener(this);
        
        // This must run after the switch ImageViews are looked up, since it draws into them.
        refreshSwitches();
        ActivityInfo.endTraceActivity(getClass().getName());
	}
	/**
	 * Loads the snapshot fields from Settings and draws each switch to match. Later clicks update
	 * Settings; the request helpers set their own field to the opposite of the value they send.
	 */
	private void refreshSwitches() {
		showInterestPerson = Settings.INSTANCE.getShowAttentionPageInterestPerson();
		showRecommendFeed = Settings.INSTANCE.getShowAttentionPageRecommendFeed();
		copyrightProtect = Settings.INSTANCE.getCopyrightProtect();
		wifiWatching = Settings.INSTANCE.getWifiWatching();
        searchFromPhone = Settings.INSTANCE.getSearchPhromPhone();
		// true shows switch_open and false shows switch_close; onClick and the result handlers use
		// the same mapping.
		if(showInterestPerson) {
			interestPersonSwitch.setImageResource(R.drawable.switch_open);
		} else {
			interestPersonSwitch.setImageResource(R.drawable.switch_close);
		}
		
		if(showRecommendFeed) {
			recommendFeedSwitch.setImageResource(R.drawable.switch_open);
		} else {
			recommendFeedSwitch.setImageResource(R.drawable.switch_close);
		}
		
		if(copyrightProtect) {
			copyrightProtectSwitch.setImageResource(R.drawable.switch_open);
		} else {
			copyrightProtectSwitch.setImageResource(R.drawable.switch_close);
		}
		
		if(wifiWatching) {
			wifiWatchingSwitch.setImageResource(R.drawable.switch_open);
		} else {
			wifiWatchingSwitch.setImageResource(R.drawable.switch_close);
		}
        
        if(searchFromPhone) {
            searchFromPhoneSwitch.setImageResource(R.drawable.switch_open);
        } else {
            searchFromPhoneSwitch.setImageResource(R.drawable.switch_close);
        }
	}

	@Override
	public void onClick(View v) {
	    // Each case reads the current value from Settings, not from the fields, so repeated taps
	    // keep alternating.
	    CrashTrail.getInstance().onClickEventEnter(v,this); 
		switch (v.getId()) {
		case R.id.first_page_show_way:
            Intent intent = new Intent(this, ShowWaySettingActivity.class);
            intent.putExtra("show_type", 0);
            startActivity(intent);
			break;
		case R.id.attentionpage_interest_person_root:
			// Only turning this option off reports an analytics event, and no server call is made
			// for it either way.
			if(Settings.INSTANCE.getShowAttentionPageInterestPerson()) {
				UmengEventTracker.SettingEvents.recommendSetOff();
				Settings.INSTANCE.setShowAttentionPageInterestPerson(false);
				interestPersonSwitch.setImageResource(R.drawable.switch_close);
			} else {
				Settings.INSTANCE.setShowAttentionPageInterestPerson(true);
				interestPersonSwitch.setImageResource(R.drawable.switch_open);
			}
			break;
		case R.id.attentionpage_recommend_feed_root:
			// This local variable shadows the field of the same name, so the creation-time value
			// that onDestroy compares against stays untouched.
			boolean showRecommendFeed = Settings.INSTANCE.getShowAttentionPageRecommendFeed();
	        NeoLog.i("UserPreferenceSettingActivityprefTag", "之前状态: "+showRecommendFeed+"现在设置: "+(showRecommendFeed ? "关闭" : "打开"));
			if(showRecommendFeed) {
				UmengEventTracker.FollowRecommendEvents.switchOff();
				Settings.INSTANCE.setShowAttentionPageRecommendFeed(false);
				recommendFeedSwitch.setImageResource(R.drawable.switch_close);
			}else {
				UmengEventTracker.FollowRecommendEvents.switchOn();
				Settings.INSTANCE.setShowAttentionPageRecommendFeed(true);
				recommendFeedSwitch.setImageResource(R.drawable.switch_open);
				// Only the change from off to on asks the server, and its reply can turn the
				// switch back off.
				requestOpenRecommendFeed();
			}
			break;
		case R.id.copyright_protection_root:
			if(Settings.INSTANCE.getCopyrightProtect()) {
				Settings.INSTANCE.setCopyrightProtect(false);
				copyrightProtectSwitch.setImageResource(R.drawable.switch_close);
			} else {
				Settings.INSTANCE.setCopyrightProtect(true);
				copyrightProtectSwitch.setImageResource(R.drawable.switch_open);
			}
			// The request is built after the toggle, so it reads and sends the new value from
			// Settings.
			requestCopyrightChange();
			break;
		case R.id.wifi_watching_root:
			if(Settings.INSTANCE.getWifiWatching()) {
				Settings.INSTANCE.setWifiWatching(false);
				wifiWatchingSwitch.setImageResource(R.drawable.switch_close);
			} else {
				Settings.INSTANCE.setWifiWatching(true);
				wifiWatchingSwitch.setImageResource(R.drawable.switch_open);
			}
			requestWifiWatchingChange();
			break;
        case R.id.search_form_phone_root:
            if(Settings.INSTANCE.getSearchPhromPhone()) {
                Settings.INSTANCE.setSearchPhromPhone(false);
                searchFromPhoneSwitch.setImageResource(R.drawable.switch_close);
            } else {
                Settings.INSTANCE.setSearchPhromPhone(true);
                searchFromPhoneSwitch.setImageResource(R.drawable.switch_open);
            }
            // The new value is sent after the toggle; a failed request leaves the toggle as the
            // user set it.
            requestSearchFromPhoneChange();
            break;
		default:
			break;
		}
	}
	
	private void requestOpenRecommendFeed(){
		// This tag is the same one given to the new request below, so a repeat tap targets the
		// earlier config request. On failure the switch stays on as the user set it.
		RequestManager.INSTANCE.cancelAllVolleyApi("open_recommend_feed");
	    ApiRequest<GlobalConfig> request  = new GlobalConfigRequest(new ResultCallback<GlobalConfig>() {
			
			@Override
			public void onSuccess(GlobalConfig result) {
				handleRecommendFeedResult(result);
		    }

			@Override
			public void onFail(NetworkException e) {	
			}
		});
		request.setTag("open_recommend_feed");
		request.execute();
	}
	
	private void handleRecommendFeedResult(GlobalConfig result){
		// Any recommend sign above zero means on. For example, after the user turns the switch on,
		// a sign of 0 writes false back to Settings and redraws the switch closed, while a sign of
		// 1 matches and changes nothing.
		boolean showRecommendFeed = (result.getRecommendSign()>0? true:false);
		if(showRecommendFeed != Settings.INSTANCE.getShowAttentionPageRecommendFeed()) {
			Settings.INSTANCE.setShowAttentionPageRecommendFeed(showRecommendFeed);
			int res = showRecommendFeed ? R.drawable.switch_open : R.drawable.switch_close;
			recommendFeedSwitch.setImageResource(res);
		}
    }
	
	/**
	 * The value is read from Settings when the request is built and carried to the callback as
	 * requested, so the reply is judged against what was actually sent even if the user taps again
	 * meanwhile.
	 */
	private void requestCopyrightChange() {
		RequestManager.INSTANCE.cancelAllVolleyApi("get_copyright_change");
		final boolean requested = Settings.INSTANCE.getCopyrightProtect();
		ApiRequest<Boolean> copyrightRequest = new CancelOneRequest(requested,new ResultCallback<Boolean>() {
			@Override
            public void onSuccess(Boolean result) {
				handleCopyrightResult(result, requested);
            }

			@Override
            public void onFail(NetworkException e) {
            }
        });

        copyrightRequest.setTag("get_copyright_change");
        copyrightRequest.execute();
    }
	
	
	/**
	 * On a true reply the snapshot field takes the value that was sent. It is written to
	 * Settings only if the two differ. A null result would throw on unboxing.
	 */
	private void handleCopyrightResult(Boolean result, boolean requested){
		if(result){
			copyrightProtect = requested;
	           // Example: true is sent, the user then toggles to false, and the reply is true.
	           // Settings now differs from the sent value, so true is written back and the switch
	           // is drawn open again.
	           if(copyrightProtect != Settings.INSTANCE.getCopyrightProtect()) {
	               Settings.INSTANCE.setCopyrightProtect(copyrightProtect);
	               int res = copyrightProtect ? R.drawable.switch_open : R.drawable.switch_close;
	               copyrightProtectSwitch.setImageResource(res);
	            }
		}
	}
	
	@Override
	protected void onDestroy() {
		// super.onDestroy runs first. Because the comparison uses the values from creation,
		// toggling an option off and back on sends nothing. A change made by
		// handleRecommendFeedResult counts the same as a click.
		super.onDestroy();
		if(Settings.INSTANCE.getShowAttentionPageInterestPerson() != showInterestPerson) {
			Intent intent = new Intent();
			// The intent carries only the action and no value.
			intent.setAction("attention_page_show_interest_person");
			this.sendBroadcast(intent);
		}
		if(Settings.INSTANCE.getShowAttentionPageRecommendFeed() != showRecommendFeed) {
			Intent intent = new Intent();
			intent.setAction("attention_page_show_recommend_feed");
			this.sendBroadcast(intent);
		}
	}
	
	private void requestWifiWatchingChange() {
		// This follows the same pattern as requestCopyrightChange under its own tag: the sent
		// value is captured and reconciled on a true reply.
		RequestManager.INSTANCE.cancelAllVolleyApi("change_wifi_watching");
		final boolean requested = Settings.INSTANCE.getWifiWatching();
		ApiRequest<Boolean> wifiWatchRequest = new CancelThreeRequest(requested,new ResultCallback<Boolean>() {
			@Override
            public void onSuccess(Boolean result) {
				handleWifiWatchingResult(result, requested);
            }

			@Override
            public void onFail(NetworkException e) {
            }
        });

		wifiWatchRequest.setTag("change_wifi_watching");
		wifiWatchRequest.execute();
    }
	
	private void handleWifiWatchingResult(Boolean result, boolean requested){
		// A false reply leaves Settings and the switch as the click set them.
		if(result){
			wifiWatching = requested;
			if(wifiWatching != Settings.INSTANCE.getWifiWatching()) {
			    Settings.INSTANCE.setWifiWatching(wifiWatching);
			    int res = wifiWatching ? R.drawable.switch_open : R.drawable.switch_close;
	            wifiWatchingSwitch.setImageResource(res);
	         }
		}
	}

    private void requestSearchFromPhoneChange() {
        // Same pattern again: the captured value travels with the request and a failure is
        // ignored.
        RequestManager.INSTANCE.cancelAllVolleyApi("change_search_from_phone");
        final boolean requested = Settings.INSTANCE.getSearchPhromPhone();
        ApiRequest<Boolean> findFriendsRequest = new CancelTwoRequest(requested, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                handleSearchFromPhoneResult(result, requested);
            }

            @Override
            public void onFail(NetworkException e) {
            }
        });

        findFriendsRequest.setTag("change_search_from_phone");
        findFriendsRequest.execute();
    }

    private void handleSearchFromPhoneResult(Boolean result, boolean requested) {
        // As with the other handlers, only a true reply rewrites the field and, if it differs,
        // Settings and the switch image.
        if (result) {
            searchFromPhone = requested;
            if (searchFromPhone != Settings.INSTANCE.getSearchPhromPhone()) {
                Settings.INSTANCE.setSearchPhromPhone(searchFromPhone);
                int res = searchFromPhone ? R.drawable.switch_open : R.drawable.switch_close;
                searchFromPhoneSwitch.setImageResource(res);
            }
        }
    }

    @Override
    public void finish() {
    	// The tracing hook reports after the framework has finished the activity.
    	super.finish();
    	ActivityInfo.finishActivity(getClass().getName());
    }
    @Override
    public void onPause() {
    	// onPause reports before super and onStop reports after it, while onResume and onStart
    	// wrap their super calls with begin and end hooks.
    	ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }
    @Override
    public void onResume() {
    	ActivityInfo.resumeActivity(getClass().getName(), getClass()
			.getName());
    	super.onResume();
    	ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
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
