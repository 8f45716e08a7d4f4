/*
 * Holds update settings such as the package URL, channel, check and retry intervals and install
 * flags. An instance is built through the nested Builder or recreated from a Parcel. build fills
 * in missing listeners before calling the private constructor, so objects from the Builder have
 * non-null listeners. writeToParcel and the Parcel constructor must list fields in the same order
 * and types. The two listeners are not parcelled, so an instance read back from a Parcel has null
 * listeners.
 */
package cn.dradaria.upgrade.api;

import android.os.Parcel;
import android.os.Parcelable;

public class NubiaUpdateConfiguration implements Parcelable {
   /**
    * The platform uses this to recreate single instances and arrays from a Parcel.
    */
   public static final Creator<NubiaUpdateConfiguration> CREATOR = new Creator<NubiaUpdateConfiguration>() {
    @Override
    public NubiaUpdateConfiguration createFromParcel(Parcel parcel) {
        return new NubiaUpdateConfiguration(parcel);
    }

    @Override
    public NubiaUpdateConfiguration[] newArray(int size) {
        return new NubiaUpdateConfiguration[size];
    }
};

    /**
     * Mutable builder whose defaults reach the built object when no setter is called, for example
     * checkInterval -1, retryInterval 1000, notifyMode -1 and an empty description and title.
     */
    public static class Builder {
        private boolean autoDownload = false;
        private String channel;
        private UpgradeMessage checkListener;
        private long checkInterval = -1L;
        private boolean forceUpdate = false;
        private UpgradeMessage installListener;
        private String apkUrl;
        private int notifyMode = -1;
        private long retryInterval = 1000L;
        private boolean silentInstall = false;
        private String updateDescription = "";
        private String updateTitle = "";
        private boolean wifiOnly = false;

        public Builder setAutoDownload(boolean isAutoDownload) {
            this.autoDownload = isAutoDownload;
            return this;
        }

        public Builder setForceUpdate(boolean force) {
            this.forceUpdate = force;
            return this;
        }

        /**
         * Deprecated setters still store their values, and those values are still parcelled.
         */
        @Deprecated
        public Builder setSilentInstall(boolean install) {
            this.silentInstall = install;
            return this;
        }

        public Builder setApkUrl(String url) {
            this.apkUrl = url;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        @Deprecated
        public Builder setNotifyMode(int mode) {
            this.notifyMode = mode;
            return this;
        }

        public Builder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        @Deprecated
        public Builder setUpdateDescription(String desc) {
            this.updateDescription = desc;
            return this;
        }

        public Builder setCheckInterval(long interval) {
            this.checkInterval = interval;
            return this;
        }

        @Deprecated
        public Builder setRetryInterval(long retry) {
            this.retryInterval = retry;
            return this;
        }

        public Builder setCheckListener(UpgradeMessage listener) {
            this.checkListener = listener;
            return this;
        }

        public Builder setInstallListener(UpgradeMessage listener) {
            this.installListener = listener;
            return this;
        }

        /**
         * Each call builds a new object from the current values, so one builder can produce
         * several configurations.
         */
        public NubiaUpdateConfiguration build() {
            checkValues();
            return new NubiaUpdateConfiguration(this);
        }

        /**
         * Replaces null listeners with UpgradeMessage.EmptyMessage so callers can notify without
         * null checks. It also changes the builder itself, so later builds reuse the same
         * placeholder instances.
         */
        private void checkValues() {
            if (this.checkListener == null) {
                this.checkListener = new UpgradeMessage.EmptyMessage();
            }
            if (this.installListener == null) {
                this.installListener = new UpgradeMessage.EmptyMessage();
            }
        }
    }

    private UpgradeMessage checkListener;
    private String channel;
    private long checkInterval = -1L;
    private boolean autoDownload = false;
    private boolean forceUpdate = false;
    private UpgradeMessage installListener;
    private String apkUrl;
    private boolean silentInstall = false;
    private int notifyMode = -1;
    private long retryInterval = 1000L;
    private String updateDescription = "";
    private String updateTitle = "";
    private boolean wifiOnly = false;

