package cn.dradaria.neoshare.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, int size) throws IOException {
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void sizesAreReadInTheAskedUnit() throws IOException {
        File file = write("big.mp4", 3 * 1024 * 1024);

        assertEquals(3.0, FileUtil.getFileSize(file.getPath(), 3), 0.0001);
        assertEquals(3 * 1024.0, FileUtil.getFileSize(file.getPath(), 2), 0.0001);
        assertEquals(0.0, FileUtil.getFileSize(new File(folder.getRoot(), "none").getPath(), 3), 0);
        assertFalse(FileUtil.isFileTooSmall(file));
        assertTrue(FileUtil.isFileTooSmall(write("small.jpg", 100)));
    }

    @Test
    public void copiesAndDeletesWholeFolders() throws IOException {
        File source = write("a.JPG", 10);
        File dir = new File(folder.getRoot(), "skin/inner");
        assertTrue(FileUtil.ensureDir(dir.getPath()));
        File copy = new File(dir, "b.jpg");

        FileUtil.copyFile(source, copy);

        assertEquals(10, copy.length());
        assertEquals("jpg", FileUtil.getFileExtension(source.getName()));
        assertTrue(FileUtil.deleteFile(new File(folder.getRoot(), "skin").getPath()));
        assertFalse(copy.exists());
    }

    @Test
    public void aMissingOrEmptyFileIsInvalid() throws IOException {
        assertTrue(FileUtil.isInvalidImage(new File(folder.getRoot(), "missing.jpg").getPath()));
        assertTrue(FileUtil.isUnusableImage(write("empty.mp4", 0).getPath()));
    }
}
