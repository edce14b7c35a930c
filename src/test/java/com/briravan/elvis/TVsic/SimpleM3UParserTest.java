/*
 * Runs SimpleM3UParser.parse under Robolectric on in-memory playlist lines: an entry lacking
 * tvg-name must take its name from the title after the comma, and input opening with "<html>"
 * instead of #EXTM3U must throw IOException.
 */
package com.briravan.elvis.TVsic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleM3UParserTest {

    @Test
    public void entryWithoutTvgNameTakesTheTitleAndUrlFromTheNextLine() throws IOException {
        List<SimpleM3UParser.M3U_Entry> lista = new SimpleM3UParser().parse(new String[]{
                "#EXTM3U", "", "#EXTINF:-1 tvg-id=\"8\" group-title=\"CINE\",Cine Clasico", "#EXTVLCOPT:x", "http://a/8"});
        assertEquals(1, lista.size());
        assertEquals("Cine Clasico", lista.get(0).get_tvgName());
        assertEquals("8", lista.get(0).getTvgId());
        // A missing tvg-logo attribute is expected as an empty string, not null.
        assertEquals("", lista.get(0).getTvgLogo());
        assertEquals("http://a/8", lista.get(0).getUrl());
    }

    @Test(expected = IOException.class)
    public void textThatIsNotAPlaylistIsRefused() throws IOException {
        new SimpleM3UParser().parse(new String[]{"<html>", "#EXTINF:-1,Canal", "http://a/1"});
    }
}
