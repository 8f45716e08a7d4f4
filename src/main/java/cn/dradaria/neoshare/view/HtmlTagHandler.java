package cn.dradaria.neoshare.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * The tag handler for comment and post text shown through Html: tags that Html does not know are
 * dropped and their text is kept as it is.
 */
public class HtmlTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    }
}
