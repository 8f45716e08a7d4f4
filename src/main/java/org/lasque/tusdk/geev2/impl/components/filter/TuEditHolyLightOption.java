/*
 * Makes TuEditHolyLightFragment and its layout the defaults this image-result option launches.
 */
package org.lasque.tusdk.geev2.impl.components.filter;

import org.lasque.tusdk.impl.activity.TuImageResultOption;

public class TuEditHolyLightOption extends TuImageResultOption {

    @Override
    protected Class<?> getDefaultComponentClazz() {
        return TuEditHolyLightFragment.class;
    }

    @Override
    protected int getDefaultRootViewLayoutId() {
        return TuEditHolyLightFragment.getLayoutId();
    }

    public TuEditHolyLightFragment fragment() {
        // The cast assumes fragmentInstance() built the default TuEditHolyLightFragment class.
        return (TuEditHolyLightFragment) fragmentInstance();
    }
}
