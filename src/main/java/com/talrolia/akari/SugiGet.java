/*
 * Background task that, holding PL's shared download lock, downloads a status text and two images,
 * parses the text into PL's air_* fields, works out the status age in whole hours and hands
 * images, age and the selected period in hours to PL.setSugiBmp. Any failure is logged and the
 * task ends silently; fields set by getAirTxt before the failure stay as they are.
 */
package com.talrolia.akari;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SugiGet  extends AsyncTask<String, String, String> {
    private PinList PL = PinList.getInstance();

	 protected String doInBackground(String... outs) {
		 // The same lock guards TempGet, so the two downloads never overlap.
		 synchronized(PL.objDownloadLock) {
			http_acccess();
		 }
		 return null;
	 }
	 public void http_acccess() {
	 	try {
	 		Log.i("akari", "sugi http2str() start...\n");
	 	    byte[] result1 = http2data("http://www.weather-app.example/akari_post/latest.txt");
	 	    // The text is decoded as Shift_JIS.
	 	    String s1 = new String(result1, "SJIS");
	 	    Log.i("akari", "sugi http get OK! len=" + s1.length() + "\n");
	 	    getAirTxt(s1);

	 		long t = System.currentTimeMillis() / 1000l;
	 		// air_date_gmt holds Unix seconds; e.g. an age of 90000 s gives eh = 25 by integer
	 		// division.
	 		long e = (t - PL.air_date_gmt);
	 		long eh = e / 60 / 60;
	 		Log.i("akari", "t=" + t +  ",e=" + e + " sec(" + eh + " hours" + ", " + e /24/60/60 + " day)");

	 	// Period positions map to hours: 0→24, 1→168, 2→720, 3→8760; any other value stays 24.
	 	int TermPast = 24;
	 	if(PL.sugi_term_past == 1) TermPast = 168;
	 	if(PL.sugi_term_past == 2) TermPast = 24 * 30;
	 	if(PL.sugi_term_past == 3) TermPast = 24 * 365;

		    byte[] result2 = http2data("http://www.weather-app.example/akari_post/latest.png");
	 	    Log.i("akari", "sugi http get png OK! len=" + result2.length + "\n");
	 	    byte[] result3 = http2data("http://www.weather-app.example/akari_post/img.png");
	 	    Log.i("akari", "sugi http get img OK! len=" + result3.length + "\n");
	 	    PL.setSugiBmp(result2, result3, (int)eh, TermPast);
	 	} catch (Exception e) {
	 		Log.i("akari", "sugi http2str Err!\n");
	 	}
	 }

	 /**
	  * Reads the whole body in 1 KB chunks; on any exception it closes what was opened and
	  * rethrows, so http_acccess's catch handles failures, including error statuses where
	  * getInputStream throws.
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
			Log.i("akari", "str=" + str);
			http.setRequestMethod("GET");
			Log.i("akari", "http2str0\n");
			http.connect();
			Log.i("akari", "http2str1\n");
			in = http.getInputStream();
			Log.i("akari", "http2str2\n");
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

	 public void getAirTxt(String str) {
		 PL.air_talk = "";
		 PL.air_date_get = "";
		 PL.air_date_sugi = "";
		 PL.air_girl = 0;
		 PL.air_date_gmt = 0;

		 int L = str.length();
		 String s2 = "";
		 int newlineNum = 0;
		 for(int i = 0; i<L; i++){
			 char c = str.charAt(i);
			 s2 += c;
			 if(c == 0) break;
			 if(c == '\n'){
				 Log.i("akari", newlineNum + ":" + s2);
			     if(newlineNum == 0) {
			        int l1 = s2.length();
                    PL.air_date_gmt = Integer.parseInt(s2.substring(0, l1-1));
			     }
			     if(newlineNum == 1){
			        PL.air_date_sugi = s2;
			     }
			     if(newlineNum == 2){
			        PL.air_date_get = s2;
			     }
			     if(newlineNum == 3){
			        int l1 = s2.length();
			        PL.air_girl = Integer.parseInt(s2.substring(0, l1-1));
			     }
			     if(newlineNum >= 4){
			    	 PL.air_talk += s2;
			     }
			     newlineNum++;
			     s2 = "";
			 }
		 }
		 // Any index outside 0–3 becomes 0.
		 if(PL.air_girl < 0 || PL.air_girl > 3) PL.air_girl = 0;
	 }
	 public void YahooTableInit() {
	 }
	 protected void onPostExecute(String result) {
	 }
}
