/*
 * Robolectric tests for SelectActivity that seed a city history in the default preferences, start
 * the activity, drive its spinners and radio buttons, press button1 and then read back the saved
 * history, "SugiTerm" and PinList's current pin. open and history use the same keys: "IdNum" holds
 * the count and "LastId0" onward hold ids, newest first. Every spinner change is followed by
 * idling the main looper so that dependent lists update before they are checked.
 */
package com.talrolia.akari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Job 10: choosing a city from the list or the history, the history's rules and the pollen term.
@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {
    /**
     * Shared singleton; its current pin after OK shows which city the activity chose.
     */
    private final PinList PL = PinList.getInstance();
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * commit rather than apply, so the history is written before setup reads it; idling then runs
     * any tasks the setup posted.
     */
    private SelectActivity open(int... history) {
        SharedPreferences.Editor editor = prefs.edit().putInt("IdNum", history.length);
        for (int i = 0; i < history.length; i++) editor.putInt("LastId" + i, history[i]);
        editor.commit();
        SelectActivity a = Robolectric.buildActivity(SelectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    /**
     * The checked radio button picks the source: radioButton1 uses the spinners, and radioButton2
     * uses the history spinner3.
     */
    private void ok(SelectActivity a, int radio) {
        ((RadioButton) a.findViewById(radio)).setChecked(true);
        a.findViewById(R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    private int[] history() {
        int[] ids = new int[prefs.getInt("IdNum", 0)];
        // A missing "LastId" key reads as -1, so a gap shows up in the compared array.
        for (int i = 0; i < ids.length; i++) ids[i] = prefs.getInt("LastId" + i, -1);
        return ids;
    }

    @Test
    public void opensOnLastCityAndSavesTheChosenCityAndTerm() {
        int tokyo = DownloadsTest.indexOf("千代田区"), naha = DownloadsTest.indexOf("那覇市");
        SelectActivity a = open(tokyo);
        assertEquals(47, spinner(a, R.id.spinner1).getCount());
        assertEquals("東京都", spinner(a, R.id.spinner1).getSelectedItem());
        assertEquals("千代田区", spinner(a, R.id.spinner2).getSelectedItem());

        // Index 46 is the last of the 47 entries; idling lets spinner2 refill to its 11 entries
        // before the count is checked.
        spinner(a, R.id.spinner1).setSelection(46);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, spinner(a, R.id.spinner2).getCount());
        // Position 2 of spinner4 is expected back as "SugiTerm" 2.
        spinner(a, R.id.spinner4).setSelection(2);
        ok(a, R.id.radioButton1);
        // The new city goes to the front and the earlier entry moves down: {naha, tokyo}.
        assertArrayEquals(new int[] {naha, tokyo}, history());
        assertEquals(2, prefs.getInt("SugiTerm", -1));
        assertEquals(naha, PL.getCurrentPin());
    }

    @Test
    public void historyMovesAnEntryToTheFrontAndKeepsTwenty() {
        SelectActivity a = open(10, 20, 30);
        // With history {10, 20, 30}, position 2 is id 30, which moves to the front without a
        // duplicate: {30, 10, 20}.
        spinner(a, R.id.spinner3).setSelection(2);
        ok(a, R.id.radioButton2);
        assertArrayEquals(new int[] {30, 10, 20}, history());
        assertEquals(30, PL.getCurrentPin());

        // For a full history of 0..19, adding naha drops the oldest entry, 19, so the expected
        // array is {naha, 0..18}.
        int[] full = new int[20];
        for (int i = 0; i < 20; i++) full[i] = i;
        a = open(full);
        spinner(a, R.id.spinner1).setSelection(46);
        shadowOf(Looper.getMainLooper()).idle();
        ok(a, R.id.radioButton1);
        int[] expected = new int[20];
        expected[0] = DownloadsTest.indexOf("那覇市");
        System.arraycopy(full, 0, expected, 1, 19);
        assertArrayEquals(expected, history());
    }

    @Test
    public void savesTheHistoryFile() throws Exception {
        SelectActivity a = open(10);
        // Called directly; with one entry seeded, the first line of rireki.txt is expected to read
        // "1".
        a.WriteRireki();
        java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(a.openFileInput("rireki.txt")));
        assertEquals("1", reader.readLine());
        reader.close();
    }
}
