/*
 * Hosts the profile settings screen in one fragment container. The "isMe" extra chooses between
 * the own settings fragment and another user's fragment. For the own profile the title bar gets a
 * save action that calls the settings fragment's saveProfile. It can also show a user's avatar
 * full-screen in a dialog that closes on tap.
 */
package cn.dradaria.neoshare.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.profile.view.MineSettingFragment;
import cn.dradaria.neoshare.profile.view.OthersSettingFragment;
import cn.dradaria.neoshare.utils.AppUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Description: Profile settings activity<br>
 */
public class NewProfileSettingAcitvity extends AbstractActivity {

    /**
     * Set only when the own settings fragment is used. onNextClick relies on it, and the save
     * action is shown only in that case.
     */
    private MineSettingFragment settingsFragment;

    private ImageLoader imageLoader = ImageLoader.getInstance();


    private boolean isMe;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting); 

        Intent intent = getIntent();
        readIntentExtras(intent);
        initViews();

    }

    private void readIntentExtras(Intent intent) {
        String userId = intent.getStringExtra("userId");
        userName = intent.getStringExtra("nickName");
        // isMe defaults to true when the extra is missing.
        isMe = intent.getBooleanExtra("isMe", true);
        android.support.v4.app.Fragment restored = getSupportFragmentManager().findFragmentById(R.id.profile_group);
        // After recreation the fragment manager already holds the container's fragment. It is
        // reused instead of adding a second one, and only a MineSettingFragment is kept as
        // settingsFragment.
        if (restored != null) {
            if (restored instanceof MineSettingFragment) {
                settingsFragment = (MineSettingFragment) restored;
            }
            return;
        }
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if(isMe) {
            settingsFragment = MineSettingFragment.newInstance();
            fragmentTransaction.add(R.id.profile_group, settingsFragment);
        } else {
            OthersSettingFragment fragment = OthersSettingFragment.newInstance(userId);
            fragmentTransaction.add(R.id.profile_group, fragment);
        }
        fragmentTransaction.commit();
    }

    private void initViews() {
        showBackView();
        if(isMe) {
            setTitleText(R.string.personal_info);
            // Only the own profile shows the save action in the title bar.
            showNext3View(R.string.user_info_save);
        }else{
            setTitleText(userName);
        }
    }

  

    @Override
    protected void onNextClick() {
        settingsFragment.saveProfile();
    }
    public void showLargeAvatar(User user, ImageView imageView) {  
        // A null user shows nothing.
        if (user != null) {  
            View entryView = ((LayoutInflater) XApplication.getContext().  
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.avatar_entry, null);  
            // A full-screen black dialog without a title bar; tapping the inflated view cancels
            // it.
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);  
            dialog.setContentView(entryView);  
            ImageView imageLayout = (ImageView) entryView.findViewById(R.id.large_image);  
            Logger.log("jhf", "------------------>showLargeAvatar url: " + user.getAvatar());  
            imageLoader.displayImage(user.getAvatar(), imageLayout, AppUtils.getLargeAvatarOptions(XApplication.getContext()), null );  
            dialog.show();  
            entryView.setOnClickListener(new OnClickListener() {  
  
                @Override  
                public void onClick(View v) {  
                    dialog.cancel();  
                }  
            });  
  
        }  
    }
}
