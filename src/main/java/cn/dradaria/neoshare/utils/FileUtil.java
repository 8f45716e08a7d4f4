package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/** Files: sizes, copies, deletes, the picture checks and the crop request. */
public class FileUtil {

    public static final int UNIT_B = 1;

    /** Files under this size go up in one piece. */
    static final long RESUMABLE_MIN_SIZE = 512 * 1024L;

    /** The size of the file in the unit (1 B, 2 KB, 3 MB, 4 GB); 0 for a missing file. */
    public static double getFileSize(String path, int unit) {
        if (path == null) {
            return 0;
        }
        double size = new File(path).length();
        for (int i = UNIT_B; i < unit; i++) {
            size /= 1024;
        }
        return size;
    }

    /** The bytes of all files in the folder and its subfolders; 0 for a missing folder. */
    public static long getFolderSize(String path) {
        return path == null ? 0 : size(new File(path));
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    public static String getFormattedFileSize(String path) {
        return formatSize(getFolderSize(path));
    }

    public static String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isFileTooSmall(File file) {
        return file.length() < RESUMABLE_MIN_SIZE;
    }

    /** A file or folder and all it holds. */
    public static boolean deleteFile(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return !file.exists() || file.delete();
    }

    /** Empties the folder and keeps it. */
    public static void clearDirectory(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    public static boolean ensureDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static String getFileName(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** "jpg" for "a.JPG"; "" when the name has none. */
    public static String getFileExtension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static Uri getFileUri(File file) {
        return Uri.fromFile(file);
    }

    /** The first 16 bytes of the file in hex, to tell its format in upload reports. */
    public static String readFileHeader(String path) {
        byte[] head = new byte[16];
        int read;
        try {
            InputStream in = new FileInputStream(path);
            try {
                read = in.read(head);
            } finally {
                in.close();
            }
        } catch (IOException | NullPointerException e) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < read; i++) {
            builder.append(String.format("%02x", head[i] & 0xff));
        }
        return builder.toString();
    }

    /** True when the file is missing or is no picture that can be decoded. */
    public static boolean isInvalidImage(String path) {
        if (!fileExists(path)) {
            return true;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth <= 0 || options.outHeight <= 0;
    }

    /** True when the file is missing or empty. */
    public static boolean isUnusableImage(String path) {
        return !fileExists(path) || new File(path).length() == 0;
    }

    /** Tells the media store of a new file, so that the gallery lists it. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** The system crop screen: the source cut to the aspect and scaled to the output size. */
    public static Intent buildCropIntent(File source, File output, int aspectX, int aspectY, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(source), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        intent.putExtra("outputFormat", "JPEG");
        return intent;
    }
}
