package cn.dradaria.neoshare.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.regex.Matcher;

/** Finds the web addresses in a text, with where each starts and ends. */
public class LinkSpanHelper {

    public static ArrayList<UrlSpanInfo> parseUrlSpans(String text) {
        ArrayList<UrlSpanInfo> spans = new ArrayList<>();
        if (text == null) {
            return spans;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            spans.add(new UrlSpanInfo(matcher.group(), matcher.start(), matcher.end()));
        }
        return spans;
    }

    public static ArrayList<UrlSpanInfo> parseLinks(String text) {
        return parseUrlSpans(text);
    }

    public static ArrayList<UrlSpanInfo> extractUrlSpans(String text) {
        return parseUrlSpans(text);
    }

    /** Makes each web address of the text a link; the caller may style them further. */
    public static SpannableStringBuilder linkify(SpannableStringBuilder text, boolean showLinkIcon) {
        for (UrlSpanInfo info : parseUrlSpans(text.toString())) {
            String url = info.getUrl();
            if (!url.matches("(?is)[a-z][a-z0-9+.-]*://.*")) {
                url = "http://" + url;
            }
            text.setSpan(new URLSpan(url), info.getStart(), info.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
