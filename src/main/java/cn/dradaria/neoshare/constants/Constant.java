package cn.dradaria.neoshare.constants;

import android.content.Context;
import android.os.Environment;

/**
 * App-wide folders under the external storage root (each path ends with a slash, the root does
 * not), the database name and the message removal types.
 */
public class Constant {

    public static final String externalRootPath =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/NeoShare";

    public static final String originalPath = externalRootPath + "/original/";
    public static final String headerPath = externalRootPath + "/header/";
    public static final String coverPath = externalRootPath + "/cover/";
    public static final String cropPath = externalRootPath + "/crop/";
    public static final String cameraPath = externalRootPath + "/camera/";
    public static final String videoPath = externalRootPath + "/video/";
    public static final String videoChangePath = externalRootPath + "/videochange/";
    public static final String weiboVrPath = externalRootPath + "/weibovr/";
    public static final String wxMultiPath = externalRootPath + "/wxmulti/";
    public static final String remarkPath = externalRootPath + "/remark/";
    public static final String splashPath = externalRootPath + "/splash";
    public static final String mmtPath = externalRootPath + "/mmt/";
    public static final String cachePath = externalRootPath + "/cache/";
    public static final String compressPath = externalRootPath + "/compress/";
    public static final String sharePath = externalRootPath + "/share/";
    public static final String screenShotPath = externalRootPath + "/screenshot/";
    public static final String neoShareImagePath = externalRootPath + "/save/";
    public static final String SKIN_PATH = externalRootPath + "/skin";
    public static final String IMAGE_SAVE_DIR = neoShareImagePath;
    public static final String CAMERA_PHOTO_DIR = cameraPath;
    public static final String CROP_IMAGE_DIR = cropPath;

    /** Key handed to the image-editing SDK at start. */
    public static final String cacheKey = "neoshare";

    private static final String DATABASE_NAME = "neoshare.db";

    public static String getDatabaseName(Context context) {
        return DATABASE_NAME;
    }

    /** What a message removal deletes; {@link #getType()} is the server's type value. */
    public enum RemoveType {
        AT("at"), COMMENT("comment"), FAVORITE("favorite"), FOLLOW("follow"), SYSTEM("system"),
        CIRCLE("circle");

        private final String type;

        RemoveType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
