package cn.dradaria.neoshare.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmojiUtilsTest {

    private static final String SMILE = new String(Character.toChars(0x1F600));

    @Test
    public void emojiGoToTheServerEncodedAndComeBackWhole() {
        String text = "hi " + SMILE + " 你好";

        String encoded = EmojiUtils.encodeEmoji(text);

        assertEquals("hi [e]1f600[/e] 你好", encoded);
        assertFalse(EmojiUtils.containsEmoji(encoded));
        assertEquals(text, EmojiUtils.decodeEmoji(encoded));
    }

    @Test
    public void textWithoutCodesOrWithBrokenOnesStaysAsItIs() {
        assertEquals("[e]zz[/e] plain", EmojiUtils.decodeEmoji("[e]zz[/e] plain"));
        assertEquals("[e]ffffff[/e]", EmojiUtils.decodeEmoji("[e]ffffff[/e]"));
        assertTrue(EmojiUtils.containsEmoji(SMILE));
        assertEquals(null, EmojiUtils.encodeEmoji(null));
    }
}
