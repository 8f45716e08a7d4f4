package cn.dradaria.neoshare.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.dradaria.neoshare.discovery.model.LabelPost;
import cn.dradaria.neoshare.discovery.model.Tag;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A hot label's row shows the label's first posts: each post keeps its cover, its kind (2: a
 * video with its time) and whether it is a panorama or a GIF, as the label list's answer gives
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class TagPostsTest {

    @Test
    public void aLabelsPostsCarryTheirCoverKindAndMarks() {
        Tag tag = new Tag();
        tag.parse("{\"id\":7,\"name\":\"sea\",\"totalPost\":3,\"totalSubscribe\":12,\"posts\":["
                + "{\"postId\":\"31\",\"coverThumbnailUrl\":\"http://img.test/31.jpg\",\"type\":1,\"is_pano\":1},"
                + "{\"postId\":\"32\",\"coverThumbnailUrl\":\"http://img.test/32.GIF\",\"type\":1},"
                + "{\"postId\":\"33\",\"coverThumbnailUrl\":\"http://img.test/33.jpg\",\"type\":2,\"videoTime\":15,"
                + "\"videoUrl\":\"http://img.test/33.mp4\"}]}");

        List<LabelPost> posts = tag.getPosts();
        assertEquals(3, tag.getTotalPost());
        assertEquals(12, tag.getTotalSubscribe());
        assertEquals(3, posts.size());
        assertEquals("http://img.test/31.jpg", posts.get(0).getConverThumbnailUrl());
        assertTrue(posts.get(0).isPano());
        assertFalse(posts.get(0).isGif());
        assertTrue(posts.get(1).isGif());
        assertFalse(posts.get(1).isPano());
        assertEquals(2, posts.get(2).getType());
        assertEquals(15, posts.get(2).getVideoTime());
        assertFalse(posts.get(2).isGif());
    }
}
