/*
 * Abstract fragment type that showFragmentIn accepts, adding two empty hooks subclasses can
 * override.
 */
package cn.dradaria.neoshare.framework;

import cn.dradaria.neoshare.base.NeoBaseFragment;

public abstract class NeoObserverFragment extends NeoBaseFragment  {

	public void onFragmentVisible() {
	}
	
	public void onFragmentShown(NeoObserverFragment from){
		
	}

}
