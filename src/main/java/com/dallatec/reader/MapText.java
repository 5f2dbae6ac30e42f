/*
 * Declares Decoder, which turns a byte array into a HashMap and is implemented over XML by
 * XmlMapSerializer, plus a private formatter that writes each entry as [key:value] followed by
 * CRLF.
 */
package com.dallatec.reader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MapText {

    static interface Decoder {
        HashMap decode(byte[] bytes);
    }

    private static String formatMap(HashMap m) {

        StringBuffer sb = new StringBuffer();

        for (Map.Entry entry : (Set<Map.Entry>) m.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            sb.append("[" + key + ":" + value + "]\r\n");
        }

        return sb.toString();
    }

}
