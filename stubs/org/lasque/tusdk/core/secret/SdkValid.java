package org.lasque.tusdk.core.secret;

/**
 * Stand-in for TuSDK's licence check. No licence server or licence file can be had here, so the
 * paid features that it unlocks (smudge) stay off.
 */
public class SdkValid {
    public static final SdkValid shared = new SdkValid();

    public boolean smudgeEnabled() {
        return false;
    }
}
