package cn.dradaria.neoshare.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Tag handler for the small HTML that feed texts are turned into (line breaks as {@code <br>},
 * which {@link Html} handles itself): a tag that Html does not know is dropped and its text kept.
 */
public class HtmlTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    }
}
