package cn.dradaria.neoshare.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkSpanHelperTest {

    @Test
    public void eachWebAddressIsFoundWithItsPlace() {
        String text = "see http://a.example/x and www.b.example now";

        List<UrlSpanInfo> spans = LinkSpanHelper.parseUrlSpans(text);

        assertEquals(2, spans.size());
        assertEquals("http://a.example/x", spans.get(0).getUrl());
        assertEquals(4, spans.get(0).getStart());
        assertEquals("www.b.example", text.substring(spans.get(1).getStart(), spans.get(1).getEnd()));
    }
}
