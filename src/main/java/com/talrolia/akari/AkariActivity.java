/*
 * Main screen: it restores the last viewed pin and radar area from the default shared preferences
 * into the shared PinList singleton, installs an AkariView, and starts background tasks that fetch
 * link, pollen, satellite, radar, temperature and news data. The options menu leads to one of two
 * places. SelectActivity returns a result, and an OK result refetches every feed except the
 * satellite image and sets PinList.restartSurfaceView to 1. The other item opens the current pin's
 * link in another app.
 */
package com.talrolia.akari;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class AkariActivity extends AppCompatActivity {

    /**
     * Menu item ids; they must match the ids passed to menu.add so that the switch in
     * onOptionsItemSelected routes each click.
     */
    private final int MENU_ID1 = 1;  // Settei
    private final int MENU_ID2 = 2;  // Yahoo
    private final int MENU_ID3 = 3;  // Update
    /**
     * Request code for SelectActivity, checked again in onActivityResult.
     */
    private static final int REQUEST_TEXT = 0;

    private PinList PL = PinList.getInstance();           // 住所・位置情報データ

    private SharedPreferences spf;

    /**
     * Fallbacks used when the preferences hold no "LastId0" or "RadarArea" value, as on first
     * launch.
     */
    private final int DEFAULT_PAGE = 596;       // default page no.
    private final int DEFAULT_AREA = 5;         // default area no.

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画像透明化
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setTitle("");

        // Called before the stored pin and radar area are set on the same instance.
        PL.init();

        spf = PreferenceManager.getDefaultSharedPreferences(this);

        // 前回の表示位置を戻す
       PL.setCurrentPin(spf.getInt("LastId0", DEFAULT_PAGE));

        PL.setCurrentRadarArea(spf.getInt("RadarArea",DEFAULT_AREA));

        // The fetch tasks are started only after the view is set, and onCreate does not wait for
        // them to finish.
        setContentView(new AkariView(this));
        new YahooLinkGet().execute();
        new SugiGet().execute();       // 杉花粉
        new AmedasGet().execute();     // 衛星画像
        new RadarGet().execute();      // レーダー画像
        new TempGet().execute();
        new WNewsGet().execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ID1, 0, getString(R.string.menu_settei))
                .setIcon(android.R.drawable.ic_menu_manage);
        menu.add(0, MENU_ID2, 1, getString(R.string.menu_yahoo))
                .setIcon(android.R.drawable.ic_menu_directions);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case MENU_ID1:
                MoveToSelect();
                return true;
            case MENU_ID2:
                MoveToYahoo();
                return true;
            case MENU_ID3:
                MoveToUpdate();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void MoveToSelect() {
        Intent intent = new Intent(this, SelectActivity.class);
        startActivityForResult(intent, REQUEST_TEXT);
    }

    private void MoveToYahoo() {
        // The current pin is used directly as an index into pinLink, so it must be within that
        // array's bounds.
        int npage = PL.getCurrentPin();
        PinpointLink pl = PL.pinLink[npage];
        // ACTION_VIEW with the pin's stored link hands the URI to whatever app handles it,
        // typically a browser.
        Uri uri = Uri.parse(pl.sLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void MoveToUpdate() {
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        // Only a RESULT_OK from SelectActivity triggers a refetch; a cancelled selection leaves
        // the shown data unchanged.
        if (requestCode == REQUEST_TEXT) {
            if (resultCode == RESULT_OK) {
                new YahooLinkGet().execute();
                new SugiGet().execute();
                new RadarGet().execute();
                new TempGet().execute();
                new WNewsGet().execute();
                PL.restartSurfaceView = 1;
            }
        }
    }
}
