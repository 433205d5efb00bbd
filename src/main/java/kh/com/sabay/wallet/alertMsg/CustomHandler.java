package kh.com.sabay.wallet.alertMsg;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Passed to Html.fromHtml as the tag handler. Only "li" is handled; every other unknown tag is
 * ignored.
 */
public class CustomHandler implements Html.TagHandler {

    @Override
    public void handleTag(final boolean opening, final String tag,
                          final Editable output, final XMLReader xmlReader) {
        if ("li".equals(tag)) {

            //replace <li> opening tag with a bullet character and </li> ending tag with a new line
            output.append(opening ? " \u2022 " : "\n");

        }
    }
}
