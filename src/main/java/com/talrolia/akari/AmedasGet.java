/*
 * Downloads the latest half-hourly satellite image on a background thread and passes the raw JPEG
 * bytes to PinList.setAmedasBmp. The download runs while holding PinList.objDownloadLock, so it
 * never overlaps RadarGet, which takes the same lock. The timestamp in the URL comes from the
 * device clock. A failure in the network read or the store is only logged, and setAmedasBmp is
 * then not called with new data.
 */
package com.talrolia.akari;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class AmedasGet extends AsyncTask<String, String, String>{

    private PinList PL = PinList.getInstance();  // 住所・位置情報データ

    @Override
    protected String doInBackground(String... arg0) {

        synchronized (PL.objDownloadLock) {
            http_acccess();
        }
        return null;
    }


    public void http_acccess() {
        try {
            String urlStr;

            Log.i("akari","amedas http2str() start...\n");
            // 現在時刻を取得
            int nY,nM,nD,nH,nMin;
            Calendar date = Calendar.getInstance();
            // 10分以前は1h前に戻す
            if(date.get(Calendar.MINUTE) < 10) date.add(Calendar.HOUR_OF_DAY, -1);
            nY = date.get(Calendar.YEAR);
            nM = date.get(Calendar.MONTH)+1; // 0開始
            nD = date.get(Calendar.DAY_OF_MONTH);
            nH = date.get(Calendar.HOUR_OF_DAY);
            nMin = date.get(Calendar.MINUTE);
            // 10-39の間は00 それ以外は30
            int nMin30;
            if(nMin >= 10 && nMin < 40){
                nMin30 = 0;
            }else{
                nMin30 = 30;
            }
            // The five format arguments fill year, month, day, hour and slot minute as path
            // segments; the seconds segment is fixed at 00.
            String urlStr1 = "https://static.tenki.jp/static-images/satellite/%4d/%02d/%02d/%02d/%02d/00/japan-near-large.jpg";
            urlStr = String.format(urlStr1,nY,nM,nD,nH,nMin30);
            Log.i("akari", "y="+nY+",m="+nM+", d="+nD+", h="+nH+", min="+nMin) ;
            Log.i("akari", urlStr);
            byte[] bt1 = http2data(urlStr);

            PL.setAmedasBmp(bt1);
            Log.i("akari","getAmedas() finish!\n");
        } catch (Exception e) {
            Log.i("akari","amedas http2str Err!\n");
        }
    }

    /**
     * Reads the whole body of a GET response into memory in 1024-byte chunks and returns it. A
     * connection or read error is rethrown to the caller after the finally block closes the
     * streams and the connection.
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
            con.connect(); // HTTP Connect情報を設定する。

            instr = con.getInputStream();  // Response Bodyデータ
            bo = new ByteArrayOutputStream();
            while(true){
                int len = instr.read(b);
                // A read result of -1 marks the end of the stream and ends the loop.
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
        // nothing
    }

}
