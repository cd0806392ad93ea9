/*
 * Background task that, holding PL's shared download lock, downloads three temperature map images
 * (area, country, prefecture) for a 10-minute time slot and gives them to PL.setTempBmp. It tries
 * the slot 8, 18 and then 28 minutes back, stopping at the first attempt where all three downloads
 * succeed.
 */
package com.talrolia.akari;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class TempGet extends AsyncTask<String, String, String> {
    private PinList PL = PinList.getInstance();

	protected String doInBackground(String... outs) {
		synchronized(PL.objDownloadLock) { // 同時ダウンロードを防ぐ
			http_acccess();
		}
		return null;
	}
	public void http_acccess() {
		// Each offset falls into an earlier slot; e.g. at 12:05, -8 gives 11:57, slot 11:50; -18
		// gives 11:40; -28 gives 11:30.
		if(http_acccess_sub(-8)){
			return;
		}
		if(http_acccess_sub(-18)){
			return;
		}
		if(http_acccess_sub(-28)){
			return;
		}
	}

	 public boolean http_acccess_sub(int adjustMinute) {
	 	try {
	 		Log.i("akari", "temp http2str() start...\n");

	 		Calendar c = Calendar.getInstance();
	 		c.add(Calendar.MINUTE, adjustMinute);
	 		int y = c.get(Calendar.YEAR);
	 		int m = c.get(Calendar.MONTH) + 1;
	 		int d = c.get(Calendar.DAY_OF_MONTH);
	 		int hh = c.get(Calendar.HOUR_OF_DAY);
	 		int mm = c.get(Calendar.MINUTE);
	 		// Rounds down to the slot start; e.g. minute 57 becomes 50.
	 		int m10 = (mm / 10) * 10;

	        String ymdhms = String.format("%4d/%02d/%02d/%02d/%02d/00",
	        		y, m, d, hh, m10);

	 	    // Index 0 is used as the prefecture number and index 1 as the area number.
	 	    int[] prefArea = PL.getRadarPrefAreaNumber();
	 	    int areanum = prefArea[1];
	 	    int prefnum = prefArea[0];

	 	    String areaURL = String.format("https://imageflux.tenki.jp/large/static-images/amedas/%s/temp/area-%d-large.jpg",
	 	    	       ymdhms, areanum);

	 	   String japanURL = String.format("https://imageflux.tenki.jp/large/static-images/amedas/%s/temp/japan-detail-large.jpg",
	 	          ymdhms);

	 	    String prefURL = String.format("https://imageflux.tenki.jp/large/static-images/amedas/%s/temp/pref-%d-large.jpg",
	 	          ymdhms, prefnum);

	 	   Log.i("akari", "y=" + y + ",m=" + m + ", d=" + d + ", h=" + hh + ", min=" + mm + ",m10=" + m10);
	 	   Log.i("akari", areaURL);
	 	   Log.i("akari", japanURL);
	 	   Log.i("akari", prefURL);

	 	    byte[] areaResult = http2data(areaURL);
	 	    byte[] japanResult = http2data(japanURL);
	 	    byte[] prefResult = http2data(prefURL);
	 	    // Reached only if all three downloads succeed; any exception returns false so the next
	 	    // offset is tried.
	 	    PL.setTempBmp(areaResult, japanResult, prefResult);
	 	    Log.i("akari", "getTemp() finish!\n");
	 	} catch (Exception e) {
	 		Log.i("akari", "temp http2str Err!\n");
	 		return false;
	 	}
		return true;
	 }

	 /**
	  * Reads the whole body in 1 KB chunks; on any exception it closes what was opened and
	  * rethrows to http_acccess_sub.
	  */
	 public static byte[] http2data(String str) throws Exception {
		int len;
		byte[]  buf = new byte[1024];
		HttpURLConnection http = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			URL url = new URL(str);
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			in = http.getInputStream();
			out=new ByteArrayOutputStream() ;
			while((len = in.read(buf)) > 0){
		        out.write(buf,0,len);
			}
	        out.close();
	        in.close();
			http.disconnect();
			return out.toByteArray();
		} catch(Exception e){
		  try {
			  if (http != null)
				  http.disconnect();
		      if (in != null)
		    	  in.close();
		      if (out != null)
		    	  out.close();
		      }
		      catch (Exception e2) {}
			throw e;
		}
	 }

	 protected void onPostExecute(String result) {

	 }
}
