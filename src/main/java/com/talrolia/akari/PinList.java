/*
 * Singleton that holds the city table read from the pinpoint.txt resource and all the weather data
 * the downloads write and AkariView reads. Table cells and dates go through synchronized methods,
 * so ShiftCurrentTime and SetYahooInteger see a consistent table. Pictures and pollen fields are
 * volatile and are replaced whole rather than edited. After a download fills the table,
 * ShiftCurrentTime and SetYahooInteger derive the displayed row and the graph values; init clears
 * everything back to empty.
 */
package com.talrolia.akari;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

// 住所・位置情報データと、ダウンロードした天気データ
public class PinList {
	public static final int YAHOO_TABLE_WIDTH = 8;   // 0時から21時まで3時間ごと
	public static final int YAHOO_TABLE_HEIGHT = 6;  // 時刻,天気,気温,湿度,降水量,風向風速
	private static final int ROW_TEMP = 2;
	private static final String LINK = "https://weather.yahoo.co.jp/weather/jp/%d/%d/%d.html";
	// 地方(WNewsGet の sWNewsAreaDir) ごとに、その地方の後に続く最初の県の nKenNum
	private static final int[] REGION_END = {1, 7, 14, 23, 30, 35, 39, 46, 47};

	/**
	 * Built eagerly when the class loads, so a failure to read the city table surfaces here, as an
	 * IllegalStateException from class initialisation.
	 */
	private static final PinList instance = new PinList();

	public final PinpointLink[] pinLink;
	public final Object objDownloadLock = new Object();
	/**
	 * Set nonzero to make AkariView redraw within about 100 ms; AkariView resets it to 0 at the
	 * start of every frame.
	 */
	public volatile int restartSurfaceView;

	private volatile int currentPin;
	private volatile int radarArea;

	// [0] 今日, [1] 明日
	private final String[][][] yahooTable = new String[2][YAHOO_TABLE_HEIGHT][YAHOO_TABLE_WIDTH];
	public final String[] yahooDate = new String[2];
	/**
	 * 1 when that day's time cells were marked grey; 1 is the only value ShiftCurrentTime acts on.
	 */
	public final int[] fTodayGray = new int[2];
	public final Integer[][] yahooTemp = new Integer[2][YAHOO_TABLE_WIDTH]; // null: 値なし

	// 杉花粉
	public volatile int sugi_term_past;
	public volatile String air_talk = "", air_date_sugi = "", air_date_get = "";
	public volatile int air_girl;
	public volatile long air_date_gmt;
	public volatile boolean sugiShown;
	public volatile Bitmap sugiLatest, sugiImg;

	// 画像: [0] 地方, [1] 全国, [2] 県
	public volatile Bitmap amedasBmp;
	public volatile Bitmap[] radarBmp, tempBmp, wnewsBmp;

	public static PinList getInstance() {
		return instance;
	}

