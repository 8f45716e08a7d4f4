/*
 * Turns forum smiley codes of the form {:group_index:} into inline images or into plain text, and
 * converts the 24 codes of group 1 to and from short typed emoticons such as :) or :lol. Static
 * tables built when the class loads map a key such as smiley_4_95 to a drawable resource:
 * EmojiItem maps serve groups 10, 11 and 12, and the plain drawableResIds map serves the rest. The
 * two replaceSmileys overloads find codes with smileyPattern, pick a table by group, and lay a
 * square image span over each code without changing the characters. toDisplayText first runs
 * emoticonsToCodes so that typed emoticons are caught too, and then swaps each recognised code for
 * one label string. replaceForumSmileyCodes and emoticonsToCodes are inverse rewrites built on the
 * private lookups codeToEmoticon and emoticonToCode.
 */
package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.emoji.EmojiItem;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情工具类
 */
public class SmileyUtils {
    /**
     * Accepts exactly the codes that have a table entry: group 1 indexes 1 to 24, group 3 41 to
     * 64, group 4 90 to 110, group 6 144 to 163, group 7 164 to 183, group 8 184 to 203, group 9
     * 204 to 218, group 10 219 to 231, group 11 1 to 29 and group 12 1 to 20. Each range is split
     * by digit position, so 4_9[0-9], 4_10[0-9] and 4_110 together cover 90 to 110. Adding a
     * smiley means widening this pattern, the same pattern in toDisplayText and the matching table
     * together.
     */
    private static final Pattern smileyPattern = Pattern
            .compile(
                    "\\{:4_9[0-9]:\\}|\\{:4_10[0-9]:\\}|\\{:4_110:\\}|\\{:1_[1-9]:\\}|\\{:1_1[0-9]:\\}|\\{:1_2[0-4]:\\}|\\{:3_4[1-9]:\\}|\\{:3_5[0-9]:\\}|\\{:3_6[0-4]:\\}|\\{:10_219:\\}|\\{:10_22[0-9]:\\}|\\{:10_23[0-1]:\\}|\\{:6_14[4-9]:\\}|\\{:6_15[0-9]:\\}|\\{:6_16[0-3]:\\}|\\{:7_16[4-9]:\\}|\\{:7_17[0-9]:\\}|\\{:7_18[0-3]:\\}|\\{:8_18[4-9]:\\}|\\{:8_19[0-9]:\\}|\\{:8_20[0-3]:\\}|\\{:9_20[4-9]:\\}|\\{:9_21[0-8]:\\}|\\{:11_[1-9]:\\}|\\{:11_1[0-9]:\\}|\\{:11_2[0-9]:\\}|\\{:12_[1-9]:\\}|\\{:12_1[0-9]:\\}|\\{:12_20:\\}",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Group 12 entries, keyed smiley_12_1 to smiley_12_20. Each EmojiItem is built from the code
     * text and its drawable resource, and replaceSmileys reads only getLocalDrawable from it. The
     * map is public, static and mutable, and the static block that follows fills it once; its
     * initial capacity of 20 equals its entry count.
     */
    public static HashMap<String, EmojiItem> smileys12 = new HashMap<>(20);

    static {
        // Each key is smiley_ followed by the text between the colons of the code, which is the
        // same string replaceSmileys builds, so {:12_1:} is looked up as smiley_12_1 and a key
        // spelled any other way here would not be found.
        smileys12.put("smiley_12_1", new EmojiItem("{:12_1:}",
                R.drawable.smiley_12_1));
        smileys12.put("smiley_12_2", new EmojiItem("{:12_2:}",
                R.drawable.smiley_12_2));
        smileys12.put("smiley_12_3", new EmojiItem("{:12_3:}",
                R.drawable.smiley_12_3));
        smileys12.put("smiley_12_4", new EmojiItem("{:12_4:}",
                R.drawable.smiley_12_4));
        smileys12.put("smiley_12_5", new EmojiItem("{:12_5:}",
                R.drawable.smiley_12_5));
        smileys12.put("smiley_12_6", new EmojiItem("{:12_6:}",
                R.drawable.smiley_12_6));
        smileys12.put("smiley_12_7", new EmojiItem("{:12_7:}",
                R.drawable.smiley_12_7));
        smileys12.put("smiley_12_8", new EmojiItem("{:12_8:}",
                R.drawable.smiley_12_8));
        smileys12.put("smiley_12_9", new EmojiItem("{:12_9:}",
                R.drawable.smiley_12_9));
        smileys12.put("smiley_12_10", new EmojiItem("{:12_10:}",
                R.drawable.smiley_12_10));
        smileys12.put("smiley_12_11", new EmojiItem("{:12_11:}",
                R.drawable.smiley_12_11));
        smileys12.put("smiley_12_12", new EmojiItem("{:12_12:}",
                R.drawable.smiley_12_12));
        smileys12.put("smiley_12_13", new EmojiItem("{:12_13:}",
                R.drawable.smiley_12_13));
        smileys12.put("smiley_12_14", new EmojiItem("{:12_14:}",
                R.drawable.smiley_12_14));
        smileys12.put("smiley_12_15", new EmojiItem("{:12_15:}",
                R.drawable.smiley_12_15));
        smileys12.put("smiley_12_16", new EmojiItem("{:12_16:}",
                R.drawable.smiley_12_16));
        smileys12.put("smiley_12_17", new EmojiItem("{:12_17:}",
                R.drawable.smiley_12_17));
        smileys12.put("smiley_12_18", new EmojiItem("{:12_18:}",
                R.drawable.smiley_12_18));
        smileys12.put("smiley_12_19", new EmojiItem("{:12_19:}",
                R.drawable.smiley_12_19));
        smileys12.put("smiley_12_20", new EmojiItem("{:12_20:}",
                R.drawable.smiley_12_20));
    }

    /**
     * Group 11 entries, smiley_11_1 to smiley_11_29, set up the same way as the group 12 table;
     * the 29 entries match the initial capacity.
     */
    public static HashMap<String, EmojiItem> smileys11 = new HashMap<>(29);

    static {
        // The first argument, {:11_1:}, is the literal text smileyPattern matches, braces and
        // colons included, while the key smiley_11_1 is what replaceSmileys derives from that
        // text.
        smileys11.put("smiley_11_1", new EmojiItem("{:11_1:}",
                R.drawable.smiley_11_1));
        smileys11.put("smiley_11_2", new EmojiItem("{:11_2:}",
                R.drawable.smiley_11_2));
        smileys11.put("smiley_11_3", new EmojiItem("{:11_3:}",
                R.drawable.smiley_11_3));
        smileys11.put("smiley_11_4", new EmojiItem("{:11_4:}",
                R.drawable.smiley_11_4));
        smileys11.put("smiley_11_5", new EmojiItem("{:11_5:}",
                R.drawable.smiley_11_5));
        smileys11.put("smiley_11_6", new EmojiItem("{:11_6:}",
                R.drawable.smiley_11_6));
        smileys11.put("smiley_11_7", new EmojiItem("{:11_7:}",
                R.drawable.smiley_11_7));
        smileys11.put("smiley_11_8", new EmojiItem("{:11_8:}",
                R.drawable.smiley_11_8));
        smileys11.put("smiley_11_9", new EmojiItem("{:11_9:}",
                R.drawable.smiley_11_9));
        smileys11.put("smiley_11_10", new EmojiItem("{:11_10:}",
                R.drawable.smiley_11_10));
        smileys11.put("smiley_11_11", new EmojiItem("{:11_11:}",
                R.drawable.smiley_11_11));
        smileys11.put("smiley_11_12", new EmojiItem("{:11_12:}",
                R.drawable.smiley_11_12));
        smileys11.put("smiley_11_13", new EmojiItem("{:11_13:}",
                R.drawable.smiley_11_13));
        smileys11.put("smiley_11_14", new EmojiItem("{:11_14:}",
                R.drawable.smiley_11_14));
        smileys11.put("smiley_11_15", new EmojiItem("{:11_15:}",
                R.drawable.smiley_11_15));
        smileys11.put("smiley_11_16", new EmojiItem("{:11_16:}",
                R.drawable.smiley_11_16));
        smileys11.put("smiley_11_17", new EmojiItem("{:11_17:}",
                R.drawable.smiley_11_17));
        smileys11.put("smiley_11_18", new EmojiItem("{:11_18:}",
                R.drawable.smiley_11_18));
        smileys11.put("smiley_11_19", new EmojiItem("{:11_19:}",
                R.drawable.smiley_11_19));
        smileys11.put("smiley_11_20", new EmojiItem("{:11_20:}",
                R.drawable.smiley_11_20));
        smileys11.put("smiley_11_21", new EmojiItem("{:11_21:}",
                R.drawable.smiley_11_21));
        smileys11.put("smiley_11_22", new EmojiItem("{:11_22:}",
                R.drawable.smiley_11_22));
        smileys11.put("smiley_11_23", new EmojiItem("{:11_23:}",
                R.drawable.smiley_11_23));
        smileys11.put("smiley_11_24", new EmojiItem("{:11_24:}",
                R.drawable.smiley_11_24));
        smileys11.put("smiley_11_25", new EmojiItem("{:11_25:}",
                R.drawable.smiley_11_25));
        smileys11.put("smiley_11_26", new EmojiItem("{:11_26:}",
                R.drawable.smiley_11_26));
        smileys11.put("smiley_11_27", new EmojiItem("{:11_27:}",
                R.drawable.smiley_11_27));
        smileys11.put("smiley_11_28", new EmojiItem("{:11_28:}",
                R.drawable.smiley_11_28));
        smileys11.put("smiley_11_29", new EmojiItem("{:11_29:}",
                R.drawable.smiley_11_29));
    }

    /**
     * Group 10 entries for indexes 219 to 231, 13 in all. Unlike groups 11 and 12, these use the
     * three-argument EmojiItem constructor, which also receives a string resource, and the same
     * codes are registered again in stringResIds and drawableResIds below.
     */
    public static HashMap<String, EmojiItem> smileys10 = new HashMap<>(13);

    static {
        // The third argument is the same R.string resource that stringResIds maps this key to
        // further down.
        smileys10.put("smiley_10_219", new EmojiItem("{:10_219:}",
                R.drawable.smiley_10_219, R.string.smiley_10_219));
        smileys10.put("smiley_10_220", new EmojiItem("{:10_220:}",
                R.drawable.smiley_10_220, R.string.smiley_10_220));
        smileys10.put("smiley_10_221", new EmojiItem("{:10_221:}",
                R.drawable.smiley_10_221, R.string.smiley_10_221));
        smileys10.put("smiley_10_222", new EmojiItem("{:10_222:}",
                R.drawable.smiley_10_222, R.string.smiley_10_222));
        smileys10.put("smiley_10_223", new EmojiItem("{:10_223:}",
                R.drawable.smiley_10_223, R.string.smiley_10_223));
        smileys10.put("smiley_10_224", new EmojiItem("{:10_224:}",
                R.drawable.smiley_10_224, R.string.smiley_10_224));
        smileys10.put("smiley_10_225", new EmojiItem("{:10_225:}",
                R.drawable.smiley_10_225, R.string.smiley_10_225));
        smileys10.put("smiley_10_226", new EmojiItem("{:10_226:}",
                R.drawable.smiley_10_226, R.string.smiley_10_226));
        smileys10.put("smiley_10_227", new EmojiItem("{:10_227:}",
                R.drawable.smiley_10_227, R.string.smiley_10_227));
        smileys10.put("smiley_10_228", new EmojiItem("{:10_228:}",
                R.drawable.smiley_10_228, R.string.smiley_10_228));
        smileys10.put("smiley_10_229", new EmojiItem("{:10_229:}",
                R.drawable.smiley_10_229, R.string.smiley_10_229));
        smileys10.put("smiley_10_230", new EmojiItem("{:10_230:}",
                R.drawable.smiley_10_230, R.string.smiley_10_230));
        smileys10.put("smiley_10_231", new EmojiItem("{:10_231:}",
                R.drawable.smiley_10_231, R.string.smiley_10_231));
    }

    /**
     * Label string resources, keyed like drawableResIds; groups 1, 4, 6, 7, 8, 9 and 10 have
     * entries here, and group 3 has none.
     */
    public static Map<String, Integer> stringResIds = new HashMap<>();
    /**
     * Drawable resources for every group except 11 and 12. replaceSmileys looks a code up here
     * whenever its group is not 10, 11 or 12, and a null result leaves that code as plain text.
     */
    public static Map<String, Integer> drawableResIds = new HashMap<>();
    /**
     * Resolved a single time, when the class is first loaded, from the context that
     * XApplication.getContext() returns, so that context must already exist before anything
     * touches this class. A later change of app language does not refresh it. toDisplayText puts
     * this string in place of every recognised code.
     */
    static String smileyLabel = XApplication.getContext().getResources().getString(R.string.biaoqing);

    static {
        // Group 1, indexes 1 to 24. Each key goes into both maps, a label and a drawable, so both
        // maps hold the same set of keys for this group.
        stringResIds.put("smiley_1_1", R.string.smiley_1_1);
        drawableResIds.put("smiley_1_1", R.drawable.smiley_1_1);
        stringResIds.put("smiley_1_2", R.string.smiley_1_2);
        drawableResIds.put("smiley_1_2", R.drawable.smiley_1_2);
        stringResIds.put("smiley_1_3", R.string.smiley_1_3);
        drawableResIds.put("smiley_1_3", R.drawable.smiley_1_3);
        stringResIds.put("smiley_1_4", R.string.smiley_1_4);
        drawableResIds.put("smiley_1_4", R.drawable.smiley_1_4);
        stringResIds.put("smiley_1_5", R.string.smiley_1_5);
        drawableResIds.put("smiley_1_5", R.drawable.smiley_1_5);
        stringResIds.put("smiley_1_6", R.string.smiley_1_6);
        drawableResIds.put("smiley_1_6", R.drawable.smiley_1_6);
        stringResIds.put("smiley_1_7", R.string.smiley_1_7);
        drawableResIds.put("smiley_1_7", R.drawable.smiley_1_7);
        stringResIds.put("smiley_1_8", R.string.smiley_1_8);
        drawableResIds.put("smiley_1_8", R.drawable.smiley_1_8);
        stringResIds.put("smiley_1_9", R.string.smiley_1_9);
        drawableResIds.put("smiley_1_9", R.drawable.smiley_1_9);
        stringResIds.put("smiley_1_10", R.string.smiley_1_10);
        drawableResIds.put("smiley_1_10", R.drawable.smiley_1_10);
        stringResIds.put("smiley_1_11", R.string.smiley_1_11);
        drawableResIds.put("smiley_1_11", R.drawable.smiley_1_11);
        stringResIds.put("smiley_1_12", R.string.smiley_1_12);
        drawableResIds.put("smiley_1_12", R.drawable.smiley_1_12);
        stringResIds.put("smiley_1_13", R.string.smiley_1_13);
        drawableResIds.put("smiley_1_13", R.drawable.smiley_1_13);
        stringResIds.put("smiley_1_14", R.string.smiley_1_14);
        drawableResIds.put("smiley_1_14", R.drawable.smiley_1_14);
        stringResIds.put("smiley_1_15", R.string.smiley_1_15);
        drawableResIds.put("smiley_1_15", R.drawable.smiley_1_15);
        stringResIds.put("smiley_1_16", R.string.smiley_1_16);
        drawableResIds.put("smiley_1_16", R.drawable.smiley_1_16);
        stringResIds.put("smiley_1_17", R.string.smiley_1_17);
        drawableResIds.put("smiley_1_17", R.drawable.smiley_1_17);
        stringResIds.put("smiley_1_18", R.string.smiley_1_18);
        drawableResIds.put("smiley_1_18", R.drawable.smiley_1_18);
        stringResIds.put("smiley_1_19", R.string.smiley_1_19);
        drawableResIds.put("smiley_1_19", R.drawable.smiley_1_19);
        stringResIds.put("smiley_1_20", R.string.smiley_1_20);
        drawableResIds.put("smiley_1_20", R.drawable.smiley_1_20);
        stringResIds.put("smiley_1_21", R.string.smiley_1_21);
        drawableResIds.put("smiley_1_21", R.drawable.smiley_1_21);
        stringResIds.put("smiley_1_22", R.string.smiley_1_22);
        drawableResIds.put("smiley_1_22", R.drawable.smiley_1_22);
        stringResIds.put("smiley_1_23", R.string.smiley_1_23);
        drawableResIds.put("smiley_1_23", R.drawable.smiley_1_23);
        stringResIds.put("smiley_1_24", R.string.smiley_1_24);
        drawableResIds.put("smiley_1_24", R.drawable.smiley_1_24);

        // Group 3 has drawables only, no text labels
        drawableResIds.put("smiley_3_41", R.drawable.smiley_3_41);
        // Group 3 runs from 41 to 64, 24 drawables, matching the 3_4[1-9], 3_5[0-9] and 3_6[0-4]
        // alternatives in smileyPattern.
        drawableResIds.put("smiley_3_42", R.drawable.smiley_3_42);
        drawableResIds.put("smiley_3_43", R.drawable.smiley_3_43);
        drawableResIds.put("smiley_3_44", R.drawable.smiley_3_44);
        drawableResIds.put("smiley_3_45", R.drawable.smiley_3_45);
        drawableResIds.put("smiley_3_46", R.drawable.smiley_3_46);
        drawableResIds.put("smiley_3_47", R.drawable.smiley_3_47);
        drawableResIds.put("smiley_3_48", R.drawable.smiley_3_48);
        drawableResIds.put("smiley_3_49", R.drawable.smiley_3_49);
        drawableResIds.put("smiley_3_50", R.drawable.smiley_3_50);
        drawableResIds.put("smiley_3_51", R.drawable.smiley_3_51);
        drawableResIds.put("smiley_3_52", R.drawable.smiley_3_52);
        drawableResIds.put("smiley_3_53", R.drawable.smiley_3_53);
        drawableResIds.put("smiley_3_54", R.drawable.smiley_3_54);
        drawableResIds.put("smiley_3_55", R.drawable.smiley_3_55);
        drawableResIds.put("smiley_3_56", R.drawable.smiley_3_56);
        drawableResIds.put("smiley_3_57", R.drawable.smiley_3_57);
        drawableResIds.put("smiley_3_58", R.drawable.smiley_3_58);
        drawableResIds.put("smiley_3_59", R.drawable.smiley_3_59);
        drawableResIds.put("smiley_3_60", R.drawable.smiley_3_60);
        drawableResIds.put("smiley_3_61", R.drawable.smiley_3_61);
        drawableResIds.put("smiley_3_62", R.drawable.smiley_3_62);
        drawableResIds.put("smiley_3_63", R.drawable.smiley_3_63);
        drawableResIds.put("smiley_3_64", R.drawable.smiley_3_64);

        // Group 4 covers 90 to 110, 21 codes, and each one has both a label and a drawable.
        stringResIds.put("smiley_4_90", R.string.smiley_4_90);
        drawableResIds.put("smiley_4_90", R.drawable.smiley_4_90);
        stringResIds.put("smiley_4_91", R.string.smiley_4_91);
        drawableResIds.put("smiley_4_91", R.drawable.smiley_4_91);
        stringResIds.put("smiley_4_92", R.string.smiley_4_92);
        drawableResIds.put("smiley_4_92", R.drawable.smiley_4_92);
        stringResIds.put("smiley_4_93", R.string.smiley_4_93);
        drawableResIds.put("smiley_4_93", R.drawable.smiley_4_93);
        stringResIds.put("smiley_4_94", R.string.smiley_4_94);
        drawableResIds.put("smiley_4_94", R.drawable.smiley_4_94);
        stringResIds.put("smiley_4_95", R.string.smiley_4_95);
        drawableResIds.put("smiley_4_95", R.drawable.smiley_4_95);
        stringResIds.put("smiley_4_96", R.string.smiley_4_96);
        drawableResIds.put("smiley_4_96", R.drawable.smiley_4_96);
        stringResIds.put("smiley_4_97", R.string.smiley_4_97);
        drawableResIds.put("smiley_4_97", R.drawable.smiley_4_97);
        stringResIds.put("smiley_4_98", R.string.smiley_4_98);
        drawableResIds.put("smiley_4_98", R.drawable.smiley_4_98);
        stringResIds.put("smiley_4_99", R.string.smiley_4_99);
        drawableResIds.put("smiley_4_99", R.drawable.smiley_4_99);
        stringResIds.put("smiley_4_100", R.string.smiley_4_100);
        drawableResIds.put("smiley_4_100", R.drawable.smiley_4_100);
        stringResIds.put("smiley_4_101", R.string.smiley_4_101);
        drawableResIds.put("smiley_4_101", R.drawable.smiley_4_101);
        stringResIds.put("smiley_4_102", R.string.smiley_4_102);
        drawableResIds.put("smiley_4_102", R.drawable.smiley_4_102);
        stringResIds.put("smiley_4_103", R.string.smiley_4_103);
        drawableResIds.put("smiley_4_103", R.drawable.smiley_4_103);
        stringResIds.put("smiley_4_104", R.string.smiley_4_104);
        drawableResIds.put("smiley_4_104", R.drawable.smiley_4_104);
        stringResIds.put("smiley_4_105", R.string.smiley_4_105);
        drawableResIds.put("smiley_4_105", R.drawable.smiley_4_105);
        stringResIds.put("smiley_4_106", R.string.smiley_4_106);
        drawableResIds.put("smiley_4_106", R.drawable.smiley_4_106);
        stringResIds.put("smiley_4_107", R.string.smiley_4_107);
        drawableResIds.put("smiley_4_107", R.drawable.smiley_4_107);
        stringResIds.put("smiley_4_108", R.string.smiley_4_108);
        drawableResIds.put("smiley_4_108", R.drawable.smiley_4_108);
        stringResIds.put("smiley_4_109", R.string.smiley_4_109);
        drawableResIds.put("smiley_4_109", R.drawable.smiley_4_109);
        stringResIds.put("smiley_4_110", R.string.smiley_4_110);
        drawableResIds.put("smiley_4_110", R.drawable.smiley_4_110);

        // Groups 6 to 9 share one running numbering. Group 6 ends at 163, group 7 starts at 164,
        // group 8 at 184, group 9 at 204, and group 10 carries on from 219, so each index belongs
        // to just one group.
        stringResIds.put("smiley_6_144", R.string.smiley_6_144);
        drawableResIds.put("smiley_6_144", R.drawable.smiley_6_144);
        stringResIds.put("smiley_6_145", R.string.smiley_6_145);
        drawableResIds.put("smiley_6_145", R.drawable.smiley_6_145);
        stringResIds.put("smiley_6_146", R.string.smiley_6_146);
        drawableResIds.put("smiley_6_146", R.drawable.smiley_6_146);
        stringResIds.put("smiley_6_147", R.string.smiley_6_147);
        drawableResIds.put("smiley_6_147", R.drawable.smiley_6_147);
        stringResIds.put("smiley_6_148", R.string.smiley_6_148);
        drawableResIds.put("smiley_6_148", R.drawable.smiley_6_148);
        stringResIds.put("smiley_6_149", R.string.smiley_6_149);
        drawableResIds.put("smiley_6_149", R.drawable.smiley_6_149);
        stringResIds.put("smiley_6_150", R.string.smiley_6_150);
        drawableResIds.put("smiley_6_150", R.drawable.smiley_6_150);
        stringResIds.put("smiley_6_151", R.string.smiley_6_151);
        drawableResIds.put("smiley_6_151", R.drawable.smiley_6_151);
        stringResIds.put("smiley_6_152", R.string.smiley_6_152);
        drawableResIds.put("smiley_6_152", R.drawable.smiley_6_152);
        stringResIds.put("smiley_6_153", R.string.smiley_6_153);
        drawableResIds.put("smiley_6_153", R.drawable.smiley_6_153);
        stringResIds.put("smiley_6_154", R.string.smiley_6_154);
        drawableResIds.put("smiley_6_154", R.drawable.smiley_6_154);
        stringResIds.put("smiley_6_155", R.string.smiley_6_155);
        drawableResIds.put("smiley_6_155", R.drawable.smiley_6_155);
        stringResIds.put("smiley_6_156", R.string.smiley_6_156);
        drawableResIds.put("smiley_6_156", R.drawable.smiley_6_156);
        stringResIds.put("smiley_6_157", R.string.smiley_6_157);
        drawableResIds.put("smiley_6_157", R.drawable.smiley_6_157);
        stringResIds.put("smiley_6_158", R.string.smiley_6_158);
        drawableResIds.put("smiley_6_158", R.drawable.smiley_6_158);
        stringResIds.put("smiley_6_159", R.string.smiley_6_159);
        drawableResIds.put("smiley_6_159", R.drawable.smiley_6_159);
        stringResIds.put("smiley_6_160", R.string.smiley_6_160);
        drawableResIds.put("smiley_6_160", R.drawable.smiley_6_160);
        stringResIds.put("smiley_6_161", R.string.smiley_6_161);
        drawableResIds.put("smiley_6_161", R.drawable.smiley_6_161);
        stringResIds.put("smiley_6_162", R.string.smiley_6_162);
        drawableResIds.put("smiley_6_162", R.drawable.smiley_6_162);
        stringResIds.put("smiley_6_163", R.string.smiley_6_163);
        drawableResIds.put("smiley_6_163", R.drawable.smiley_6_163);

        // Group 7, 164 to 183: 20 codes, each with a label and a drawable under the same key.
        stringResIds.put("smiley_7_164", R.string.smiley_7_164);
        drawableResIds.put("smiley_7_164", R.drawable.smiley_7_164);
        stringResIds.put("smiley_7_165", R.string.smiley_7_165);
        drawableResIds.put("smiley_7_165", R.drawable.smiley_7_165);
        stringResIds.put("smiley_7_166", R.string.smiley_7_166);
        drawableResIds.put("smiley_7_166", R.drawable.smiley_7_166);
        stringResIds.put("smiley_7_167", R.string.smiley_7_167);
        drawableResIds.put("smiley_7_167", R.drawable.smiley_7_167);
        stringResIds.put("smiley_7_168", R.string.smiley_7_168);
        drawableResIds.put("smiley_7_168", R.drawable.smiley_7_168);
        stringResIds.put("smiley_7_169", R.string.smiley_7_169);
        drawableResIds.put("smiley_7_169", R.drawable.smiley_7_169);
        stringResIds.put("smiley_7_170", R.string.smiley_7_170);
        drawableResIds.put("smiley_7_170", R.drawable.smiley_7_170);
        stringResIds.put("smiley_7_171", R.string.smiley_7_171);
        drawableResIds.put("smiley_7_171", R.drawable.smiley_7_171);
        stringResIds.put("smiley_7_172", R.string.smiley_7_172);
        drawableResIds.put("smiley_7_172", R.drawable.smiley_7_172);
        stringResIds.put("smiley_7_173", R.string.smiley_7_173);
        drawableResIds.put("smiley_7_173", R.drawable.smiley_7_173);
        stringResIds.put("smiley_7_174", R.string.smiley_7_174);
        drawableResIds.put("smiley_7_174", R.drawable.smiley_7_174);
        stringResIds.put("smiley_7_175", R.string.smiley_7_175);
        drawableResIds.put("smiley_7_175", R.drawable.smiley_7_175);
        stringResIds.put("smiley_7_176", R.string.smiley_7_176);
        drawableResIds.put("smiley_7_176", R.drawable.smiley_7_176);
        stringResIds.put("smiley_7_177", R.string.smiley_7_177);
        drawableResIds.put("smiley_7_177", R.drawable.smiley_7_177);
        stringResIds.put("smiley_7_178", R.string.smiley_7_178);
        drawableResIds.put("smiley_7_178", R.drawable.smiley_7_178);
        stringResIds.put("smiley_7_179", R.string.smiley_7_179);
        drawableResIds.put("smiley_7_179", R.drawable.smiley_7_179);
        stringResIds.put("smiley_7_180", R.string.smiley_7_180);
        drawableResIds.put("smiley_7_180", R.drawable.smiley_7_180);
        stringResIds.put("smiley_7_181", R.string.smiley_7_181);
        drawableResIds.put("smiley_7_181", R.drawable.smiley_7_181);
        stringResIds.put("smiley_7_182", R.string.smiley_7_182);
        drawableResIds.put("smiley_7_182", R.drawable.smiley_7_182);
        stringResIds.put("smiley_7_183", R.string.smiley_7_183);
        drawableResIds.put("smiley_7_183", R.drawable.smiley_7_183);

        // Group 8, 184 to 203, registered the same way.
        stringResIds.put("smiley_8_184", R.string.smiley_8_184);
        drawableResIds.put("smiley_8_184", R.drawable.smiley_8_184);
        stringResIds.put("smiley_8_185", R.string.smiley_8_185);
        drawableResIds.put("smiley_8_185", R.drawable.smiley_8_185);
        stringResIds.put("smiley_8_186", R.string.smiley_8_186);
        drawableResIds.put("smiley_8_186", R.drawable.smiley_8_186);
        stringResIds.put("smiley_8_187", R.string.smiley_8_187);
        drawableResIds.put("smiley_8_187", R.drawable.smiley_8_187);
        stringResIds.put("smiley_8_188", R.string.smiley_8_188);
        drawableResIds.put("smiley_8_188", R.drawable.smiley_8_188);
        stringResIds.put("smiley_8_189", R.string.smiley_8_189);
        drawableResIds.put("smiley_8_189", R.drawable.smiley_8_189);
        stringResIds.put("smiley_8_190", R.string.smiley_8_190);
        drawableResIds.put("smiley_8_190", R.drawable.smiley_8_190);
        stringResIds.put("smiley_8_191", R.string.smiley_8_191);
        drawableResIds.put("smiley_8_191", R.drawable.smiley_8_191);
        stringResIds.put("smiley_8_192", R.string.smiley_8_192);
        drawableResIds.put("smiley_8_192", R.drawable.smiley_8_192);
        stringResIds.put("smiley_8_193", R.string.smiley_8_193);
        drawableResIds.put("smiley_8_193", R.drawable.smiley_8_193);
        stringResIds.put("smiley_8_194", R.string.smiley_8_194);
        drawableResIds.put("smiley_8_194", R.drawable.smiley_8_194);
        stringResIds.put("smiley_8_195", R.string.smiley_8_195);
        drawableResIds.put("smiley_8_195", R.drawable.smiley_8_195);
        stringResIds.put("smiley_8_196", R.string.smiley_8_196);
        drawableResIds.put("smiley_8_196", R.drawable.smiley_8_196);
        stringResIds.put("smiley_8_197", R.string.smiley_8_197);
        drawableResIds.put("smiley_8_197", R.drawable.smiley_8_197);
        stringResIds.put("smiley_8_198", R.string.smiley_8_198);
        drawableResIds.put("smiley_8_198", R.drawable.smiley_8_198);
        stringResIds.put("smiley_8_199", R.string.smiley_8_199);
        drawableResIds.put("smiley_8_199", R.drawable.smiley_8_199);
        stringResIds.put("smiley_8_200", R.string.smiley_8_200);
        drawableResIds.put("smiley_8_200", R.drawable.smiley_8_200);
        stringResIds.put("smiley_8_201", R.string.smiley_8_201);
        drawableResIds.put("smiley_8_201", R.drawable.smiley_8_201);
        stringResIds.put("smiley_8_202", R.string.smiley_8_202);
        drawableResIds.put("smiley_8_202", R.drawable.smiley_8_202);
        stringResIds.put("smiley_8_203", R.string.smiley_8_203);
        drawableResIds.put("smiley_8_203", R.drawable.smiley_8_203);

        // Group 9 stops at 218, 15 codes, matching the 9_20[4-9] and 9_21[0-8] alternatives.
        stringResIds.put("smiley_9_204", R.string.smiley_9_204);
        drawableResIds.put("smiley_9_204", R.drawable.smiley_9_204);
        stringResIds.put("smiley_9_205", R.string.smiley_9_205);
        drawableResIds.put("smiley_9_205", R.drawable.smiley_9_205);
        stringResIds.put("smiley_9_206", R.string.smiley_9_206);
        drawableResIds.put("smiley_9_206", R.drawable.smiley_9_206);
        stringResIds.put("smiley_9_207", R.string.smiley_9_207);
        drawableResIds.put("smiley_9_207", R.drawable.smiley_9_207);
        stringResIds.put("smiley_9_208", R.string.smiley_9_208);
        drawableResIds.put("smiley_9_208", R.drawable.smiley_9_208);
        stringResIds.put("smiley_9_209", R.string.smiley_9_209);
        drawableResIds.put("smiley_9_209", R.drawable.smiley_9_209);
        stringResIds.put("smiley_9_210", R.string.smiley_9_210);
        drawableResIds.put("smiley_9_210", R.drawable.smiley_9_210);
        stringResIds.put("smiley_9_211", R.string.smiley_9_211);
        drawableResIds.put("smiley_9_211", R.drawable.smiley_9_211);
        stringResIds.put("smiley_9_212", R.string.smiley_9_212);
        drawableResIds.put("smiley_9_212", R.drawable.smiley_9_212);
        stringResIds.put("smiley_9_213", R.string.smiley_9_213);
        drawableResIds.put("smiley_9_213", R.drawable.smiley_9_213);
        stringResIds.put("smiley_9_214", R.string.smiley_9_214);
        drawableResIds.put("smiley_9_214", R.drawable.smiley_9_214);
        stringResIds.put("smiley_9_215", R.string.smiley_9_215);
        drawableResIds.put("smiley_9_215", R.drawable.smiley_9_215);
        stringResIds.put("smiley_9_216", R.string.smiley_9_216);
        drawableResIds.put("smiley_9_216", R.drawable.smiley_9_216);
        stringResIds.put("smiley_9_217", R.string.smiley_9_217);
        drawableResIds.put("smiley_9_217", R.drawable.smiley_9_217);
        stringResIds.put("smiley_9_218", R.string.smiley_9_218);
        drawableResIds.put("smiley_9_218", R.drawable.smiley_9_218);

        // These repeat the group 10 resources already held in smileys10, so a change to a group 10
        // resource has to be made in both places to keep the tables consistent.
        stringResIds.put("smiley_10_219", R.string.smiley_10_219);
        drawableResIds.put("smiley_10_219", R.drawable.smiley_10_219);
        stringResIds.put("smiley_10_220", R.string.smiley_10_220);
        drawableResIds.put("smiley_10_220", R.drawable.smiley_10_220);
        stringResIds.put("smiley_10_221", R.string.smiley_10_221);
        drawableResIds.put("smiley_10_221", R.drawable.smiley_10_221);
        stringResIds.put("smiley_10_222", R.string.smiley_10_222);
        drawableResIds.put("smiley_10_222", R.drawable.smiley_10_222);
        stringResIds.put("smiley_10_223", R.string.smiley_10_223);
        drawableResIds.put("smiley_10_223", R.drawable.smiley_10_223);
        stringResIds.put("smiley_10_224", R.string.smiley_10_224);
        drawableResIds.put("smiley_10_224", R.drawable.smiley_10_224);
        stringResIds.put("smiley_10_225", R.string.smiley_10_225);
        drawableResIds.put("smiley_10_225", R.drawable.smiley_10_225);
        stringResIds.put("smiley_10_226", R.string.smiley_10_226);
        drawableResIds.put("smiley_10_226", R.drawable.smiley_10_226);
        stringResIds.put("smiley_10_227", R.string.smiley_10_227);
        drawableResIds.put("smiley_10_227", R.drawable.smiley_10_227);
        stringResIds.put("smiley_10_228", R.string.smiley_10_228);
        drawableResIds.put("smiley_10_228", R.drawable.smiley_10_228);
        stringResIds.put("smiley_10_229", R.string.smiley_10_229);
        drawableResIds.put("smiley_10_229", R.drawable.smiley_10_229);
        stringResIds.put("smiley_10_230", R.string.smiley_10_230);
        drawableResIds.put("smiley_10_230", R.drawable.smiley_10_230);
        stringResIds.put("smiley_10_231", R.string.smiley_10_231);
        drawableResIds.put("smiley_10_231", R.drawable.smiley_10_231);
    }

    /**
     * Lays an image span over each recognised code in spannableString and returns that same
     * builder, changed in place. The characters stay as they are, so toString still yields the
     * codes. The image side is the value DensityUtil.dip2px gives for 3.0F plus fontsize, cut to
     * an int: if that call gives 9 and fontsize is 42.5, the sum 51.5 becomes 51, and each smiley
     * is drawn 51 by 51.
     */
    public static SpannableStringBuilder replaceSmileys(Context context, SpannableStringBuilder spannableString, float fontsize) {
        // Every branch below reassigns this before it is read, so no value carries over from one
        // match to the next.
        Integer value = null;
        int enlarge = (int) (DensityUtil.dip2px(context, 3.0F) + fontsize);
        // Positions found by the matcher stay valid for the whole loop because setSpan adds markup
        // but changes no characters.
        final Matcher m = smileyPattern.matcher(spannableString);
        while (m.find()) {
            String gM = m.group();
            if (m.start() >= 0) {
                // a code looks like {:group_index:}; the group decides which table holds its drawable
                String[] forums = gM.split(":");
                // Example: {:10_220:} splits on ':' into '{', '10_220' and '}', so forums[1] is
                // 10_220, forum is 10 and code is smiley_10_220.
                String forum = forums[1].split("_")[0];
                String code = "smiley_" + forums[1];
                // For groups 10, 11 and 12, get on a key the map lacks returns null and the
                // getLocalDrawable call on it then throws. These three maps must therefore cover
                // every code the pattern accepts for their groups, which they currently do.
                if ("10".equals(forum)) {
                    value = smileys10.get(code).getLocalDrawable();
                } else if ("11".equals(forum)) {
                    value = smileys11.get(code).getLocalDrawable();
                } else if ("12".equals(forum)) {
                    value = smileys12.get(code).getLocalDrawable();
                } else {
                    // Every other group, such as 1, 3 or 4 to 9, is read from drawableResIds,
                    // where a missing key simply yields null.
                    value = drawableResIds.get(code);
                }
                // value is an Integer that getDrawable unboxes, so this check must stay ahead of
                // that call.
                if (value != null) {
                    int start;
                    int end;
                    start = m.start();
                    // end is one past the last character of the code: a match at 5 of {:1_3:}, 7
                    // characters long, covers 5 to 12.
                    end = start + gM.length();
                    // A Drawable is fetched for each match and given square bounds from the
                    // top-left corner, and the span draws it at that size.
                    Drawable drawable = ContextCompat.getDrawable(context, value);
                    drawable.setBounds(0, 0, enlarge, enlarge);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted directly before or after the
                    // code outside the span, and the span covers the whole code from start to end.
                    spannableString.setSpan(new CustomTextView.ScaledImageSpan(drawable), m.start(), end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableString;
    }

    /**
     * Same steps as the SpannableStringBuilder overload, applied to a SpannableString. It also
     * returns its argument, changed in place, so any change to the lookup or the sizing has to be
     * made in both overloads.
     */
    public static SpannableString replaceSmileys(Context context, SpannableString spannableString, float fontSize) {
        Integer value = null;
        // Example: if dip2px gives 6 and fontSize is 30.9, the sum 36.9 truncates to a 36-pixel
        // square.
        int enlarge = (int) (DensityUtil.dip2px(context, 3.0F) + fontSize);
        final Matcher m = smileyPattern.matcher(spannableString);
        while (m.find()) {
            String gM = m.group();
            if (m.start() >= 0) {
                String[] splits = gM.split(":");
                String forum = splits[1].split("_")[0];
                // {:3_41:} yields splits[1] 3_41, forum 3 and code smiley_3_41, which falls
                // through to drawableResIds below.
                String code = "smiley_" + splits[1];
                if ("10".equals(forum)) {
                    value = smileys10.get(code).getLocalDrawable();
                } else if ("11".equals(forum)) {
                    value = smileys11.get(code).getLocalDrawable();
                } else if ("12".equals(forum)) {
                    value = smileys12.get(code).getLocalDrawable();
                } else {
                    value = drawableResIds.get(code);
                }
                // A null value leaves the code visible as plain text; only found codes get an
                // image.
                if (value != null) {
                    int start;
                    int end;
                    start = m.start();
                    end = start + gM.length();
                    Drawable drawable = ContextCompat.getDrawable(context, value);
                    drawable.setBounds(0, 0, enlarge, enlarge);
                    spannableString.setSpan(new CustomTextView.ScaledImageSpan(drawable), m.start(), end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableString;
    }

    /**
     * Produces plain text in which each smiley shows as the label string. The steps run in a fixed
     * order: typed emoticons become group 1 codes first so that the final pattern finds them too,
     * then EmojiUtils.decodeEmoji runs on the result, and then each recognised code is replaced.
     * Example: hi :) becomes hi {:1_1:} and, if decodeEmoji leaves it unchanged, hi followed by
     * the label.
     */
    public static String toDisplayText(Context context, String text) {
        // This stays the result if replaceAll throws below.
        String value = "";
        // A null or empty text comes back from emoticonsToCodes as the empty string.
        text = emoticonsToCodes(text);
        text = EmojiUtils.decodeEmoji(text);
        // Same alternatives as smileyPattern, compiled again on each call; the two must list the
        // same codes.
        Pattern pattern = Pattern
                .compile(
                        "\\{:4_9[0-9]:\\}|\\{:4_10[0-9]:\\}|\\{:4_110:\\}|\\{:1_[1-9]:\\}|\\{:1_1[0-9]:\\}|\\{:1_2[0-4]:\\}|\\{:3_4[1-9]:\\}|\\{:3_5[0-9]:\\}|\\{:3_6[0-4]:\\}|\\{:10_219:\\}|\\{:10_22[0-9]:\\}|\\{:10_23[0-1]:\\}|\\{:6_14[4-9]:\\}|\\{:6_15[0-9]:\\}|\\{:6_16[0-3]:\\}|\\{:7_16[4-9]:\\}|\\{:7_17[0-9]:\\}|\\{:7_18[0-3]:\\}|\\{:8_18[4-9]:\\}|\\{:8_19[0-9]:\\}|\\{:8_20[0-3]:\\}|\\{:9_20[4-9]:\\}|\\{:9_21[0-8]:\\}|\\{:11_[1-9]:\\}|\\{:11_1[0-9]:\\}|\\{:11_2[0-9]:\\}|\\{:12_[1-9]:\\}|\\{:12_1[0-9]:\\}|\\{:12_20:\\}",
                        Pattern.CASE_INSENSITIVE);
        try {
            // replaceAll treats $ and backslash in the replacement as group references and
            // escapes. If the label held such characters and the call threw, the trace is printed
            // and the empty string set above is returned.
            value = pattern.matcher(text).replaceAll(smileyLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Rewrites each group 1 code, {:1_1:} through {:1_24:}, into its typed emoticon and leaves all
     * other text untouched, including codes of other groups; this reverses emoticonsToCodes. text
     * must not be null, since the StringBuilder constructor throws on null.
     */
    public static String replaceForumSmileyCodes(String text) {
        int offset = 0;
        // The matcher scans the original text while sb is being edited. Positions reported by the matcher are
        // therefore adjusted by offset before they are used in sb.
        StringBuilder sb = new StringBuilder(text);
        Matcher matcher = null;
        LogUtil2.logErrorTag("jdoe", "replaceForumSmileyCode 1 " + sb);
        // Only group 1 codes have emoticon forms, so this pattern covers only 1_1 to 1_24.
        Pattern pattern = Pattern.compile("\\{:1_[1-9]:\\}|\\{:1_1[0-9]:\\}|\\{:1_2[0-4]:\\}", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(text);
        // The first match is handled before the loop and each later one inside it with the same
        // steps; with no match at all, the text is returned unchanged.
        if (matcher.find()) {
            String emotion = matcher.group();
            String emoticon = codeToEmoticon(emotion);
            // Deleting and then inserting at the same adjusted index replaces the code in place,
            // and the deleted range spans the code's full length from that index.
            sb.delete(matcher.start() - offset, matcher.start() - offset + emotion.length());
            sb.insert(matcher.start() - offset, emoticon);

            // offset tracks how much shorter the text has become through earlier replacements
            if (emotion != null && emoticon != null) {
                offset += emotion.length() - emoticon.length();
            }

            // Worked example for a{:1_1:}b{:1_2:}: the first code is at 1 and 7 characters long,
            // so sb becomes a:)b{:1_2:} and offset becomes 5. The second code sits at 9 in the
            // original text, which is 9 minus 5, or 4, in sb, just after the b, and the result is
            // a:)b:(.
            while (matcher.find()) {
                String emotion1 = matcher.group();
                String emoticon1 = codeToEmoticon(emotion1);
                sb.delete(matcher.start() - offset, matcher.start() - offset + emotion1.length());
                sb.insert(matcher.start() - offset, emoticon1);
                if (emotion1 != null && emoticon1 != null) {
                    offset += emotion1.length() - emoticon1.length();
                }
            }
            text = sb.toString();
        } else {
            text = sb.toString();
        }
        return text;
    }

    /**
     * Maps one whole group 1 code to its emoticon by exact string comparison and returns null for
     * anything else, including codes outside 1_1 to 1_24. It is the inverse of emoticonToCode, so
     * both tables have to change together. :lol and :handshake have no closing colon in either
     * direction.
     */
    private static String codeToEmoticon(String emotion) {
        String emoticon = null;
        if (emotion != null) {
            if ("{:1_1:}".equals(emotion)) {
                emoticon = ":)";
            } else if ("{:1_2:}".equals(emotion)) {
                emoticon = ":(";
            } else if ("{:1_3:}".equals(emotion)) {
                emoticon = ":D";
            } else if ("{:1_4:}".equals(emotion)) {
                emoticon = ":'(";
            } else if ("{:1_5:}".equals(emotion)) {
                emoticon = ":@";
            } else if ("{:1_6:}".equals(emotion)) {
                emoticon = ":o";
            } else if ("{:1_7:}".equals(emotion)) {
                emoticon = ":P";
            } else if ("{:1_8:}".equals(emotion)) {
                emoticon = ":$";
            } else if ("{:1_9:}".equals(emotion)) {
                emoticon = ";P";
            } else if ("{:1_10:}".equals(emotion)) {
                emoticon = ":L";
            } else if ("{:1_11:}".equals(emotion)) {
                emoticon = ":Q";
            } else if ("{:1_12:}".equals(emotion)) {
                emoticon = ":lol";
            } else if ("{:1_13:}".equals(emotion)) {
                emoticon = ":loveliness:";
            } else if ("{:1_14:}".equals(emotion)) {
                emoticon = ":funk:";
            } else if ("{:1_15:}".equals(emotion)) {
                emoticon = ":curse:";
            } else if ("{:1_16:}".equals(emotion)) {
                emoticon = ":dizzy:";
            } else if ("{:1_17:}".equals(emotion)) {
                emoticon = ":shutup:";
            } else if ("{:1_18:}".equals(emotion)) {
                emoticon = ":sleepy:";
            } else if ("{:1_19:}".equals(emotion)) {
                emoticon = ":hug:";
            } else if ("{:1_20:}".equals(emotion)) {
                emoticon = ":victory:";
            } else if ("{:1_21:}".equals(emotion)) {
                emoticon = ":time:";
            } else if ("{:1_22:}".equals(emotion)) {
                emoticon = ":kiss:";
            } else if ("{:1_23:}".equals(emotion)) {
                emoticon = ":handshake";
            } else if ("{:1_24:}".equals(emotion)) {
                emoticon = ":call:";
            }
        }
        return emoticon;
    }

    /**
     * Rewrites typed emoticons into group 1 codes, the inverse of replaceForumSmileyCodes, and
     * returns the empty string for null or empty input. Each replacement here makes the text
     * longer, so offset goes negative and subtracting it moves positions to the right. Example: in
     * :):( the first emoticon becomes {:1_1:} at 0, and offset is 2 minus 7, or -5. The second
     * emoticon, at 2 in the original, lands at 2 minus -5, or 7, in sb, giving {:1_1:}{:1_2:}.
     */
    public static String emoticonsToCodes(String emotions) {
        int offset = 0;
        String result = "";
        Matcher matcher = null;
        if (!TextUtils.isEmpty(emotions)) {
            StringBuilder sb = new StringBuilder(emotions);
            // Alternation tries the alternatives left to right at each position, so the long words
            // come before the two-character forms that are their prefixes. In the other order,
            // :dizzy: would match :d and become {:1_3:}izzy:, and :loveliness: would become
            // {:1_10:}oveliness:. The pattern ignores case and has no word boundaries, so ordinary
            // text such as a:Ok also becomes a{:1_6:}k.
            Pattern pattern = Pattern
                    .compile(":call:|:handshake|:kiss:|:time:|:victory:|:hug:|:sleepy:|:shutup:|:dizzy:|:curse:|:funk:|:loveliness:|:lol|:Q|:L|\\;P|:\\$|:P|:o|:\\@|:\\'\\(|:D|:\\(|:\\)",
                            Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(emotions);
            if (matcher.find()) {
                String emoticon = matcher.group();
                // Every string this pattern can match has a case in emoticonToCode, and the cases
                // with letters compare ignoring case, so emotion is never null here.
                String emotion = emoticonToCode(emoticon);
                sb.delete(matcher.start() - offset, matcher.start() - offset + emoticon.length());
                sb.insert(matcher.start() - offset, emotion);

                // The difference is negative for every pair here, because each code, 7 or 8
                // characters, is longer than its emoticon.
                if (emoticon != null && emotion != null) {
                    offset += emoticon.length() - emotion.length();
                }

                while (matcher.find()) {
                    String emoticon1 = matcher.group();
                    String emotion1 = emoticonToCode(emoticon1);
                    sb.delete(matcher.start() - offset, matcher.start() - offset + emoticon1.length());
                    sb.insert(matcher.start() - offset, emotion1);
                    if (emoticon1 != null && emotion1 != null) {
                        offset += emoticon1.length() - emotion1.length();
                    }
                }
                // With no match, the else branch returns the input text unchanged.
                result = sb.toString();
            } else {
                result = sb.toString();
            }
        }
        return result;
    }

    /**
     * Maps one emoticon to its group 1 code and returns null for anything not listed. Forms
     * containing letters compare ignoring case, so :d and :D both give {:1_3:}, while forms made
     * only of punctuation are compared exactly.
     */
    private static String emoticonToCode(String emoticon) {
        String emotion = null;
        if (emoticon != null) {
            if (":)".equals(emoticon)) {
                emotion = "{:1_1:}";
            } else if (":(".equals(emoticon)) {
                emotion = "{:1_2:}";
            } else if (emoticon.equalsIgnoreCase(":D")) {
                emotion = "{:1_3:}";
            } else if (":'(".equals(emoticon)) {
                emotion = "{:1_4:}";
            } else if (":@".equals(emoticon)) {
                emotion = "{:1_5:}";
            } else if (emoticon.equalsIgnoreCase(":o")) {
                emotion = "{:1_6:}";
            } else if (emoticon.equalsIgnoreCase(":P")) {
                emotion = "{:1_7:}";
            } else if (":$".equals(emoticon)) {
                emotion = "{:1_8:}";
            } else if (emoticon.equalsIgnoreCase(";P")) {
                emotion = "{:1_9:}";
            } else if (emoticon.equalsIgnoreCase(":L")) {
                emotion = "{:1_10:}";
            } else if (emoticon.equalsIgnoreCase(":Q")) {
                emotion = "{:1_11:}";
            } else if (emoticon.equalsIgnoreCase(":lol")) {
                emotion = "{:1_12:}";
            } else if (emoticon.equalsIgnoreCase(":loveliness:")) {
                emotion = "{:1_13:}";
            } else if (emoticon.equalsIgnoreCase(":funk:")) {
                emotion = "{:1_14:}";
            } else if (emoticon.equalsIgnoreCase(":curse:")) {
                emotion = "{:1_15:}";
            } else if (emoticon.equalsIgnoreCase(":dizzy:")) {
                emotion = "{:1_16:}";
            } else if (emoticon.equalsIgnoreCase(":shutup:")) {
                emotion = "{:1_17:}";
            } else if (emoticon.equalsIgnoreCase(":sleepy:")) {
                emotion = "{:1_18:}";
            } else if (emoticon.equalsIgnoreCase(":hug:")) {
                emotion = "{:1_19:}";
            } else if (emoticon.equalsIgnoreCase(":victory:")) {
                emotion = "{:1_20:}";
            } else if (emoticon.equalsIgnoreCase(":time:")) {
                emotion = "{:1_21:}";
            } else if (emoticon.equalsIgnoreCase(":kiss:")) {
                emotion = "{:1_22:}";
            } else if (emoticon.equalsIgnoreCase(":handshake")) {
                emotion = "{:1_23:}";
            } else if (emoticon.equalsIgnoreCase(":call:")) {
                emotion = "{:1_24:}";
            }
        }
        return emotion;
    }
}
