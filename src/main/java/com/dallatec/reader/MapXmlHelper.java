/*
 * Turns a HashMap of strings into bytes by delegating to XmlMapSerializer.serialize; the private
 * formatMap builds text but returns nothing.
 */
package com.dallatec.reader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map与字节的转换
 * 
 */
public class MapXmlHelper {

	private static void formatMap(HashMap m) {

		StringBuffer sb = new StringBuffer();

		for (Map.Entry entry : (Set<Map.Entry>) m.entrySet()) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			sb.append("[" + key + ":" + value + "]\r\n");
		}
	}

	
	/**
	 * Returns null when serialization throws.
	 */
	public static byte[] toBytes(HashMap m) {
		return XmlMapSerializer.serialize(m);
	}



}
