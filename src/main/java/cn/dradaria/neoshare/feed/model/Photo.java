/*
 * Describes one picture of a feed: its file on the device, its server addresses for the thumb,
 * detail, origin and several sized variants, its upload state, and its EXIF data. The thumb,
 * detail and origin getters prefer the server address and fall back to the local file only when
 * that file exists, while getDisplayPath prefers local copies. When ossDeal is 1, getDisplayUrl
 * picks a sized variant by width, and each variant falls back to the next larger one, ending at
 * the detail path. Identity rests on photoId, a random UUID at construction that setPhotoId or
 * setId can replace. The Parcel constructor reads fields in the order writeToParcel writes them.
 */
package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.db.PhotoDao;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.exif.ExifReader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class Photo extends Attachment implements Parcelable {
    /**
     * The local file path; getUrl, setUrl, getPath and setLocalPath all read or write this field.
     */
    private String localPath;
    private String thumbUrl;
    private String detailUrl;
    private int detailWidth;
    private int detailHeight;
    private String originUrl;
    private String feedId;
    /**
     * Set to a random UUID by the no-arg constructor and to the parceled value by the Parcel
     * constructor.
     */
    private String photoId = "";
    private State state;
    private float progress = 0;
    private ExifInfo exifInfo;
    private String compressLocalPath;
    private long sendedSize;
    /**
     * A separate id for the compressed copy, returned by getEffectivePhotoId when compress is set
     * and used as the row key by saveExifInfo.
     */
    private String compressPhotoId;
    private boolean compress;
    /**
     * Stays -1 until getTotalSize measures a file; it is not parceled, so a copy measures again.
     */
    private long totalSize = -1;
    /**
     * Stays -1 until set, and is not parceled.
     */
    private int rotation = -1;
    /**
     * A path or address for the real original, checked as a file by hasRealFile and
     * getRealFilePath.
     */
    private String realUrl;
    private String description;
    /**
     * Not parceled, so a parcel copy reads as None.
     */
    private OriginMode originMode = OriginMode.None;
    /**
     * getDisplayPath prefers this while its file exists.
     */
    private String tmpLocalPath;
    /**
     * The sized variants that getDisplayUrl picks by width: lt below 240, mt below 360, xt below
     * 640, and ft at 640 or more.
     */
    private String mtUrl;
    private String ltUrl;
    private String xtUrl;
    private String ftUrl;
    private int ossDeal = 0; // 1 when the sized OSS urls are used for display



    /**
     * Gives each new photo fresh ids for itself and for its compressed copy, so two new photos
     * differ, and starts it IDLE with empty EXIF.
     */
    public Photo() {
        photoId = UUID.randomUUID().toString();
        compressPhotoId = UUID.randomUUID().toString();
        state = State.IDLE;
        exifInfo = new ExifInfo();
    }


    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    @Override
    public String getUrl() {
        return localPath;
    }

    @Override
    public void setUrl(String url) {
        this.localPath = url;
    }

    public String getCompressLocalPath() {
        return compressLocalPath;
    }

    public void setCompressLocalPath(String compressLocalPath) {
        this.compressLocalPath = compressLocalPath;
    }

    public long getSendedSize() {
        return sendedSize;
    }

    public void setSendedSize(long sendedSize) {
        this.sendedSize = sendedSize;
    }

    public int getDetailWidth() {
        return detailWidth;
    }

    public void setDetailWidth(int detailWidth) {
        this.detailWidth = detailWidth;
    }

    public int getDetailHeight() {
        return detailHeight;
    }

    public void setDetailHeight(int detailHeight) {
        this.detailHeight = detailHeight;
    }

    /**
     * Returns the server thumb address if set, else the local path if that file exists, else
     * thumbUrl again, which is then null or empty. For example, with thumbUrl empty and
     * /sdcard/a.jpg present on disk, it returns /sdcard/a.jpg.
     */
    public String getThumbPath() {
        return !TextUtils.isEmpty(thumbUrl) ? thumbUrl
                : (!TextUtils.isEmpty(localPath) && (new File(localPath)).exists()) ? localPath
                : thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * Uses the same order as getThumbPath, with the detail address.
     */
    public String getDetailPath() {
        return !TextUtils.isEmpty(detailUrl) ? detailUrl
                : (!TextUtils.isEmpty(localPath) && (new File(localPath)).exists()) ? localPath
                : detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getCompressPhotoId() {
        return compressPhotoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Works like getThumbPath but returns null, not the empty address, when neither source is
     * usable.
     */
    public String getOriginPath() {
        return !TextUtils.isEmpty(originUrl) ? originUrl
                : (!TextUtils.isEmpty(localPath) && (new File(localPath)).exists()) ? localPath
                : null;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    /**
     * Decided by the detail path's extension, without regard to case.
     */
    @Override
    public boolean isGif() {
        return !TextUtils.isEmpty(getDetailPath())
                && getDetailPath().toLowerCase(Locale.US).endsWith(".gif");
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public ExifInfo getExifInfo() {
        return exifInfo;
    }

    /**
     * Null is ignored; otherwise the stored object is what CommonUtils.formatExifInfo returns for
     * the argument.
     */
    public void setExifInfo(ExifInfo exifInfo) {
        if (exifInfo != null) {
            this.exifInfo = CommonUtils.formatExifInfo(XApplication.getContext(), exifInfo);
        }
    }

    /**
     * Returns false when there is no EXIF object or isMakerAndModelEmpty reports true.
     */
    public boolean hasUsableExif() {
        return exifInfo != null && !exifInfo.isMakerAndModelEmpty();
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public boolean getCompress() {
        return compress;
    }

    public void setCompressPhotoId(String compressPhotoId) {
        this.compressPhotoId = compressPhotoId;
    }

    /**
     * Measures lazily: while the cached size is 0 or less, it reads the length of the original
     * file, or of the compressed one when compress is set, and caches the length if the file
     * exists. A missing file leaves the old value, so the next call tries again. The chosen path
     * must be non-null, since File rejects null.
     */
    public long getTotalSize() {
        if (totalSize <= 0) {
            String targetPath = !compress ? getUrl() : getCompressLocalPath();
            File targetFile = new File(targetPath);
            if (targetFile.exists()) {
                totalSize = targetFile.length();
            }
        }
        return totalSize;
    }

    /**
     * Two photos are equal when their photoIds are equal, and the other photo's id must be
     * non-null; this agrees with hashCode.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Photo)) {
            return false;
        }
        return ((Photo) obj).getPhotoId().equals(getPhotoId());
    }

    @Override
    public int hashCode() {
        return photoId.hashCode();
    }

    /**
     * The ordinals are written to the parcel and mapped back by setStatus, so reordering or
     * inserting constants changes how stored and parceled numbers are read.
     */
    public enum State {
        IDLE,
        SENDING,
        WAITING,
        SEND_FAILED,
        SEND_DONE,
        SAVE_ONLY
    }

    /**
     * Android uses this to rebuild photos; the two named methods only forward to the constructor
     * and to array allocation.
     */
    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createPhoto(Parcel in) {
            return new Photo(in);
        }

        public Photo[] createPhotoArray(int size) {
            return new Photo[size];
        }

        @Override
        public Photo[] newArray(int size) {
            return createPhotoArray(size);
        }

        @Override
        public Photo createFromParcel(Parcel source) {
            return createPhoto(source);
        }
    };

    /**
     * Does not run the no-arg constructor, so the ids come only from the parcel, and a state
     * number outside 0 to 5 leaves state null. Fields that writeToParcel skips, such as progress,
     * rotation, description and originMode, keep their field defaults.
     */
    public Photo(Parcel in) {
        localPath = in.readString();
        thumbUrl = in.readString();
        detailUrl = in.readString();
        originUrl = in.readString();
        feedId = in.readString();
        photoId = in.readString();
        // values are the State ordinals written by writeToParcel
        switch (in.readInt()) {
            case 0:
                state = State.IDLE;
                break;
            case 1:
                state = State.SENDING;
                break;
            case 2:
                state = State.WAITING;
                break;
            case 3:
                state = State.SEND_FAILED;
                break;
            case 4:
                state = State.SEND_DONE;
                break;
            case 5:
                state = State.SAVE_ONLY;
                break;
        }
        exifInfo = (ExifInfo) in.readValue(ExifInfo.class.getClassLoader());
        compressLocalPath = in.readString();
        sendedSize = in.readLong();
        compressPhotoId = in.readString();
        compress = in.readInt() == 1 ? true : false;
        realUrl = in.readString();
        tmpLocalPath = in.readString();
        detailHeight = in.readInt();
        detailWidth = in.readInt();
        ltUrl = in.readString();
        ftUrl = in.readString();
        xtUrl = in.readString();
        mtUrl = in.readString();
        ossDeal = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(localPath);
        out.writeString(thumbUrl);
        out.writeString(detailUrl);
        out.writeString(originUrl);
        out.writeString(feedId);
        out.writeString(photoId);
        // Takes the ordinal, so state must be non-null when the photo is written.
        out.writeInt(state.ordinal());
        out.writeValue(exifInfo);
        out.writeString(compressLocalPath);
        out.writeLong(sendedSize);
        out.writeString(compressPhotoId);
        out.writeInt(compress ? 1 : 0);
        out.writeString(realUrl);
        out.writeString(tmpLocalPath);
        out.writeInt(detailHeight);
        out.writeInt(detailWidth);
        out.writeString(ltUrl);
        out.writeString(ftUrl);
        out.writeString(xtUrl);
        out.writeString(mtUrl);
        out.writeInt(ossDeal);
    }

    /**
     * Reads EXIF from the compressed file and writes its width and height to the database row
     * keyed by compressPhotoId. A read failure is printed, and the update still runs with whatever
     * the reader filled in. Nothing is written when compressPhotoId is empty.
     */
    public void saveExifInfo() {
        ExifInfo exif = new ExifInfo();
        try {
            ExifReader.readExif(compressLocalPath, exif);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null && !TextUtils.isEmpty(compressPhotoId)) {
            PhotoDao.updatePhotoSize(exif.getWidth(), exif.getHeight(), compressPhotoId);
        }
    }

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }

    /**
     * These three checks read originMode, which is None on a parcel copy.
     */
    public boolean isWaterMarkOrigin() {
        return originMode == OriginMode.WaterMark;
    }

    public boolean isRealOrigin() {
        return originMode == OriginMode.Real;
    }

    public boolean isNoneOrigin() {
        return originMode == OriginMode.None;
    }

    /**
     * Returns true when the origin path is an existing file, or when the cache copy named by
     * CommonUtils.getCacheFilePath exists; a server address is not a file, so it is checked only
     * through its cache path.
     */
    public boolean hasLocalFile() {
        boolean locaFileExist = false;
        String originPath = getOriginPath();
        if (!TextUtils.isEmpty(originPath)) {
            File originFile = new File(originPath);
            if (originFile.exists()) {
                locaFileExist = true;
            } else {
                String cacheFilePath = CommonUtils.getCacheFilePath(originPath);
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    locaFileExist = true;
                }
            }
        }
        return locaFileExist;
    }

    /**
     * Runs the same check as hasLocalFile, on realUrl.
     */
    public boolean hasRealFile() {
        boolean realFileExist = false;
        if (!TextUtils.isEmpty(realUrl)) {
            File realFile = new File(realUrl);
            if (realFile.exists()) {
                realFileExist = true;
            } else {
                String cacheFilePath = CommonUtils.getCacheFilePath(realUrl);
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    realFileExist = true;
                }
            }
        }
        return realFileExist;
    }

    /**
     * Returns the origin path when it is an existing file, else its cache path without checking
     * that it exists; an empty origin path is passed to getCacheFilePath as well.
     */
    public String getLocalFilePath() {
        String originPath = getOriginPath();
        if (!TextUtils.isEmpty(originPath)) {
            File originFile = new File(originPath);
            if (originFile.exists()) {
                return originPath;
            } else {
                return CommonUtils.getCacheFilePath(originPath);
            }
        }
        return CommonUtils.getCacheFilePath(originPath);
    }

    /**
     * Returns null when there is no real url; otherwise the file itself if present, else its cache
     * path, unchecked.
     */
    public String getRealFilePath() {
        String realPath = getRealUrl();
        if (TextUtils.isEmpty(realPath)) {
            return null;
        } else {
            File realFile = new File(realPath);
            if (realFile.exists()) {
                return realPath;
            } else {
                return CommonUtils.getCacheFilePath(realPath);
            }
        }
    }

    public enum OriginMode {
        None,
        WaterMark,
        Real
    }

    public void setOriginMode(OriginMode originMode) {
        this.originMode = originMode;
    }

    public void setTmpLocalPath(String path) {
        this.tmpLocalPath = path;
    }

    public String getTmpLocalPath() {
        return tmpLocalPath;
    }

    /**
     * Looks only at local copies: the temporary file while it exists, then the compressed file
     * when compress is set, then the original local path.
     */
    public String getDisplayPath() {
        if (tmpLocalPath != null && FileUtil.fileExists(tmpLocalPath)) {
            return tmpLocalPath;
        }
        if (getCompress()) {
            return compressLocalPath;
        }
        return localPath;
    }

    /**
     * Returns the compressed copy's id when compress is set, matching the file that getTotalSize
     * measures.
     */
    public String getEffectivePhotoId() {
        if (getCompress()) {
            return getCompressPhotoId();
        } else {
            return getPhotoId();
        }
    }

    /**
     * Each OrFallback getter steps to the next larger variant when its own is empty, in the order
     * lt, mt, xt, ft, then the detail path. With only xtUrl set, lt, mt and xt all return xtUrl,
     * and ft returns the detail path.
     */
    public String getLtUrlOrFallback() {
        return TextUtils.isEmpty(ltUrl) ? getMtUrlOrFallback() : ltUrl;
    }

    /**
     * The sized OSS urls as set, without the fallback, for storing them.
     */
    public String getLtUrl() {
        return ltUrl;
    }

    public String getMtUrl() {
        return mtUrl;
    }

    public String getFtUrl() {
        return ftUrl;
    }

    public String getXtUrl() {
        return xtUrl;
    }

    public void setLtUrl(String ltUrl) {
        this.ltUrl = ltUrl;
    }

    public String getMtUrlOrFallback() {
        return TextUtils.isEmpty(mtUrl) ? getXtUrlOrFallback() : mtUrl;
    }

    public void setMtUrl(String mtUrl) {
        this.mtUrl = mtUrl;
    }

    public String getFtUrlOrFallback() {
        return TextUtils.isEmpty(ftUrl) ? getDetailPath() : ftUrl;
    }

    public void setFtUrl(String ftUrl) {
        this.ftUrl = ftUrl;
    }

    public String getXtUrlOrFallback() {
        return TextUtils.isEmpty(xtUrl) ? getFtUrlOrFallback() : xtUrl;
    }

    public void setXtUrl(String xtUrl) {
        this.xtUrl = xtUrl;
    }

    public int getOssDeal() {
        return ossDeal;
    }

    public void setOssDeal(int ossDeal) {
        this.ossDeal = ossDeal;
    }

    /**
     * Uses a sized variant only when ossDeal is 1 and the width is positive; otherwise it returns
     * the detail path. A width of 300 falls in the 240 to 359 band and yields mtUrl or its
     * fallback, while 640 or wider yields ftUrl. Each call logs the width and the whole photo.
     */
    public String getDisplayUrl(int displayWidth) {
        NeoLog.info("OSS", "displayWidth:" + displayWidth + ";isOssDeal:" + isOssDeal());
        NeoLog.info("OSS", toString());
        // the narrower the display, the smaller the OSS variant
        if (isOssDeal() && displayWidth > 0) {
            if (displayWidth < 240) {
                return getLtUrlOrFallback();
            } else if (displayWidth < 360) {
                return getMtUrlOrFallback();
            } else if (displayWidth < 640) {
                return getXtUrlOrFallback();
            } else {
                return getFtUrlOrFallback();
            }
        } else {
            return getDetailPath();
        }
    }

    public boolean isOssDeal() {
        return ossDeal == 1;
    }

    @Override
    public String toString() {
        return "Photo{" +
                "localPath='" + localPath + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", detailUrl='" + detailUrl + '\'' +
                ", originUrl='" + originUrl + '\'' +
                ", feedId='" + feedId + '\'' +
                ", photoId='" + photoId + '\'' +
                ", state=" + state +
                ", progress=" + progress +
                ", exif=" + exifInfo +
                ", detailWidth=" + detailWidth +
                ", detailHeight=" + detailHeight +
                ", compressLocalPath='" + compressLocalPath + '\'' +
                ", sendedSize=" + sendedSize +
                ", compress=" + compress +
                ", compressPhotoId='" + compressPhotoId + '\'' +
                ", totalSize=" + totalSize +
                ", mTmpLocalPath='" + tmpLocalPath + '\'' +
                ", rotation=" + rotation +
                ", realUrl='" + realUrl + '\'' +
                ", description='" + description + '\'' +
                ", originMode=" + originMode +
                ", ltUrl='" + ltUrl + '\'' +
                ", mtUrl='" + mtUrl + '\'' +
                ", xtUrl='" + xtUrl + '\'' +
                ", ftUrl='" + ftUrl + '\'' +
                ", ossDeal=" + ossDeal +
                '}';
    }

    /* The names that parsers, the database and the sender use for the fields above. */

    public void setId(String id) {
        setPhotoId(id);
    }

    public String getUuid() {
        return photoId;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbUrl = thumbnailUrl;
    }

    public void setDetailUrls(String detailUrls) {
        this.detailUrl = detailUrls;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originUrl = originalUrl;
    }

    public String getPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getUrlForWidth(int displayWidth) {
        return getDisplayUrl(displayWidth);
    }

    /**
     * Writes the same field as setOssDeal.
     */
    public void setPicDeal(int picDeal) {
        this.ossDeal = picDeal;
    }

    /** The state by its number, as the database keeps it. */
    public void setStatus(int status) {
        // Indexes State.values(), so a number outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        this.state = State.values()[status];
    }
}
