/*
 * Converts a map of String keys and values to UTF-8 XML, writing each entry as an element named by
 * its key with the value as text. It parses such XML back by pairing each start tag's name with
 * its text. Errors are printed rather than thrown, so callers get null from serialize or a partial
 * map from parse.
 */
package com.dallatec.reader;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlMapSerializer {

    /**
     * Adapts parse to MapText.Decoder, returning null instead of throwing on IOException.
     */
    static final MapText.Decoder decoder = new MapText.Decoder() {
        @Override
        public HashMap decode(byte[] bytes) {
            try {
                return XmlMapSerializer.parse(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    private static MapText.Decoder getDecoder() {
        return decoder;
    }

    /**
     * Each key becomes an element name, so keys must be valid XML names; a non-String value makes
     * the cast throw, and null is returned.
     */
    public static byte[] serialize(HashMap m) {

        try {
            XmlSerializer serializer = Xml.newSerializer();
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            serializer.setOutput(outs, "utf-8");
            serializer.startDocument("utf-8", true);

            for (Map.Entry entry : (Set<Map.Entry>) m.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                serializer.startTag(null, key);
                serializer.text(value);
                serializer.endTag(null, key);
            }

            serializer.endDocument();

            return outs.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static HashMap parse(byte[] bytes) throws IOException {
        XmlPullParser xpp = Xml.newPullParser();
        HashMap m = new HashMap();
        try {
            xpp.setInput(new ByteArrayInputStream(bytes), "UTF-8");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        int eventType = 0;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG: {
                    String key = xpp.getName();
                    String value = null;
                    try {
                        // nextText reads the element's text up to its end tag, so "<a>1</a>"
                        // stores a=1; on a parse error value stays null and the key is skipped.
                        value = xpp.nextText();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    if (value != null) {
                        m.put(key, value);
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
            }
            try {
                eventType = xpp.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                // A parse error while advancing ends the loop, so the entries gathered so far are
                // returned.
                eventType = XmlPullParser.END_DOCUMENT;
            }
        }

        // A tag name seen twice keeps the last value, because put overwrites.
        return m;
    }

}
