/*
 * Base activity that switches between fragments in one container by hiding the current fragment
 * and then showing or adding the requested one, so earlier fragments keep their views instead of
 * being replaced. A list of weak references records every fragment this class has added, and
 * showFragmentIn uses it to choose between show and add. The destroyed flag, set in onDestroy,
 * stops any further switching. replaceFragment is a separate path that replaces and pushes to the
 * back stack without touching currentFragment or the tracking list.
 */
package cn.dradaria.neoshare.framework;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 框架的最基本的Activity, 具备向Activity中添加Fragment的请求的能力
 *
 */
public abstract class NeoBaseActivity extends AbstractActivity {

	/**
	 * Set in onDestroy; showFragmentIn reads it to refuse new transactions once teardown has
	 * begun.
	 */
	protected boolean destroyed;
	private Fragment currentFragment;
	/**
	 * Weak references, so this list does not keep fragments alive; a collected entry returns null
	 * and then never matches a real fragment.
	 */
	private  List<WeakReference<Fragment>> fragmentRefs;
	
	public NeoBaseActivity(){
	}
	
	public void showFragment(NeoObserverFragment fragment) {
		// by default, we use the only container.
		showFragmentIn(fragment, R.id.fragment_container);
	}

	public void showFragmentIn(NeoObserverFragment fragment, int container) {
		
		// We won't show fragments if the activity is going to destroy, or has already destroyed.
		if(isFinishing() || destroyed) return;
		// Asking for the fragment already on screen does nothing, so no useless hide/show
		// transaction is committed.
		if (fragment.equals(currentFragment)) return;
		
		// Adding a fragment the manager already holds throws, so a known fragment is only shown
		// again. The tracking check also covers a fragment whose add was committed but has not run
		// yet, because isAdded can still be false then.
		if(fragment.isAdded() || isTrackedFragment(fragment)){
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if( currentFragment != null ){
				transaction.hide(currentFragment);
			}
			// commitAllowingStateLoss lets the switch go through even after state was saved, at
			// the cost of losing it if the activity is recreated.
			transaction.show(fragment).commitAllowingStateLoss();
		}else{
			// should add fragment
			if( currentFragment != null ){
				getSupportFragmentManager().beginTransaction().hide(currentFragment).add(container, fragment).commitAllowingStateLoss();
			}else{
				getSupportFragmentManager().beginTransaction().add(container, fragment).commitAllowingStateLoss();
			}	
			// Recorded right after the commit, so a second request before the transaction runs
			// takes the show branch instead of adding the fragment twice.
			trackFragment(fragment);
		}
		currentFragment = fragment;
	}

	public void trackFragment(Fragment fragment ){
		if( fragment == null ) return;
		if( fragmentRefs == null ){
			fragmentRefs = new ArrayList<WeakReference<Fragment>> ();
		}
		fragmentRefs.add(new WeakReference<Fragment>(fragment));
	}
	
	protected boolean isTrackedFragment(Fragment fragment){
		if( fragmentRefs == null || fragmentRefs.size() == 0 ) return false;
		
		// Scans from newest to oldest and compares by identity, not equals.
		for( int i = fragmentRefs.size() - 1; i >= 0; i-- ){
			if( fragmentRefs.get(i).get() == fragment ){
				return true;
			}
		}
		return false;
	}
	
	public boolean isDestroyedState() {
		return destroyed;
	}

	@Override
	protected void onDestroy() {
		// Raised before super.onDestroy, so any fragment switch triggered during teardown is
		// already refused.
		destroyed = true;
		super.onDestroy();
		
		if( fragmentRefs != null ){
			fragmentRefs.clear();
		}
	}

	/**
	 * Replaces the container's content, tags the fragment with its class simple name and pushes it
	 * to the back stack. It returns the commit's back-stack id.
	 */
	protected int replaceFragment(int id, Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction
				.replace(id, fragment, fragment.getClass().getSimpleName());
		transaction.addToBackStack(null);
		return transaction.commitAllowingStateLoss();
	}
}
