/*
 * Classifies media files for VR display. isMonoVideo asks the SourceFactory data source for its
 * model type and accepts only the name "mono". isPanoramaImage first requires a panorama-marking
 * XMP property via hasPanoramaXmp, then EXIF dimensions whose integer width-to-height ratio is 2.
 * Empty paths, missing files, unreadable metadata and absent model types all yield false.
 */
package cn.dradaria.neoshare.utils;

import android.text.TextUtils;

import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.utils.exif.ExifReader;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPIterator;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.properties.XMPPropertyInfo;
import com.melsatra.insta360.arutils.source.MODEL_TYPE;
import com.melsatra.insta360.arutils.source.DataSource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.w3c.dom.DOMException;

public class VrImageChecker {
    /**
     * vr单目
     * 
     * @param filePath
     * @return
     */
    public static boolean isMonoVideo(String filePath) {
        // An empty path, a missing file, a null source or a null model type all return false.
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            DataSource dataSource = SourceFactory.create(filePath);
            if (dataSource != null) {
                MODEL_TYPE model_type = dataSource.getModelType();
                if (model_type != null) {
                    NeoLog.info("vr", "---------->video name:" + model_type.getName());
                    NeoLog.info("vr", "---------->video filePath:" + filePath);
                    if ("mono".equals(model_type.getName())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断是否是全景照片
     * 
     * @param path
     * @return
     */
    public static boolean isPanoramaImage(String path) {
        boolean isSpecifiedFormat = false;
        NeoLog.debug("vr", "----------->image path:" + path);
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // The XMP scan runs first, so EXIF is only read for files that pass it.
            if (file.exists() && hasPanoramaXmp(file)) {
                ExifInfo info = new ExifInfo();
                // A failed EXIF read is printed, not rethrown, and the dimension check below still
                // runs.
                try {
                    ExifReader.readExif(path, info);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                NeoLog.debug("vr", "----------->image width:" + info.getWidth() + ";height:"
                        + info.getHeight());
                // The positive checks rule out division by zero. The ratio uses integer division,
                // so 4000x2000 and 5000x2000 both give 2 and pass. 6000x2000 gives 3 and 3000x2000
                // gives 1, and both fail.
                if (info.getWidth() > 0 && info.getHeight() > 0
                        && (info.getWidth() / info.getHeight()) == 2) {
                    isSpecifiedFormat = true;
                }
            }
        }
        return isSpecifiedFormat;
    }

    /**
     * Scans every property of every XMP directory and returns true at the first match. A match is
     * path "GPano:ProjectionType" with value "equirectangular", or path "tiff:Model" with the one
     * listed camera model. Paths are compared exactly, prefix included. The listed metadata and
     * parse exceptions are swallowed and yield false.
     */
    private static boolean hasPanoramaXmp(File file) {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            if (metadata.containsDirectoryOfType(XmpDirectory.class)) {
                Collection<XmpDirectory> directories = metadata.getDirectoriesOfType(XmpDirectory.class);
                for (XmpDirectory directory : directories) {
                    XMPMeta xmpMeta = directory.getXMPMeta();
                    XMPIterator iterator = xmpMeta.iterator();
                    while (iterator.hasNext()) {
                        // Each property is logged before matching, which helps when a file is
                        // unexpectedly rejected.
                        XMPPropertyInfo property = (XMPPropertyInfo) iterator.next();
                        NeoLog.debug("vr", "----------->image xmp namespace: " + property.getNamespace());
                        NeoLog.debug("vr", "----------->image xmp path: " + property.getPath());
                        NeoLog.debug("vr", "----------->image xmp value: " + property.getValue());
                        if ("GPano:ProjectionType".equals(property.getPath())
                                && "equirectangular".equals(property.getValue())) {
                            NeoLog.debug("vr", "----------->return true 1");
                            return true;
                        } else if ("tiff:Model".equals(property.getPath())
                                && "RICOH THETA S".equals(property.getValue())) {
                            NeoLog.debug("vr", "----------->return true 2");
                            return true;
                        }
                    }
                }
            }
        } catch (XMPException | ImageProcessingException | IOException | DOMException e) {
        }
        return false;
    }
}
