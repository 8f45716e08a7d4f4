package org.lasque.tusdk.core.network;

/** Stand-in for TuSDK's downloaded package: its id. */
public class TuSdkDownloadItem {
    public long id;
}
