/*
 * Downloads three forecast map images for one date (whole country, region and prefecture) on a
 * background thread and stores their raw bytes in the shared PinList singleton. doInBackground
 * holds PL.objDownloadLock for the whole run, so it never overlaps with other tasks that lock the
 * same object, such as YahooLinkGet. The date in the image names is today, or tomorrow from 17:00.
 * Region and prefecture numbers come from PinList and fall back to 1 when out of range. A failed
 * download is logged and swallowed, and nothing is stored.
 */
package com.talrolia.akari;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class WNewsGet extends AsyncTask<String,String,String> {
    private PinList PL;

    public WNewsGet() {
        this.PL = PinList.getInstance();
    }

    @Override
    protected String doInBackground(String... strings) {
        // The lock spans all three downloads and the store, so readers synchronizing on it never
        // see a half-updated set of images.
        synchronized (PL.objDownloadLock) {
            http_acccess();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
    }

    public void http_acccess() {
        if( http_acccess_sub() ) {

        }
    }

    public boolean http_acccess_sub() {
        try {
            Log.i("akari", "wnews http2str() start...\n");

            String[] sWNewsDir = new String[] {
                    "DOUHOKU", "DOUOU", "DOUTOU", "DOUNAN", "AOMORI", "IWATE", "MIYAGI", "AKITA", "YAMAGATA", "FUKUSHIMA",
                    "IBARAKI", "TOCHIGI", "GUNMA", "SAITAMA", "CHIBA", "TOKYO", "KANAGAWA", "NIIGATA", "TOYAMA", "ISHIKAWA",
                    "FUKUI", "YAMANASHI", "NAGANO", "GIFU", "SHIZUOKA", "AICHI", "MIE", "SHIGA", "KYOTO", "OSAKA",
                    "HYOGO", "NARA", "WAKAYAMA", "TOTTORI", "SHIMANE", "OKAYAMA", "HIROSHIMA", "YAMAGUCHI",
                    "TOKUSHIMA", "KAGAWA", "EHIME", "KOUCHI",
                    "FUKUOKA", "SAGA", "NAGASAKI", "KUMAMOTO", "OITA", "MIYAZAKI", "KAGOSHIMA", "OKINAWA"
            };
            String[] sWNewsAreaDir = new String[] {
                    "HOKKAIDO", "TOHOKU", "KANTO", "CHUBU", "KINKI", "CHUGOKU", "SHIKOKU", "KYUSHU", "OKINAWA"
            };

            Calendar c = Calendar.getInstance();
            int h = c.get(Calendar.HOUR_OF_DAY);
            // From 17:00 on, fetch the next day's forecast maps
            if( h >= 17 ) {
                // Calendar.add rolls the month and year over, so 18:00 on a month's last day
                // yields day 1 of the next month.
                c.add(Calendar.DATE, 1);
            }
            int y = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1.
            int m = c.get(Calendar.MONTH)+1;
            int d = c.get(Calendar.DATE);
            // Year y, month 3, day 7 gives y followed by "0307"; this string is the date part of
            // every image name.
            String sYMD = String.format("%4d%02d%02d",y,m,d);

            // Both numbers are 1-based: index 0 holds the prefecture and index 2 the region.
            int[]  prefArea = PL.getRadarPrefAreaNumber();
            int area = prefArea[2];
            int pref = prefArea[0];
            // Valid region numbers are 1..9, matching the 9 region names; prefecture numbers are
            // 1..50, matching the 50 prefecture names. Anything else falls back to the first
            // entry.
            if( (area < 1) || (area >= 10) ) area = 1;
            if( (pref < 1) || (pref >= 51) ) pref = 1;
            String sJAPANlink = String.format("https://site.weathernews.jp/site/forecast/image/map/JAPAN.%s.png",sYMD);
            String sAREAlink = String.format("https://site.weathernews.jp/site/forecast/image/map/%s.%s.png",sWNewsAreaDir[area-1],sYMD);
            String sPREFlink = String.format("https://site.weathernews.jp/site/forecast/image/map/%s.%s.png",sWNewsDir[pref-1],sYMD);

            Log.i("akari", "y="+y+",m="+m+", d="+d+", h="+h);
            Log.i("akari", sJAPANlink);
            Log.i("akari", sAREAlink);
            Log.i("akari", sPREFlink);
            // The downloads run in sequence, and any one throwing skips the store below, so the
            // images are stored all together or not at all.
            byte[] dataJ = http2data(sJAPANlink);
            byte[] dataA = http2data(sAREAlink);
            byte[] dataP = http2data(sPREFlink);
            // The argument order (region, country, prefecture) differs from the download order.
            PL.setWNewsBmp(dataA, dataJ, dataP);
            Log.i("akari", "getWNews() finish!\n");
            return true;
        } catch (Exception ex) {
            Log.i("akari", "wnews http2str Err!\n");
            // Any exception, including a non-success HTTP status raised by getInputStream, ends
            // here.
            return false;
        }
    }

    /**
     * Reads the whole response body in 1024-byte chunks until read reports end of stream. On
     * failure, it closes whatever was opened and rethrows the original exception.
     */
    public static byte[] http2data(String strLink) throws Exception {
        HttpURLConnection con = null;
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            con = (HttpURLConnection) new URL(strLink).openConnection();
            con.setRequestMethod("GET");
            con.connect();
            is = con.getInputStream();
            byte[] buffer = new byte[1024];
            os = new ByteArrayOutputStream();
            while (true) {
                int size = is.read(buffer);
                if (size <= 0) break;
                os.write(buffer, 0, size);
            }
            os.close();
            is.close();
            con.disconnect();
            return os.toByteArray();
        } catch (Exception ex) {
            // インスタンスを解放
            try {
                if (con != null) con.disconnect();
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (Exception ex2) {
            }
            throw ex;
        }
    }

}
