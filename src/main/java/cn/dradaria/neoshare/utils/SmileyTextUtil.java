package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.text.SpannableString;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The smileys of {@link SmileyUtils} under the name some screens use, with their own forms. */
public class SmileyTextUtil extends SmileyUtils {

    /** The picture of each smiley key, e.g. "smiley_6_22". */
    public static Map<String, Integer> imageIds = drawableResIds;
    /** The name of each smiley key. */
    public static Map<String, Integer> stringIds = stringResIds;

    private static final Pattern TRAILING_CODE = Pattern.compile("\\{:\\d+_\\d+:\\}$");

    /** Text emoticons become smiley codes, as the server keeps them. */
    public static String encode(String text) {
        return emoticonsToCodes(text);
    }

    /** Smiley codes of the first group become text emoticons again, for plain display. */
    public static String formatText(String text) {
        return replaceForumSmileyCodes(text);
    }

    /** Shows each smiley code of the text as its picture, at the default text size. */
    public static SpannableString applySmileySpans(Context context, SpannableString text) {
        return replaceSmileys(context, text, 0f);
    }

    /** How many characters one backspace removes from the end of the text: a whole code, or one character. */
    public static int deleteLength(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        Matcher matcher = TRAILING_CODE.matcher(text);
        if (matcher.find()) {
            return matcher.end() - matcher.start();
        }
        return Character.isLowSurrogate(text.charAt(text.length() - 1)) && text.length() > 1 ? 2 : 1;
    }
}
