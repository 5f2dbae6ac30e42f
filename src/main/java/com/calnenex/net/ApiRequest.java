/*
 * Describes one request by a URL path, an ordered parameter map and an optional file, which
 * RequestSender passes to the HTTP engine.
 */
package com.calnenex.net;

import com.calnenex.net.util.TextCheck;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Set;

public abstract class ApiRequest
{
    public abstract String getUrlPath();

    public abstract LinkedHashMap getParams();

    public File             file;

    /**
     * Writes each entry as " key,value;" in map order, so {a=1, b=2} gives " a,1; b,2;". A value
     * that is not a String throws ClassCastException.
     */
    @Override
    public String toString()
    {
        LinkedHashMap params = getParams();

        Set<String> keys = params.keySet();
        StringBuilder builder = new StringBuilder();

        for (String key : keys) {
            String value = (String) params.get(key);

            StringBuilder temp = new StringBuilder();
            temp.append(" ");
            temp.append(key);
            temp.append(",");
            temp.append(value);
            temp.append(";");
            builder.append(temp.toString());
        }

        return builder.toString();
    }

    private static boolean encodeValue(String value)
    {
        return TextCheck.check(value);
    }
}
