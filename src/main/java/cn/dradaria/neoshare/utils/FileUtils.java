package cn.dradaria.neoshare.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Names for new picture files: the time taken and a counter, so two names never match. */
public class FileUtils {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    /** e.g. "IMG_20260314_101502_123_1.jpg". */
    public static String generateFileName() {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "_"
                + COUNTER.incrementAndGet() + ".jpg";
    }

    public static String newFileName() {
        return generateFileName();
    }

    public static String createImageName() {
        return generateFileName();
    }
}