	private PinList() {
		List<PinpointLink> list = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				PinList.class.getResourceAsStream("pinpoint.txt"), StandardCharsets.UTF_8))) {
			// 県名の行の後に「市区名 細分区域コード 市区町村コード」の行が続く
			String ken = null;
			// Starts at -1 so the first prefecture line gives index 0; each city keeps the index
			// of the last prefecture line above it.
			int kenNum = -1;
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split(" ");
				// A line without a space is a prefecture name. Any other line needs at least three
				// fields, the last two numeric.
				if (f.length == 1) {
					ken = line;
					kenNum++;
				} else {
					int area = Integer.parseInt(f[1]);
					int code = Integer.parseInt(f[2]);
					// The page path is built from the city code's thousands prefix, the area and
					// the full code: area 4410 and code 13101 give the segments 13, 4410 and
					// 13101.
					list.add(new PinpointLink(kenNum, ken, f[0], String.format(LINK, code / 1000, area, code)));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		pinLink = list.toArray(new PinpointLink[0]);
		init();
	}

	public void init() {
		clearYahooTable();
		sugiShown = false;
		sugiLatest = sugiImg = amedasBmp = null;
		// All three start as one shared array of nulls. The set methods below install a fresh
		// array each time rather than writing into it.
		radarBmp = tempBmp = wnewsBmp = new Bitmap[3];
		restartSurfaceView = 0;
	}

	public void setCurrentPin(int pin) {
		currentPin = pin;
	}

	public int getCurrentPin() {
		return currentPin;
	}

	public void setCurrentRadarArea(int area) {
		radarArea = area;
	}

	// [0] 県 (sWNewsDir の 1-50、北海道は道央), [1] レーダーの地域, [2] 地方 (sWNewsAreaDir の 1-9)
	public int[] getRadarPrefAreaNumber() {
		int ken = pinLink[currentPin].nKenNum;
		// Counts the REGION_END entries at or below the prefecture index. Index 0 stops at region
		// 1; index 12 stops at region 3 (12 ≥ 1 and ≥ 7, but < 14); index 46 stops at region 9.
		int region = 1;
		while (ken >= REGION_END[region - 1]) region++;
		// The prefecture number is index + 4, except index 0, which gives 2: index 12 gives 16.
		return new int[] {ken == 0 ? 2 : ken + 4, radarArea, region};
	}

	public synchronized void setStrYahooTable(int day, int row, int col, String s) {
		yahooTable[day][row][col] = s;
	}

	public synchronized String getStrYahooTable(int day, int row, int col) {
		return yahooTable[day][row][col];
	}

	public synchronized void setStrYahooDate(int day, String s) {
		yahooDate[day] = s;
	}

	public synchronized void clearYahooTable() {
		for (int day = 0; day < 2; day++) {
			for (String[] row : yahooTable[day]) Arrays.fill(row, "");
			Arrays.fill(yahooTemp[day], null);
			yahooDate[day] = "";
			fTodayGray[day] = 0;
		}
	}

	// 今日の過ぎた時間が灰色なら、今の時間帯から24時間分を今日の表に詰める
	public synchronized void ShiftCurrentTime() {
		// Acts only when today's past cells were grey; otherwise the table stays as downloaded.
		if (fTodayGray[0] != 1) return;
		// The current 3-hour slot, 0 to 7 in local time: 13:00 gives 4.
		int slot = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 3;
		for (int row = 0; row < YAHOO_TABLE_HEIGHT; row++) {
			for (int col = 0; col < YAHOO_TABLE_WIDTH; col++) {
				// Columns past today's end come from tomorrow. At slot 4, columns 0–3 take today's
				// 4–7 and columns 4–7 take tomorrow's 0–3. Since col + slot ≥ col, each source
				// cell is read before it is overwritten, and tomorrow's row is left unchanged.
				int src = col + slot;
				yahooTable[0][row][col] = src < YAHOO_TABLE_WIDTH
						? yahooTable[0][row][src] : yahooTable[1][row][src - YAHOO_TABLE_WIDTH];
			}
		}
	}

	// 気温の行を数値にする (グラフ用)
	public synchronized void SetYahooInteger() {
		for (int day = 0; day < 2; day++) {
			for (int col = 0; col < YAHOO_TABLE_WIDTH; col++) {
				try {
					// Any cell that is not a plain integer, such as "" or "---", becomes null,
					// which drawGraph skips; "-3" gives -3.
					yahooTemp[day][col] = Integer.valueOf(yahooTable[day][ROW_TEMP][col]);
				} catch (NumberFormatException e) {
					yahooTemp[day][col] = null;
				}
			}
		}
	}

	// コメントは取得から termHours 時間以内だけ表示する
	public void setSugiBmp(byte[] latest, byte[] img, int hoursSince, int termHours) {
		sugiLatest = decode(latest);
		sugiImg = decode(img);
		// The term is inclusive: 24 hours since, with a 24-hour term, shows the comment, while 25
		// hides it.
		sugiShown = hoursSince <= termHours;
	}

	public void setAmedasBmp(byte[] b) {
		amedasBmp = decode(b);
	}

	public void setRadarBmp(byte[] area, byte[] japan, byte[] pref) {
		radarBmp = new Bitmap[] {decode(area), decode(japan), decode(pref)};
	}

	public void setTempBmp(byte[] area, byte[] japan, byte[] pref) {
		tempBmp = new Bitmap[] {decode(area), decode(japan), decode(pref)};
	}

	public void setWNewsBmp(byte[] area, byte[] japan, byte[] pref) {
		wnewsBmp = new Bitmap[] {decode(area), decode(japan), decode(pref)};
	}

	private static Bitmap decode(byte[] b) {
		// BitmapFactory returns null for bytes it cannot decode, which leaves that picture's cell
		// empty on screen.
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}
}
