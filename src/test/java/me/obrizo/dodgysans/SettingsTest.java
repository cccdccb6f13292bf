/*
 * Drives SettingsActivity next to a launched game and checks that each change reaches it through
 * the preferences the game returns from getSettings. Rows are clicked through the screen's root
 * adapter, and debug options are also written to the preferences directly while the game runs. The
 * tests pause and resume the game after the tick rate changes or the screen is left. Debug-only
 * options have an effect only while debugMode is on.
 */
package me.obrizo.dodgysans;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings screen, the debug options and resetting the high scores. */
public class SettingsTest extends GameHost {

    SettingsActivity screen;

    void openSettings() {
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the row of the setting, as the screen's list does. */
    void click(String key) {
        // The item's index in the adapter is the row position that onItemClick needs, and idling
        // runs whatever the click posts, such as a dialog.
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getRootAdapter().getCount(); i++)
            if (root.getRootAdapter().getItem(i) == root.findPreference(key))
                root.onItemClick(null, null, i, 0);
        shadowOf(getMainLooper()).idle();
    }

    SharedPreferences settings() {
        return activity.getSettings();
    }

    @Test
    public void theSettingsButtonOpensTheScreenAndItsChangesReachTheGame() throws Exception {
        launch();
        tap(740, 60);
        Intent started = null;
        // Polls up to 100 times at 20 ms, about two seconds, because the tap does not start the
        // settings activity at once.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The game leaves full screen while the settings are open, and it returns to full screen
        // on resume.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        screen = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        click("hideScoreWhilePlaying");
        assertTrue(settings().getBoolean("hideScoreWhilePlaying", false));
        controller.pause().resume();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        startRun(DrawTest.EASY);
        // With hideScoreWhilePlaying on, the score is hidden during the run and shown again once
        // the soul dies.
        assertFalse(drawnTexts().contains("Score: 0"));
        tick(40);
        assertTrue(game.isDead);
        assertTrue(drawnTexts().contains("Score: 0"));
    }

    @Test
    public void aTickRateSetInDebugModeChangesHowOftenTheGameTicks() throws Exception {
        launch();
        openSettings();
        click("debugMode");
        EditTextPreference tps = (EditTextPreference) screen.findPreference("tps");
        // The int saved under tps is shown as text, or 60 when nothing is stored.
        assertEquals("60", tps.getText());
        click("tps");
        tps.getEditText().setText("30");
        ((AlertDialog) tps.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The typed "30" is stored as an int, as the game reads it.
        assertEquals(30, settings().getInt("tps", 60));
        controller.pause().resume();
        // The first second after resume is not measured; the assertion reads the second after it.
        ticksInASecond();
        assertEquals(30, ticksInASecond(), 1);

        // Turning debugMode off brings back 60 ticks a second, although tps still holds 30.
        click("debugMode");
        controller.pause().resume();
        ticksInASecond();
        assertEquals(60, ticksInASecond(), 3);
    }

    @Test
    public void noClipKeepsAHardRunAliveOnlyInDebugModeUntilBonesComeBackwards() throws Exception {
        launch();
        settings().edit().putBoolean("noClip", true).commit();
        startRun(DrawTest.HARD);
        // noClip without debugMode does not keep the soul alive.
        tick(40);
        assertTrue(game.isDead);

        settings().edit().putBoolean("debugMode", true).commit();
        tick(126);
        tap(400, 240);
        // 901 ticks is 14416 ms, long enough for some bone to be moving rightward.
        tick(901);
        assertFalse(game.isDead);
        boolean backwards = false;
        for (Bone bone : game.bones)
            backwards |= bone.moveX > 0;
        assertTrue(backwards);
    }

    @Test
    public void debugModeIsLabelledOutlinesAndMarksTouchesAndSavesNoHighScore() throws Exception {
        launch();
        settings().edit().putBoolean("debugMode", true).putBoolean("drawHitboxes", true)
                .putBoolean("drawTouch", true).commit();
        assertTrue(drawnTexts().contains("debug"));
        // With drawHitboxes on, the title draws three rectangles.
        assertEquals(1 + 2, draw().getRectPaintHistoryCount());

        startRun(DrawTest.EASY);
        tap(400, 240);
        // drawTouch marks the tap with one circle.
        assertEquals(1, draw().getCirclePaintHistoryCount());
        hover(4);
        assertEquals(1, game.score);
        tick(60);
        assertTrue(game.isDead);
        // The run counts as a new high score, but with debugMode on it is not written to the
        // preferences.
        assertTrue(game.newHighscore);
        assertFalse(settings().contains("highScore0"));
    }

    @Test
    public void resetOnTheSettingsScreenClearsTheThreeHighScores() throws Exception {
        launch();
        settings().edit().putInt("highScore0", 3).putInt("highScore1", 4).putInt("highScore2", 5).commit();
        openSettings();
        // The reset goes through MainActivity.act, which is the game launched in this test.
        click("resetHighscores");
        for (int i = 0; i < 3; i++)
            assertFalse(settings().contains("highScore" + i));
    }
}
