/*
 * Hosts a PhotoListFragment in the photo_view container, choosing its argument and title from the
 * intent's "type" extra, and scrolls that fragment to the top when the title is tapped.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;

public class NearbyPhotoActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearphoto);
		initActionBar();
		Intent intent = getIntent();
		PhotoListFragment fragment = null;
		String type = intent.getStringExtra("type");
		// "latest" builds the fragment with 2 and "hotphoto" with 4, each with its own title.
		if ("latest".equals(type)) {
		    setTitleText(getString(R.string.look_around));
			fragment = PhotoListFragment.newInstance(2);
		} else if ("hotphoto".equals(type)) {
		    setTitleText(getString(R.string.casually_stroll));
			fragment = PhotoListFragment.newInstance(4);	
		}
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.photo_view, fragment);
		transaction.commit();

	}
	
	@Override
	protected final void onTitleClick() {
	    super.onTitleClick();
	    // Looked up by container id, so it is the fragment added in onCreate.
	    PhotoListFragment fgmt = (PhotoListFragment) getSupportFragmentManager().findFragmentById(R.id.photo_view);
	    fgmt.scrollToTop();
    }

}