    /**
     * Reads fields in exactly the order writeToParcel writes them: three flag bytes, channel,
     * notifyMode, the wifi byte, description, title, URL, then two longs. A byte of 0 means false
     * and any other value means true. Both listeners stay null.
     */
    protected NubiaUpdateConfiguration(Parcel parcel) {
        this.forceUpdate = false;
        this.autoDownload = false;
        this.silentInstall = false;
        this.notifyMode = -1;
        this.wifiOnly = false;
        this.updateTitle = "";
        this.checkInterval = -1;
        this.retryInterval = 1000;
        this.forceUpdate = parcel.readByte() != (byte) 0;
        this.autoDownload = parcel.readByte() != (byte) 0;
        this.silentInstall = parcel.readByte() != (byte) 0;
        this.channel = parcel.readString();
        this.notifyMode = parcel.readInt();
        this.wifiOnly = parcel.readByte() != (byte) 0;
        this.updateDescription = parcel.readString();
        this.updateTitle = parcel.readString();
        this.apkUrl = parcel.readString();
        this.checkInterval = parcel.readLong();
        this.retryInterval = parcel.readLong();
    }

    /**
     * Copies every builder value, including both listeners, which checkValues has already made
     * non-null.
     */
    private NubiaUpdateConfiguration(Builder builder) {
        this.forceUpdate = false;
        this.autoDownload = false;
        this.silentInstall = false;
        this.notifyMode = -1;
        this.wifiOnly = false;
        this.updateTitle = "";
        this.checkInterval = -1;
        this.retryInterval = 1000;
        this.autoDownload = builder.autoDownload;
        this.forceUpdate = builder.forceUpdate;
        this.silentInstall = builder.silentInstall;
        this.channel = builder.channel;
        this.notifyMode = builder.notifyMode;
        this.wifiOnly = builder.wifiOnly;
        this.updateDescription = builder.updateDescription;
        this.apkUrl = builder.apkUrl;
        this.checkInterval = builder.checkInterval;
        this.updateTitle = builder.updateTitle;
        this.retryInterval = builder.retryInterval;
        this.checkListener = builder.checkListener;
        this.installListener = builder.installListener;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public String getApkUrl() {
        return this.apkUrl;
    }

    /**
     * Returns -1 when setCheckInterval was never called.
     */
    public long getCheckInterval() {
        return this.checkInterval;
    }

    public long getRetryInterval() {
        return this.retryInterval;
    }

    public int getNotifyMode() {
        return this.notifyMode;
    }

    public String getChannel() {
        return this.channel;
    }

    public boolean getForceUpdate() {
        return this.forceUpdate;
    }

    public boolean getAutoDownload() {
        return this.autoDownload;
    }

    public boolean getSilentInstall() {
        return this.silentInstall;
    }

    public String getUpdateDescription() {
        return this.updateDescription;
    }

    public String getUpdateTitle() {
        return this.updateTitle;
    }

    public UpgradeMessage getCheckListener() {
        return this.checkListener;
    }

    public UpgradeMessage getInstallListener() {
        return this.installListener;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as one byte; for example, forceUpdate true with autoDownload and
        // silentInstall false writes 1, 0, 0.
        dest.writeByte(this.forceUpdate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.autoDownload ? (byte) 1 : (byte) 0);
        dest.writeByte(this.silentInstall ? (byte) 1 : (byte) 0);
        // Any of channel, description, title or URL that is null comes back as null, because
        // writeString and readString carry null through.
        dest.writeString(this.channel);
        dest.writeInt(this.notifyMode);
        dest.writeByte(this.wifiOnly ? (byte) 1 : (byte) 0);
        dest.writeString(this.updateDescription);
        dest.writeString(this.updateTitle);
        dest.writeString(this.apkUrl);
        // The two longs come last, so a new field must be added at the same position here and in
        // the Parcel constructor.
        dest.writeLong(this.checkInterval);
        dest.writeLong(this.retryInterval);
    }
}
