/*
 * Finds @-mentions in styled text and either marks each with a NickNameSpan or returns the names
 * as strings. All three scanners share one shape: an outer loop finds an '@', an inner loop walks
 * forward to a terminator, and the outer loop stops once the inner one reaches the end of the text
 * without finding one. The span methods change the passed text in place and return that same
 * object. One of them also attaches a user id, found by exact name in a list of known mentions.
 */
package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.view.span.NickNameSpan;

import java.util.ArrayList;
import java.util.List;

public class AtMentionParser {

    /**
     * A mention ends only at a space that has non-blank text before it, and the name keeps any
     * leading spaces, so "@ bob x" gives the name " bob" over offsets 0 to 5. If another '@' comes
     * first, the mention is abandoned, and a name that runs to the end of the text is not linked.
     */
    public static SpannableString linkifyAtMentions(Context context,
            SpannableString spannable) {
        int length = spannable.length();

        int idx1 = 0;
        int idx2 = 0;
        for (idx1 = 0; idx1 < length && idx2 != length; idx1++) {
            if (spannable.charAt(idx1) == '@') {
                for (idx2 = idx1 + 1; idx2 < length; idx2++) {
                    if (spannable.charAt(idx2) == '@') {
                        break;
                    } else {
                        if (isSpaceChar(spannable.charAt(idx2))
                                && !TextUtils
                                .isEmpty(spannable
                                        .subSequence(idx1 + 1, idx2).toString()
                                        .trim())) {
                            String nickName = spannable.subSequence(idx1 + 1, idx2).toString();
                            spannable
                                    .setSpan(new NickNameSpan(context, nickName),
                                            idx1, idx2,
                                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            idx1 = idx2;
                            break;
                        }
                    }
                }
            }
        }
        return spannable;
    }

    public static SpannableStringBuilder linkifyAtMentionsWithUsers(Context context,
                                                                    SpannableStringBuilder spannable, List<AtUser> existingMentions) {
        int length = spannable.length();

        int idx1 = 0;
        int idx2 = 0;
        for (idx1 = 0; idx1 < length && idx2 != length; idx1++) {
            if (spannable.charAt(idx1) == '@') {
                for (idx2 = idx1 + 1; idx2 < length; idx2++) {
                    if (spannable.charAt(idx2) == '@') {
                        break;
                    } else {
                        if ((isSpaceChar(spannable.charAt(idx2)) || idx2 == length - 1)
                                && !TextUtils
                                .isEmpty(spannable
                                        .subSequence(idx1 + 1, idx2).toString()
                                        .trim())) {
                            if(idx2 == length - 1) {
                                idx2 ++;
                            }
                            String nickName = spannable.subSequence(idx1 + 1,
                                    idx2).toString().trim();
                            // 从已有的@提及列表中找到对应的userId
                            String userId = findUserIdByName(nickName, existingMentions);
                            spannable.setSpan(new NickNameSpan(context,
                                            nickName, userId), idx1, idx2,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            idx1 = idx2;
                            break;
                        }
                    }
                }
            }
        }
        return spannable;
    }

    /**
     * The first exact, case-sensitive nickname match wins; no match, or a null or empty list,
     * gives an empty string.
     */
    private static String findUserIdByName(String nickName, List<AtUser> existingMentions) {
        if (existingMentions != null && !existingMentions.isEmpty()) {
            for (AtUser user : existingMentions) {
                if (nickName.equals(user.getNickName())) {
                    return user.getUserId();
                }
            }
        }
        return "";
    }

    private static boolean isSpaceChar(char ch) {
        if (ch == ' ') {
            return true;
        }
        return false;
    }

    public static ArrayList<String> extractMentions(String spannable) {
        ArrayList<String> list = new ArrayList<>();
        int length = spannable.length();

        int idx1 = 0;
        int idx2 = 0;
        for (idx1 = 0; idx1 < length && idx2 != length; idx1++) {
            if (spannable.charAt(idx1) == '@') {
                for (idx2 = idx1 + 2; idx2 < length; idx2++) {
                    if (spannable.charAt(idx2) == ' ') {
                        if (TextUtils.isEmpty(spannable
                                        .subSequence(idx1 + 1, idx2).toString()
                                        .trim())) {
                            continue;
                        }
                        list.add(spannable.subSequence(idx1 + 1,
                                idx2).toString());

                        break;
                    }
                }
            }
        }
        return list;
    }
}
