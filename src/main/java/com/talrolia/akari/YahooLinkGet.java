/*
 * Downloads the pinpoint forecast page for the currently selected pin and parses its HTML into
 * PinList's two day tables (index 0 today, 1 tomorrow). doInBackground, under the shared download
 * lock, clears the tables, downloads and parses, then calls ShiftCurrentTime and SetYahooInteger
 * in that order whether or not the download succeeded. getOtenki scans the page character by
 * character. It tracks where each tag opens and closes and turns processing on and off at marker
 * tags. The text between tags goes first to the day's date and then, row by row, into the table
 * cells.
 */
package com.talrolia.akari;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class YahooLinkGet extends AsyncTask<String,String,String> {
    private PinList PL;

    public YahooLinkGet() {
        this.PL = PinList.getInstance();
    }

    @Override
    protected String doInBackground(String... strings) {
        synchronized (PL.objDownloadLock) {
            PL.clearYahooTable();
            http_acccess();
            PL.ShiftCurrentTime();
            PL.SetYahooInteger();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
    }

    public void http_acccess() {
        int currentPin = PL.getCurrentPin();
        // The pin selected in PinList decides which page is fetched.
        String sLink = PL.pinLink[currentPin].sLink;

        try {
            Log.i("akari", "http2str() start...\n");
            String buf = http2str(sLink);
            Log.i("akari", "http get OK! len=" + buf.length() + "\n");
            // Blanks are written only after a successful download, so a failed fetch leaves the
            // tables as clearYahooTable left them.
            YahooTableInit();
            getOtenki(buf);
            Log.i("akari", "getOtenki() finish!\n");
        } catch (Exception ex) {
            Log.i("akari", "http2str Err!\n");
        }
    }

    private static String http2str(String strLink) throws Exception {
        byte[] data = http2data(strLink);
        // The bytes are decoded with the platform default charset.
        return new String(data);
    }

    public static byte[] http2data(String strLink) throws Exception {
        HttpURLConnection con = null;
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            con = (HttpURLConnection) new URL(strLink).openConnection();
            con.setRequestMethod("GET");
            // Sends a desktop-browser User-Agent header with the request.
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:80.0) Gecko/20100101 Firefox/80.0");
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

    public void YahooTableInit() {
        // Two day tables, today and tomorrow, each YAHOO_TABLE_HEIGHT rows by YAHOO_TABLE_WIDTH
        // columns.
        for( int i=0; i < 2; i++ ) {
            for( int j=0; j < PL.YAHOO_TABLE_HEIGHT; j++ ) {
                for( int k=0; k < PL.YAHOO_TABLE_WIDTH; k++ ) {
                    PL.setStrYahooTable(i,j,k,"");
                }
            }
        }
    }

    /**
     * Logs every cell of both tables, one row per line, with a separator after each day.
     */
    public void PrtYahooTable() {
        int i,j,k;
        String buf = "";
        for( i=0; i < 2; i++ ) {
            for( j=0; j < PL.YAHOO_TABLE_HEIGHT; j++ ) {
                for( k=0; k < PL.YAHOO_TABLE_WIDTH; k++ ) {
                    buf = PL.getStrYahooTable(i,j,k);
                    Log.i("akari", buf+",");
                }
                Log.i("akari", "\n");
            }
            Log.i("akari", "------\n");
        }
    }

    // Scans the pinpoint forecast HTML and fills the today/tomorrow tables from the text between tags
    public void getOtenki( String buf ) {
        // j is the table row and k the column being filled; both are reset at each marker tag.
        int i,j=0,k=0;
        int buflen = buf.length();
        boolean bProc = false;
        boolean bBraFlg = false;
        boolean bProcFlg = false;
        int part = 0;
        int day = 0;
        int tagCount = 0;
        int start = 0, tagEnd = 0;

        for( i=0; i < buflen; i++ ) {
            // A NUL character ends the scan early.
            if( buf.charAt(i) == 0 ) break;

            if( buf.charAt(i) == '<' ) {
                // The text handled here runs from just after the previous '>' up to this '<'.
                if( bProc && (tagEnd != 0) ) {
                    int len = i-tagEnd-1;
                    // Only runs of 1 to 199 characters are considered.
                    if( (len>0) && (len<200) ) {
                        // Removes every space and newline, so " 12 \n" becomes "12", and text made
                        // only of whitespace is dropped by the next check.
                        String cOutput = buf.substring(tagEnd+1,tagEnd+1+len).replaceAll(" ", "").replaceAll("\n", "");
                        if( cOutput.length() != 0 ) {
                            if( !bProcFlg ) {
                                // Before the header cell, the chunk counted as part 1 (the second
                                // non-empty chunk) is taken as the day's date, with hyphens
                                // removed.
                                if(part == 1) {
                                    if( cOutput.length() > 2 ) {
                                        cOutput = cOutput.replaceAll("-", "");
                                        PL.setStrYahooDate(day,cOutput.substring(0, cOutput.length()));
                                    }
                                }
                                part++;
                                // Once a chunk contains the time label, every later chunk goes to
                                // the table; the label itself is not stored.
                                if( cOutput.indexOf("時刻") >= 0 ) {
                                    bProcFlg = true;
                                }
                            }
                            else {
                                // A full row does not store the chunk that arrives next; it only
                                // moves to the next row. With width 8, chunks 0 to 7 fill row 0,
                                // chunk 8 is skipped, and chunk 9 becomes row 1, column 0.
                                if( k == PL.YAHOO_TABLE_WIDTH ) {
                                    j++;
                                    k = 0;
                                }
                                else if( j < PL.YAHOO_TABLE_HEIGHT ) {
                                    PL.setStrYahooTable(day,j,k,cOutput);
                                    k++;
                                }
                            }
                            Log.i("akari", "len="+cOutput.length()+":"+cOutput+",");
                        }
                    }
                }
                start = i;
                bBraFlg = true;
            }
            // Only a '>' that follows a '<' closes a tag.
            if( (buf.charAt(i) == '>') && bBraFlg ) {
                bBraFlg = false;
                tagEnd = i;
                int len = tagEnd - start + 1;
                char[] tempBuf = new char[4096];
                // Tags of 4096 characters or more are skipped whole, including the marker check.
                if( len < 4096 ) {
                    buf.getChars(start,start+len,tempBuf,0);
                    String cOutput = new String( tempBuf ).substring(0,len);
                    if( bProc && bProcFlg ) {
                        // The fifth tag closed after the time label (count 4) marks the day gray
                        // if it holds the "#999999" string.
                        if( (tagCount == 4) && (cOutput.indexOf("#999999") >= 0) ) {
                            PL.fTodayGray[day] = 1;
                        }
                        tagCount++;
                    }
                    // Each tag containing either marker flips bProc, so processing starts at one
                    // marker tag and stops at the next. A tomorrow marker also switches day to 1
                    // for the rest of the scan.
                    if( cOutput.indexOf("yjw_pinpoint_today") >= 0 ||
                            cOutput.indexOf("yjw_pinpoint_tomorrow") >= 0 ) {
                        bProc = !bProc;
                        if( cOutput.indexOf("yjw_pinpoint_tomorrow") >= 0 ) {
                            day = 1;
                        }
                        bProcFlg = false;
                        k = 0;
                        part = 0;
                        j = 0;
                        tagCount = 0;
                    }
                }
            }
        }
    }
}
