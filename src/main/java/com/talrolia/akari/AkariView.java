/*
 * Draws the forecast screen on a SurfaceView from the shared PinList on its own thread.
 * surfaceCreated wraps the holder in a Graphics and starts the thread. run redraws about once a
 * second, or sooner when PinList.restartSurfaceView becomes nonzero. surfaceDestroyed stops and
 * joins that thread, so no frame is being drawn once it returns. Each frame paints, from top to
 * bottom, the city name, the two-day table, the temperature graph, the pollen comment when it is
 * shown, and a three-column grid of pictures; each helper returns the y where the next section
 * starts.
 */
package com.talrolia.akari;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// 天気予報の画面: PinList のデータを Graphics で描く
public class AkariView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private PinList PL = PinList.getInstance();
	private SurfaceHolder holder;
	private Graphics g;
	/**
	 * Volatile so the draw thread sees surfaceDestroyed clear it; the loop keeps going only while
	 * this still names the running thread.
	 */
	private volatile Thread thread;

	public AkariView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		g = new Graphics(holder);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the field first ends the loop at its next check, and the interrupt cuts a sleep
		// short. join then waits for a frame in progress to finish before the surface goes away.
		Thread t = thread;
		thread = null;
		t.interrupt();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// 約1秒ごとに描く。都市が変わったら (restartSurfaceView) すぐに描く
	@Override
	public void run() {
		try {
			while (thread == Thread.currentThread()) {
				// Cleared before drawing, so a restart requested while this frame is drawn ends
				// the wait below at once and gets its own frame.
				PL.restartSurfaceView = 0;
				if (g.lock()) {
					Rect frame = holder.getSurfaceFrame();
					draw(frame.width(), frame.height());
					g.unlock();
				}
				// Waits up to ten 100 ms naps, about one second, checking the restart flag between
				// naps, so a city change is drawn within about 100 ms.
				for (int i = 0; i < 10 && PL.restartSurfaceView == 0; i++) {
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			// surfaceDestroyed
		}
	}

	private void draw(int w, int h) {
		// Font size follows the width, with a floor of 8: w = 480 gives fs = 20, line = 25, a
		// title size of 30 and table columns of 480 / 8 = 60 px.
		int fs = Math.max(w / 24, 8);
		int line = fs * 5 / 4;
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);

		PinpointLink pin = PL.pinLink[PL.getCurrentPin()];
		g.setFontSize(fs * 3 / 2);
		int y = fs * 2;
		g.drawString(pin.sKen + " " + pin.sShi, fs / 2, y);

		// 今日と明日の表
		g.setFontSize(fs);
		int cw = w / PinList.YAHOO_TABLE_WIDTH;
		for (int day = 0; day < 2; day++) {
			y += line * 3 / 2;
			g.drawString(PL.yahooDate[day], fs / 2, y);
			for (int row = 0; row < PinList.YAHOO_TABLE_HEIGHT; row++) {
				y += line;
				for (int col = 0; col < PinList.YAHOO_TABLE_WIDTH; col++) {
					g.drawString(PL.getStrYahooTable(day, row, col), col * cw + 2, y);
				}
			}
		}
		// The graph is a quarter of the width tall and starts one line below the table.
		y = drawGraph(w, y + line, w / 4);

		// 杉花粉のコメント
		if (PL.sugiShown) {
			y = drawText(PL.air_date_sugi.trim() + "\n" + PL.air_date_get.trim() + "\n" + PL.air_talk,
					fs / 2, y, w - fs, line);
			Bitmap img = PL.sugiImg;
			Bitmap latest = PL.sugiLatest;
			int x = 0;
			int bottom = y;
			if (img != null) {
				// The pollen image is a strip of four equal frames and air_girl picks one. For a
				// 400 px strip, iw = 100 and air_girl 2 copies x 200 to 300 into a box w/4 wide,
				// with the height scaled by the same factor.
				int iw = img.getWidth() / 4;
				int girl = PL.air_girl;
				Rect dst = new Rect(0, y, w / 4, y + img.getHeight() * (w / 4) / iw);
				g.drawBitmap(img, new Rect(girl * iw, 0, (girl + 1) * iw, img.getHeight()), dst);
				x = w / 4;
				bottom = dst.bottom;
			}
			if (latest != null) {
				bottom = Math.max(bottom, drawPicture(latest, x, y, w - x));
			}
			// The next section starts below whichever of the two pictures ends lower.
			y = bottom;
		}

		// 画像: レーダー, 気温, 予想天気図 (地方, 全国, 県), 衛星画像
		Bitmap[] radar = PL.radarBmp, temp = PL.tempBmp, wnews = PL.wnewsBmp;
		// Ten slots are laid out three per row in thirds of the width. The radar, temperature and
		// map triples each fill one row in [0], [1], [2] order, and the last slot starts a fourth
		// row alone at the left. A null picture leaves its cell empty, and each row starts at the
		// lowest bottom of the row above.
		Bitmap[] pictures = {radar[0], radar[1], radar[2], temp[0], temp[1], temp[2],
				wnews[0], wnews[1], wnews[2], PL.amedasBmp};
		int pw = w / 3;
		int bottom = y;
		for (int i = 0; i < pictures.length; i++) {
			if (i % 3 == 0) y = bottom;
			if (pictures[i] != null) {
				bottom = Math.max(bottom, drawPicture(pictures[i], i % 3 * pw, y, pw));
			}
		}
	}

	// 幅 width に縮小して描き、下端を返す
	private int drawPicture(Bitmap bmp, int x, int y, int width) {
		// Keeps the aspect ratio: a 40 x 30 bitmap drawn 160 wide comes out 120 tall.
		int height = bmp.getHeight() * width / bmp.getWidth();
		g.drawBitmapScale(bmp, null, new Rect(x, y, x + width, y + height));
		return y + height;
	}

	// 二日分の気温の折れ線グラフ。値のない時間は飛ばす
	private int drawGraph(int w, int top, int height) {
		int n = PinList.YAHOO_TABLE_WIDTH;
		Integer[] t = new Integer[n * 2];
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < t.length; i++) {
			// Flattens both days into 16 points, today first; null cells take no part in the min
			// and max.
			t[i] = PL.yahooTemp[i / n][i % n];
			if (t[i] != null) {
				min = Math.min(min, t[i]);
				max = Math.max(max, t[i]);
			}
		}
		g.setColor(Color.RED);
		int px = -1, py = 0;
		for (int i = 0; i < t.length; i++) {
			if (t[i] == null) continue;
			// Centres each point in its own sixteenth of the width: with w = 480, point 0 is at x
			// = 15 and point 15 at x = 465.
			int x = (2 * i + 1) * w / (4 * n);
			// The highest value lands at top and the lowest at top + height. Math.max(1, ...)
			// avoids dividing by zero when all values are equal. If every value is null this line
			// is never reached, so the extreme starting min and max go unused.
			int y = top + height - (t[i] - min) * height / Math.max(1, max - min);
			// The first drawn point gets only a circle; each later one is joined to the previous
			// drawn point, so a missing hour is bridged by a single line.
			if (px >= 0) g.drawLine(px, py, x, y);
			g.drawCircle(x, y, Math.max(w / 100, 2));
			px = x;
			py = y;
		}
		g.setColor(Color.BLACK);
		return top + height + w / 50;
	}

	// 幅に合わせて折り返して描き、最後の行の位置を返す
	private int drawText(String text, int x, int y, int width, int line) {
		// Empty lines, including those from consecutive newlines, draw nothing and add no vertical
		// space.
		for (String s : text.split("\n")) {
			while (!s.isEmpty()) {
				// Grows the piece one character at a time while it still fits. Starting at 1
				// always takes at least one character, so a character wider than the width still
				// moves on instead of looping forever.
				int end = 1;
				while (end < s.length() && g.stringWidth(s.substring(0, end + 1)) <= width) end++;
				y += line;
				g.drawString(s.substring(0, end), x, y);
				s = s.substring(end);
			}
		}
		// Adds half a line of padding below the last drawn line.
		return y + line / 2;
	}
}
