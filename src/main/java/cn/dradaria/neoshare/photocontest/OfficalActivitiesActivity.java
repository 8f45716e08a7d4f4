/*
 * Hosts the photo contest list: sets the title and back button, then adds a PhotoContestFragment
 * only on first creation, since after recreation the fragment manager restores the existing one.
 */
package cn.dradaria.neoshare.photocontest;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;

public class OfficalActivitiesActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offical_activity_layout);
		setTitleText(R.string.photo_contest);
		showBackView();
		
		if (savedInstanceState == null) {
			PhotoContestFragment pcf = new PhotoContestFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.offical_act, pcf);
			transaction.commit();
		}
		
	}

}
