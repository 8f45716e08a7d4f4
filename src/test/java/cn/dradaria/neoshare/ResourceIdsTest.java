package cn.dradaria.neoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;

/** aapt's R.txt against every hand-written R class: each resource that exists keeps its id. */
public class ResourceIdsTest {

    private static final String[] R_CLASSES = {
        "cn.dradaria.neoshare.R",
        "cn.dradaria.photoeditor.R",
        "com.melsatra.arplayer.lib.R",
        "com.melsatra.cppshared.lib.R",
        "com.melsatra.insta360.arutils.lib.R",
        "com.melsatra.insta360.sdk.R",
    };

    @Test
    public void everyResourceKeepsItsRId() throws Exception {
        Path symbols = Paths.get("target", "aapt", "R.txt");
        assertTrue("aapt has run", Files.exists(symbols));
        List<String> lines = Files.readAllLines(symbols, StandardCharsets.UTF_8);
        int checked = 0;
        for (String line : lines) {
            String[] parts = line.split(" ", 4);
            if (!parts[0].equals("int") || parts[1].equals("styleable")) {
                continue;
            }
            int id = Integer.decode(parts[3]);
            for (String name : R_CLASSES) {
                Field field = field(name + "$" + parts[1], parts[2]);
                if (field != null) {
                    assertEquals(name + "." + parts[1] + "." + parts[2], field.getInt(null), id);
                    checked++;
                }
            }
        }
        assertTrue("some resources are pinned", checked > 0);
    }

    private static Field field(String className, String name) {
        try {
            return Class.forName(className).getField(name);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
