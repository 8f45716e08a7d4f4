package org.lasque.tusdk.core.seles.tusdk;

/** Stand-in for TuSDK's filtered image view: its background colour. */
public interface FilterImageViewInterface {
    void setImageBackgroundColor(int color);
}
