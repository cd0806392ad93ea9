/*
 * Calls each of the six download tasks' doInBackground directly against local servers that serve
 * files from a temporary folder, then checks what lands in PinList. Each test first lays out files
 * by host and path with put, naming them from the real clock so that the tasks' computed times
 * match. The current city is fixed to 千代田区 with radar area 5, so prefecture 16 and area 5 appear
 * in the file names. tearDown stops the servers and deletes the folder.
 */
package com.talrolia.akari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.WeatherServers;

// The six downloads, each through its own code, against the stand-in serving a temporary folder.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest {
    private final PinList PL = PinList.getInstance();
    private Path folder;
    private WeatherServers servers;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(new Date().getTime()); // the app's clock is the real one
        folder = Files.createTempDirectory("weather");
        servers = new WeatherServers(folder);  // started here, where the sandbox's TLS provider is in place
        PL.init();
        PL.setCurrentPin(indexOf("千代田区"));  // Tokyo: prefecture 16, region KANTO
        PL.setCurrentRadarArea(5);
    }

    @After
    public void tearDown() throws Exception {
        servers.stop();
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse path order puts each file before its parent folder, so every folder is
            // already empty when it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void pinpointPageFillsBothDays() throws Exception {
        // Builds a page with a today block and a tomorrow block. Each has a date, a time row
        // (grey-marked for today, plain for tomorrow) and five value rows. Temperatures are base +
        // column, except column 5, which is ---.
        StringBuilder page = new StringBuilder("<html><body>");
        for (String day : new String[] {"today", "tomorrow"}) {
            int base = day.equals("today") ? 10 : 20;
            page.append("<div id=\"yjw_pinpoint_").append(day).append("\"><h3>").append(day)
                .append("</h3><p>12月").append(base).append("日</p><table><tr><td><small>時刻</small></td>");
            for (int col = 0; col < 8; col++) {
                page.append(day.equals("today") ? "<td bgcolor=\"#999999\"><small><font color=\"#999999\">"
                        : "<td><small><font>").append(col * 3).append("時</font></small></td>");
            }
            String[] rows = {"天気", "晴れ", "気温", null, "湿度", "60", "降水量", "0", "風向", "北3"};
            for (int r = 0; r < rows.length; r += 2) {
                page.append("</tr><tr><td>").append(rows[r]).append("</td>");
                for (int col = 0; col < 8; col++) {
                    String cell = rows[r + 1] != null ? rows[r + 1] : col == 5 ? "---" : "" + (base + col);
                    page.append("<td><small>").append(cell).append("</small></td>");
                }
            }
            page.append("</tr></table></div><!-- /yjw_pinpoint_").append(day).append(" -->\n");
        }
        put("weather.yahoo.co.jp/weather/jp/13/4410/13101.html", page.append("</body></html>").toString()
                .getBytes(StandardCharsets.UTF_8));

        int slot;
        do {  // again if the 3-hour slot turned during the download
            slot = hour() / 3;
            new YahooLinkGet().doInBackground();
        } while (hour() / 3 != slot);

        assertEquals("12月10日", PL.yahooDate[0]);
        assertEquals("12月20日", PL.yahooDate[1]);
        // Today's grey time cells set the flag, and ShiftCurrentTime then moved today's row to
        // start at the current slot.
        assertEquals(1, PL.fTodayGray[0]);
        assertEquals(0, PL.fTodayGray[1]);
        // After the shift, today's first column holds original column slot. At slot 4 that is 12時
        // and 14 degrees; at slot 5 it is the --- cell, which gives null.
        assertEquals(slot * 3 + "時", PL.getStrYahooTable(0, 0, 0));
        assertEquals("晴れ", PL.getStrYahooTable(1, 1, 7));
        assertEquals("北3", PL.getStrYahooTable(1, 5, 0));
        // Tomorrow is never shifted, and its --- cell stays null.
        assertArrayEquals(new Integer[] {20, 21, 22, 23, 24, null, 26, 27}, PL.yahooTemp[1]);
        assertEquals(slot == 5 ? null : Integer.valueOf(10 + slot), PL.yahooTemp[0][0]);
    }

    @Test
    public void pollenCommentShownOnlyWithinTerm() throws Exception {
        put("www.weather-app.example/akari_post/latest.png", png(Color.GREEN));
        put("www.weather-app.example/akari_post/img.png", png(Color.BLUE));
        long now = System.currentTimeMillis() / 1000;
        PL.sugi_term_past = 0;  // one day
        for (int hoursAgo : new int[] {3, 48}) {
            // The text holds, in order, epoch seconds, the pollen date line, the fetch date line,
            // the image frame index and the comment lines, encoded in Shift_JIS. It is dated 3
            // hours and 48 hours back, so it falls inside and then outside a one-day term.
            String txt = (now - hoursAgo * 3600) + "\n2月10日 スギ\n2月10日 取得\n2\n今日は多い。\nマスクを。\n";
            put("www.weather-app.example/akari_post/latest.txt", txt.getBytes(Charset.forName("SJIS")));
            new SugiGet().doInBackground();

            assertEquals(now - hoursAgo * 3600, PL.air_date_gmt);
            // The date lines keep their trailing newline; AkariView trims them when drawing.
            assertEquals("2月10日 スギ\n", PL.air_date_sugi);
            assertEquals("2月10日 取得\n", PL.air_date_get);
            assertEquals(2, PL.air_girl);
            assertEquals("今日は多い。\nマスクを。\n", PL.air_talk);
            assertEquals(Color.BLUE, PL.sugiImg.getPixel(0, 0));
            assertEquals(hoursAgo == 3, PL.sugiShown);
        }
    }

    @Test
    public void satellitePictureForTheRoundedTime() throws Exception {
        for (int ahead = 0; ahead <= 1; ahead++) {  // this minute and the next
            // The picture is named by the time 10 minutes back, rounded down to 30 minutes. Files
            // for that time and for one minute later cover a minute boundary passing before the
            // task runs: at 12:39 the two times are 12:00 and 12:30.
            String dir = "static.tenki.jp/static-images/satellite/" + path(rounded(ahead - 10, 30));
            put(dir + "/japan-near-large.jpg", png(Color.CYAN));
        }
        new AmedasGet().doInBackground();
        assertEquals(Color.CYAN, PL.amedasBmp.getPixel(0, 0));
    }

    @Test
    public void radarAndTemperatureFallBackToAnEarlierTime() throws Exception {
        // Files exist only at now minus 7 minutes rounded to 5 for the radar, and now minus 18
        // rounded to 10 for temperatures, so the test passes only if the tasks reach those earlier
        // times. At 12:03 these are 11:55 and 11:40.
        String radar = "imageflux.tenki.jp/large/static-images/radar/" + path(rounded(-7, 5));
        String temp = "imageflux.tenki.jp/large/static-images/amedas/" + path(rounded(-18, 10)) + "/temp";
        for (String dir : new String[] {radar, temp}) {
            put(dir + "/area-5-large.jpg", png(Color.RED));
            put(dir + "/japan-detail-large.jpg", png(Color.GREEN));
            // area-5 and pref-16 match the radar area and the prefecture number that setUp's city
            // gives.
            put(dir + "/pref-16-large.jpg", png(Color.BLUE));
        }
        new RadarGet().doInBackground();
        new TempGet().doInBackground();
        for (Bitmap[] pictures : new Bitmap[][] {PL.radarBmp, PL.tempBmp}) {
            assertEquals(Color.RED, pictures[0].getPixel(0, 0));
            assertEquals(Color.GREEN, pictures[1].getPixel(0, 0));
            assertEquals(Color.BLUE, pictures[2].getPixel(0, 0));
        }
    }

    @Test
    public void forecastMapsForRegionJapanAndPrefecture() throws Exception {
        Calendar c = Calendar.getInstance();
        // Maps for both today and tomorrow are placed, named yyyyMMdd, so the test passes
        // whichever of the two dates the task uses.
        for (int day = 0; day < 2; day++, c.add(Calendar.DATE, 1)) {  // today and tomorrow
            String ymd = String.format("%tY%<tm%<td", c);
            put("site.weathernews.jp/site/forecast/image/map/KANTO." + ymd + ".png", png(Color.RED));
            put("site.weathernews.jp/site/forecast/image/map/JAPAN." + ymd + ".png", png(Color.GREEN));
            put("site.weathernews.jp/site/forecast/image/map/TOKYO." + ymd + ".png", png(Color.BLUE));
        }
        new WNewsGet().doInBackground();
        assertEquals(Color.RED, PL.wnewsBmp[0].getPixel(0, 0));
        assertEquals(Color.GREEN, PL.wnewsBmp[1].getPixel(0, 0));
        assertEquals(Color.BLUE, PL.wnewsBmp[2].getPixel(0, 0));
    }

    @Test
    public void failedDownloadKeepsThePictures() {
        Bitmap before = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        PL.amedasBmp = before;
        Bitmap[] radar = PL.radarBmp;
        new AmedasGet().doInBackground();
        new RadarGet().doInBackground();
        assertSame(before, PL.amedasBmp);
        assertSame(radar, PL.radarBmp);
    }

    private static int hour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    // now plus minutes, rounded down to a multiple of step
    private static Calendar rounded(int minutes, int step) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        // Integer division floors the minute: 56 with step 5 gives 55. Seconds are left as they
        // are, and path prints 00 in their place.
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / step * step);
        return c;
    }

    private static String path(Calendar c) {
        // Zero-padded year/month/day/hour/minute/00, matching the folder layout used with put.
        return String.format("%tY/%<tm/%<td/%<tH/%<tM/00", c);
    }

    static int indexOf(String shi) {
        PinpointLink[] pins = PinList.getInstance().pinLink;
        // Returns the first city with exactly this name; a missing name fails the test with the
        // name as its message.
        for (int i = 0; i < pins.length; i++) if (pins[i].sShi.equals(shi)) return i;
        throw new AssertionError(shi);
    }

    private void put(String file, byte[] data) throws Exception {
        Path p = folder.resolve(file);
        Files.createDirectories(p.getParent());
        // Writes under the folder at host/path, creating folders as needed.
        Files.write(p, data);
    }

    private static byte[] png(int color) {
        // A 4 x 3 PNG of one colour, so pixel (0, 0) shows which file a task decoded.
        Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
