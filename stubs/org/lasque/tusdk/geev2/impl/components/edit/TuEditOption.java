package org.lasque.tusdk.geev2.impl.components.edit;

/** Stand-in for TuSDK geev2's option of the single-image editor page (the page itself is not in the tree). */
public class TuEditOption {
}
