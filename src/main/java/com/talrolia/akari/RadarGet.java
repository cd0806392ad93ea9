/*
 * Downloads three radar images for the same five-minute timestamp: an area view, a detailed
 * national view and a prefecture view. It stores all three together with PinList.setRadarBmp,
 * taking the area and prefecture numbers from PinList.getRadarPrefAreaNumber. It tries timestamps
 * 2, 7 and then 12 minutes in the past and stops at the first one for which all three downloads
 * succeed, holding PinList.objDownloadLock throughout.
 */
package com.talrolia.akari;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class RadarGet extends AsyncTask<String, String, String> {
	private PinList PL = PinList.getInstance();

	@Override
	protected String doInBackground(String... arg0) {
		synchronized (PL.objDownloadLock) {
			http_acccess();
		}
		return null;
	}

	// 取得できるまで時刻を5分ずつ戻して試す
	public void http_acccess() {

		if(http_acccess_sub(-2)){
			return;
		}
		if(http_acccess_sub(-7)){
			return;
		}
		if(http_acccess_sub(-12)){
			return;
		}
	}

	public boolean http_acccess_sub(int nAddMin) {
		try {
			Log.i("akari","radar http2str() start...\n");
			Calendar date = Calendar.getInstance();
			date.add (Calendar.MINUTE, nAddMin);
			int y = date.get(Calendar.YEAR);
			int m = date.get(Calendar.MONTH)+1; // 0開始
			int d = date.get(Calendar.DAY_OF_MONTH);
			int h = date.get(Calendar.HOUR_OF_DAY);
			int min = date.get(Calendar.MINUTE);
			// Integer division rounds the minute down to a multiple of 5, so 37 becomes 35.
			int min5 = min / 5 * 5;
			String str = String.format("%4d/%02d/%02d/%02d/%02d/00",
				y, m, d, h, min5);
			// Index 0 holds the prefecture number and index 1 the area number.
			int[] prefArea = PL.getRadarPrefAreaNumber();
			int area = prefArea[1];
			int pref = prefArea[0];
			String urlStr = String.format("https://imageflux.tenki.jp/large/static-images/radar/%s/area-%d-large.jpg", str, area);
			String urlStr2 = String.format("https://imageflux.tenki.jp/large/static-images/radar/%s/japan-detail-large.jpg", str);
			String urlStr3 = String.format("https://imageflux.tenki.jp/large/static-images/radar/%s/pref-%d-large.jpg", str, pref);
			Log.i("akari","y="+y+",m="+m+", d="+d+", h="+h+", min="+min + ",m5=" + min5);
			Log.i("akari",urlStr);
			Log.i("akari",urlStr2);
			Log.i("akari",urlStr3);
			// The three fetches run one after another; an exception in any of them skips
			// setRadarBmp, so the images are stored only as a complete set.
			byte[] bt1 = http2data(urlStr);
			byte[] bt2 = http2data(urlStr2);
			byte[] bt3 = http2data(urlStr3);

			PL.setRadarBmp(bt1,bt2,bt3);
			Log.i("akari","getRadar() finish!\n");
		} catch (Exception e) {
			Log.i("akari","radar http2str Err!\n");
			return false;
		}
		return true;
	}

	/**
	 * Same whole-body GET reader as AmedasGet.http2data: it buffers the response in 1024-byte
	 * reads and passes errors on after cleanup.
	 */
	public static byte[] http2data(String urlStr) throws Exception {
		byte b[] = new byte[1024];
		HttpURLConnection con = null;
		InputStream instr = null;
		ByteArrayOutputStream bo = null;
		try {
			URL url = new URL(urlStr);
			con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("GET");
			con.connect(); // HTTP Connect

			instr = con.getInputStream();  // Response Body
			bo = new ByteArrayOutputStream();
			while(true){
				int len = instr.read(b);
				if(len <= 0){
					break;
				}
				bo.write(b,0,len);
			}
			bo.close();
			instr.close();
			con.disconnect();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (con != null)
					con.disconnect();
				if (instr != null)
					instr.close();
				if (bo != null)
					bo.close();
			} catch(Exception e) {}
		}
		return bo.toByteArray();

	}

	@Override
	protected void onPostExecute(String result) {
	}

}
