package net.torverel.posindo;

import static org.junit.Assert.assertEquals;

import diag.DiagServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagReporterTest {

    @Test
    public void sendsValidJsonWithFirst40LinesCutTo380() throws Exception {
        DiagServer diag = DiagServer.start();
        List<String> lines = new ArrayList<>();
        String odd = "a\"b\\c\nd\re\tf\u0001g";
        for (int i = 0; i < 45; i++) lines.add(i + odd + "x".repeat(500));
        lines.set(1, null);

        DiagReporter.kirim("lo\"op", null, lines);
        JSONObject r = new JSONObject(diag.next(10_000));
        diag.stop();

        assertEquals("lo\"op", r.getString("tag"));
        assertEquals("", r.getString("version"));
        JSONArray sent = r.getJSONArray("lines");
        assertEquals(40, sent.length());
        assertEquals("", sent.getString(1));
        String expected = lines.get(39).substring(0, 380).replace("\r", "").replace('\t', ' ').replace('\u0001', ' ');
        assertEquals(expected, sent.getString(39));
    }
}
