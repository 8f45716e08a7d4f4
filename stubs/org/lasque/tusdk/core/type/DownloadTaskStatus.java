package org.lasque.tusdk.core.type;

/** Stand-in for TuSDK's download states of a package. */
public enum DownloadTaskStatus {
    StatusInit, StatusDowning, StatusDowned, StatusFailed, StatusRemoved
}
