/*
 * Checks that MyActivity shows the text extra in its edit field and, when its first child is
 * clicked, returns the edited text with RESULT_OK. It also checks that with no extra the field is
 * empty and the result stays RESULT_CANCELED.
 */
package com.talrolia.akari;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Job 12: the edit screen returns the edited text.
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    private static ViewGroup layout(Activity a) {
        // In the activity's layout, child 0 is clicked to finish and child 1 is the EditText.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void okReturnsTheEditedText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyActivity.class).putExtra("text", "晴れ");
        MyActivity a = Robolectric.buildActivity(MyActivity.class, intent).setup().get();
        EditText et = (EditText) layout(a).getChildAt(1);
        assertEquals("晴れ", et.getText().toString());

        et.setText("曇り");
        layout(a).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("曇り", shadowOf(a).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void withoutExtrasTheFieldIsEmpty() {
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals("", ((EditText) layout(a).getChildAt(1)).getText().toString());
        // Nothing is clicked, so the result is still the default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
