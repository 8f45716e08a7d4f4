/*
 * Runs a SAX parse over a raw XML response and keeps only its result code and error code.
 * getResult wraps these with the message into an HttpRequest that has no data object. Subclasses
 * can supply another handler by overriding createHandler. The inner handler collects element text
 * into one buffer that every element start clears.
 */
package cn.dradaria.neoshare.service.parser2;

import android.util.Log;

import cn.dradaria.neoshare.service.http.BaseResponse2;
import cn.dradaria.neoshare.service.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlBaseParser extends BaseResponse2 {
    protected DefaultHandler createHandler() {
        return new SaxHandler();
    }

    public HttpRequest getResult() {
        return new HttpRequest(getErrorCode(), null, getMessage());
    }

    @Override
    public void onRawResponse(String response) {
        Log.e(tag, "SaxXmlBaseParser data:" + response);
        try {
            DefaultHandler handler = createHandler();
            // The handler tells elements by their local name, which a parser gives only when it
            // processes namespaces.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Failures of the three caught kinds are only printed, so whatever the handler set
            // before the error stays in place.
            factory.newSAXParser()
                    .parse(new ByteArrayInputStream(response.getBytes()), handler);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner class, so it can call the enclosing parser's setResultCode and setErrorCode
     * directly.
     */
    public class SaxHandler extends DefaultHandler {
        protected StringBuilder buffer;

        protected String getText() {
            return buffer.toString();
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            buffer = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Because the buffer is cleared at each start, at a leaf element's end it holds only
            // that element's text, for example "1" for <code>1</code>.
            buffer.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            buffer.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            if ("code".equals(localName)
                    && Integer.valueOf(getText()) == 1) {
                setResultCode(1);
            }

            // Once getErrorCode() reports 1, later errorcode elements no longer overwrite it.
            if (getErrorCode() != 1 && "errorcode".equals(localName)) {
                setErrorCode(getText());
            }
        }
    }
}
