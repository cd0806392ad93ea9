/*
 * Tests PinList directly: the time shift, temperature parsing, the pollen display term, prefecture
 * and region numbers, and the city table read from the resource. init clears the shared singleton
 * before each test.
 */
package com.talrolia.akari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules of the shared state that the downloads and the view rest on, and the city table.
@RunWith(RobolectricTestRunner.class)
public class PinListTest {
    private final PinList PL = PinList.getInstance();

    @Before
    public void setUp() {
        PL.init();
    }

    private void fillTimeRow() {
        for (int col = 0; col < PinList.YAHOO_TABLE_WIDTH; col++) {
            PL.setStrYahooTable(0, 0, col, "t" + col);
            PL.setStrYahooTable(1, 0, col, "m" + col);
        }
    }

    @Test
    public void shiftCurrentTimeShowsTheNext24HoursOnlyWhenTodayIsGrey() {
        TimeZone zone = TimeZone.getDefault();
        // Picks a zone where the local hour is 13, using offset = (37 − GMT hour) mod 24. GMT hour
        // 5 gives +08:00; GMT hour 20 gives 17, taken as −07:00. Offsets above 12 are made
        // negative to keep the zone valid.
        int offset = (37 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY)) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        try {  // it is 13 or 14 o'clock: the 12-15 slot is the fifth
            fillTimeRow();
            // With fTodayGray still 0, this call leaves the table alone.
            PL.ShiftCurrentTime();
            assertEquals("t0", PL.getStrYahooTable(0, 0, 0));
            PL.fTodayGray[0] = 1;
            PL.ShiftCurrentTime();
        } finally {
            TimeZone.setDefault(zone);
        }
        // At slot 4, today's row becomes today's columns 4 to 7 followed by tomorrow's 0 to 3, and
        // tomorrow itself is unchanged.
        String[] next24 = {"t4", "t5", "t6", "t7", "m0", "m1", "m2", "m3"};
        for (int col = 0; col < PinList.YAHOO_TABLE_WIDTH; col++) {
            assertEquals(next24[col], PL.getStrYahooTable(0, 0, col));
            assertEquals("m" + col, PL.getStrYahooTable(1, 0, col));
        }
    }

    @Test
    public void temperaturesKeepMissingCells() {
        String[] cells = {"12", "", "---", "-3", "5", "6", "7", "8"};
        for (int col = 0; col < cells.length; col++) PL.setStrYahooTable(1, 2, col, cells[col]);
        PL.SetYahooInteger();
        // Empty and --- cells give null, and today's row, cleared to "" by init, is all null.
        assertArrayEquals(new Integer[] {12, null, null, -3, 5, 6, 7, 8}, PL.yahooTemp[1]);
        assertArrayEquals(new Integer[8], PL.yahooTemp[0]);
    }

    @Test
    public void pollenCommentShownOnlyWithinTerm() {
        // Any decodable picture will do here, since only the hour arguments decide sugiShown.
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        PL.setSugiBmp(png, png, 24, 24);
        assertTrue(PL.sugiShown);
        PL.setSugiBmp(png, png, 25, 24);
        assertFalse(PL.sugiShown);
    }

    @Test
    public void prefectureRegionAndRadarArea() {
        PL.setCurrentRadarArea(7);
        String[] cities = {"札幌市", "千代田区", "那覇市"};
        // Indexes 0, 12 and 46 map to prefectures 2, 16 and 50 and to regions 1, 3 and 9, while
        // the radar area passes through unchanged.
        int[][] expected = {{2, 7, 1}, {16, 7, 3}, {50, 7, 9}};
        for (int i = 0; i < cities.length; i++) {
            PL.setCurrentPin(DownloadsTest.indexOf(cities[i]));
            assertArrayEquals(expected[i], PL.getRadarPrefAreaNumber());
        }
    }

    @Test
    public void cityTableHoldsThePrefecturesInOrder() {
        List<String> prefectures = new ArrayList<>();
        for (PinpointLink pin : PL.pinLink) {
            // A prefecture is added when its index first appears; the assert then fails if an
            // index comes out of order or a prefecture's rows are split.
            if (pin.nKenNum == prefectures.size()) prefectures.add(pin.sKen);
            assertEquals(prefectures.size() - 1, pin.nKenNum);  // each prefecture's rows together
        }
        assertEquals(47, prefectures.size());
        assertEquals("北海道", prefectures.get(0));
        assertEquals("東京都", prefectures.get(12));
        assertEquals("沖縄県", prefectures.get(46));
        assertTrue(PL.pinLink.length > 800);
        // Entry 596 is the default city that AkariActivityTest expects.
        assertEquals("https://weather.yahoo.co.jp/weather/jp/30/6510/30202.html", PL.pinLink[596].sLink);
    }
}
