/*
 * Uses Robolectric to check that AkariActivity shows an AkariView, restores the saved city and
 * radar area, and queues six downloads at start. It also checks that the menu opens the pinpoint
 * page and the city selection, and that only an OK selection reloads. Downloads are counted rather
 * than run, because the executor override collects every AsyncTask task in a list.
 */
package com.talrolia.akari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Jobs 1, 9 and 11: the forecast screen's start, its menu and the reload after choosing a city.
@RunWith(RobolectricTestRunner.class)
public class AkariActivityTest {
    private final PinList PL = PinList.getInstance();
    private final List<Runnable> downloads = new ArrayList<>();

    @Before
    public void recordDownloads() {
        // Every AsyncTask submitted after this point lands in the list without running.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
    }

    private AkariActivity start() {
        return Robolectric.buildActivity(AkariActivity.class).setup().get();
    }

    @Test
    public void startRestoresCityAndRadarAreaAndStartsSixDownloads() {
        AkariActivity a = start();
        assertTrue(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof AkariView);
        // With no saved preferences, city 596 and radar area 5 are the defaults.
        assertEquals(596, PL.getCurrentPin());
        assertEquals(5, PL.getRadarPrefAreaNumber()[1]);
        assertEquals(6, downloads.size());

        // Values saved under LastId0 and RadarArea override the defaults on the next start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("LastId0", 12).putInt("RadarArea", 3).commit();
        start();
        assertEquals(12, PL.getCurrentPin());
        assertEquals(3, PL.getRadarPrefAreaNumber()[1]);
    }

    @Test
    public void menuOpensSelectionAndYahooAndResultReloads() {
        AkariActivity a = start();
        ShadowActivity shadow = shadowOf(a);
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals("設定", menu.findItem(1).getTitle());
        assertEquals("Yahoo", menu.findItem(2).getTitle());

        a.onOptionsItemSelected(menu.findItem(2));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The second menu item opens the current city's page link in a viewer.
        assertEquals(PL.pinLink[596].sLink, view.getDataString());

        a.onOptionsItemSelected(menu.findItem(1));
        ShadowActivity.IntentForResult select = shadow.getNextStartedActivityForResult();
        assertEquals(SelectActivity.class.getName(), select.intent.getComponent().getClassName());

        // A cancelled selection queues nothing and leaves the redraw flag at 0. RESULT_OK queues
        // five more downloads (6 to 11) and sets the flag to 1 so AkariView redraws at once.
        shadow.receiveResult(select.intent, Activity.RESULT_CANCELED, null);
        assertEquals(6, downloads.size());
        assertEquals(0, PL.restartSurfaceView);
        shadow.receiveResult(select.intent, Activity.RESULT_OK, new Intent());
        assertEquals(11, downloads.size());
        assertEquals(1, PL.restartSurfaceView);
    }
}
