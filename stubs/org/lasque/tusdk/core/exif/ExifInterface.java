package org.lasque.tusdk.core.exif;

import java.util.Map;

/** Stand-in for TuSDK's EXIF holder: the tags read from one image, by name. */
public class ExifInterface {
    private final Map<String, String> tags;

    public ExifInterface(Map<String, String> tags) {
        this.tags = tags;
    }

    /** The tags read, or null when the image had none. */
    public Map<String, String> getAllTags() {
        return tags.isEmpty() ? null : tags;
    }
}
