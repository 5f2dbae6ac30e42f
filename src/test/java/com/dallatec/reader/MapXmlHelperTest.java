/*
 * Serializes string maps to XML bytes with MapXmlHelper.toBytes and reads them back with
 * XmlMapSerializer.parse. It checks a plain round trip, markup characters and Chinese text, a
 * document cut short, and an empty map.
 */
package com.dallatec.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapXmlHelperTest {

    @Test
    public void deviceInfoMapRoundTripsThroughXml() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("T01", "B09-1234");
        map.put("T07", "3");
        map.put("openSdk", "20161021(1.3)");
        byte[] bytes = MapXmlHelper.toBytes(map);
        assertEquals(map, XmlMapSerializer.parse(bytes));
    }

    @Test
    public void specialCharactersAndChineseSurvive() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", "<a & \"b\"> 心电");
        assertEquals(map, XmlMapSerializer.parse(MapXmlHelper.toBytes(map)));
    }

    @Test
    public void truncatedXmlGivesTheEntriesBeforeTheCut() throws Exception {
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("T01", "B09-1234");
        map.put("T07", "3");
        byte[] bytes = MapXmlHelper.toBytes(map);
        // Four bytes are cut from the end. With insertion order kept by the LinkedHashMap, the
        // test expects only T07, the last entry, to be lost.
        final byte[] cut = Arrays.copyOf(bytes, bytes.length - 4);
        map.remove("T07");
        // Parsing runs on a daemon thread and is awaited for ten seconds, so a parse that hangs on
        // the cut input fails with a timeout instead of blocking the test run.
        FutureTask<HashMap> parse = new FutureTask<>(() -> XmlMapSerializer.parse(cut));
        Thread thread = new Thread(parse);
        thread.setDaemon(true);
        thread.start();
        assertEquals(map, parse.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void emptyMapGivesEmptyMap() throws Exception {
        assertTrue(XmlMapSerializer.parse(MapXmlHelper.toBytes(new HashMap())).isEmpty());
    }
}
