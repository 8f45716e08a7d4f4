package org.lasque.tusdk.modules.view.widget.filter;

/** Stand-in for TuSDK's filter cell: what the bar that holds it is used for. */
public interface GroupFilterItemViewInterface {
    enum GroupFilterAction {
        ActionNormal, ActionCamera, ActionEdit
    }
}
