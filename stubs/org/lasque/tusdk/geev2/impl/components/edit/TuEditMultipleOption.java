package org.lasque.tusdk.geev2.impl.components.edit;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.impl.activity.TuImageResultOption;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

/** Stand-in for TuSDK geev2's option of the multi-image editor page: its modules, and the page. */
public class TuEditMultipleOption extends TuImageResultOption {
    private final List<TuEditActionType> modules = new ArrayList<TuEditActionType>();
    private boolean limitForScreen;

    public List<TuEditActionType> getModules() {
        return modules;
    }

    public void setLimitForScreen(boolean limitForScreen) {
        this.limitForScreen = limitForScreen;
    }

    @Override
    protected Class<?> getDefaultComponentClazz() {
        return TuEditMultipleFragment.class;
    }

    @Override
    protected int getDefaultRootViewLayoutId() {
        return TuEditMultipleFragment.getLayoutId();
    }

    /** A new editor page with the option's modules. */
    public TuEditMultipleFragment fragment() {
        TuEditMultipleFragment fragment = (TuEditMultipleFragment) fragmentInstance();
        fragment.setModules(new ArrayList<TuEditActionType>(modules));
        return fragment;
    }
}
