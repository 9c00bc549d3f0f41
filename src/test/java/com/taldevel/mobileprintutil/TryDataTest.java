/*
 * Checks LetsTryData in three ways. Its text field restores and stores lastText in the default
 * preferences. Its print button sends the typed text to InProgressStartTask as a plain-text share.
 * Its close button, but not Back, finishes the screen and loads a new interstitial ad; ad loads
 * are counted from log lines.
 */
package com.taldevel.mobileprintutil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TryDataTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);

    private LetsTryData open() {
        LetsTryData screen = Robolectric.buildActivity(LetsTryData.class, new Intent(app, LetsTryData.class)).setup().get();
        // Idling makes start-up work, including the first ad request, finish before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private long adLoads(LetsTryData screen) {
        String unit = screen.getString(R.string.full_ad_unit_id);
        // Counts log lines that start with the ad unit id, one per ad load.
        return ShadowLog.getLogs().stream().filter(log -> String.valueOf(log.msg).startsWith(unit)).count();
    }

    @Test
    public void opensWithTheLastTextAndKeepsWhatIsTyped() {
        prefs.edit().putString("lastText", "Last receipt").commit();
        LetsTryData screen = open();
        assertEquals("Last receipt", screen.inputText.getText().toString());
        screen.inputText.setText("Total: 5");
        // Typing alone saves the text; no button is pressed.
        assertEquals("Total: 5", prefs.getString("lastText", null));
        // Opening logs exactly one line under the Ads tag.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
    }

    @Test
    public void printSendsTheTypedTextToThePrintScreen() {
        LetsTryData screen = open();
        // The empty string is sent unchanged rather than skipped.
        for (String text : new String[] {"Total: 5", ""}) {
            screen.inputText.setText(text);
            screen.findViewById(R.id.bt_printdata).performClick();
            Intent job = shadowOf(screen).getNextStartedActivity();
            assertEquals(InProgressStartTask.class.getName(), job.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEND, job.getAction());
            assertEquals("text/plain", job.getType());
            assertEquals(text, job.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void closeAsksForAnAdAgainAndBackDoesNothing() {
        LetsTryData screen = open();
        screen.onBackPressed();
        // Back is ignored: the screen stays open and no further ad is loaded.
        assertFalse(screen.isFinishing());
        assertEquals(1, adLoads(screen));
        screen.findViewById(R.id.close_btn).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // The second load shows only after idling, and the old ad reference is cleared by then.
        assertEquals(2, adLoads(screen));
        assertNull(screen.interstitialAd);
    }
}
