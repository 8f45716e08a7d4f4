package org.lasque.tusdk.geev2.impl.components.filter;

import org.lasque.tusdk.impl.activity.TuFragment;

/** Stand-in for TuSDK geev2's online filter store page (TuSDK's servers are not reachable; not rebuilt). */
public class TuFilterOnlineFragment extends TuFragment {
}
