/*
 * Drives the whole game through GameHost, with taps at screen coordinates and ticks of the main
 * looper, and checks its state, sounds, vibration, saved preferences and what it draws. Each test
 * launches before it taps, so the update check on start has finished first. On the 800 x 480
 * screen the centre is (400, 240), and the corner squares are tapped around (60, 60) and (740,
 * 60). A tick is 16 ms, the period GameHost uses for 60 ticks a second.
 */
package me.obrizo.dodgysans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The game as a player runs it, on an 800 x 480 landscape screen. */
public class GameTest extends GameHost {

    /**
     * Robolectric's vibrator shadow reports the length of the latest vibration, so the death test
     * reads 100 ms for the hit and then 300 ms for the break.
     */
    long vibrated() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void opensFullScreenOnTheTitleWithMenuMusicAndTicks60TimesASecond() throws Exception {
        launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(Color.BLACK, ((ColorDrawable) game.getBackground()).getColor());
        assertTrue(game.menu.isPlaying());
        assertTrue(game.menu.isLooping());
        String screen = draw().getDescription();
        assertTrue(screen.contains("drawable/spr_heartred_center_0"));
        assertTrue(screen.contains("drawable/settings at (680,0)"));
        assertEquals(Arrays.asList("Tap to start.", "v1.2"), drawnTexts());
        // The double overload with a delta of 3 accepts 57 to 63 ticks, since a second of idling
        // need not line up with the tick period.
        assertEquals(60, ticksInASecond(), 3);
    }

    @Test
    public void aDifficultyPlaysTheCymbalAndStartsTheRunAfterTheFadeAndBackLeavesTheChoice() throws Exception {
        launch();
        tap(400, 240);
        assertTrue(game.choosingDifficulty);
        activity.onBackPressed();
        assertFalse(game.choosingDifficulty);
        assertFalse(activity.isFinishing());

        tap(400, 240);
        // On the difficulty choice, a height of 400 lies in the bottom third of the 480-pixel
        // screen, which the test expects to pick HARD.
        tap(400, 400);
        assertEquals(DrawTest.HARD, game.difficulty);
        assertTrue(game.cymbal.isPlaying());
        assertFalse(game.menu.isPlaying());
        // Back while the cymbal plays returns to the choice, yet the run still starts on schedule.
        activity.onBackPressed();
        assertTrue(game.choosingDifficulty);

        // 290 ticks is 4640 ms and 301 ticks is 4816 ms, so the fade ends between the two.
        tick(290);
        assertFalse(game.hasStarted);
        tick(11);
        assertTrue(game.hasStarted);
        assertTrue(game.megalovania.isPlaying());
    }

    @Test
    public void flappingThroughTheGapScoresOnePointAsThePairPasses() throws Exception {
        launch();
        startRun(DrawTest.EASY);
        assertEquals(2, game.bones.size());
        // Each hover is one flap plus 29 ticks; the first pair passes during the fourth one,
        // within 4 * 29 = 116 ticks of the start.
        hover(3);
        assertEquals(0, game.score);
        hover(1);
        assertFalse(game.isDead);
        assertEquals(1, game.score);
        assertTrue(drawnTexts().containsAll(Arrays.asList("Score: 1", "High: 0")));
    }

    @Test
    public void dyingBreaksTheHeartShowsGameOverAndSavesTheHighScoreOfThatDifficulty() throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A score saved for another difficulty must survive the save for this one.
        settings.edit().putInt("highScore1", 5).commit();
        launch();
        startRun(DrawTest.EASY);
        hover(4);
        // Bounded at 60 ticks, so a run that does not die fails on the assertion instead of
        // looping.
        for (int i = 0; i < 60 && !game.isDead; i++)
            tick(1);
        assertTrue(game.isDead);
        assertTrue(game.heart_hit.isPlaying());
        assertFalse(game.megalovania.isPlaying());
        assertEquals(100, vibrated());
        assertEquals(1, settings.getInt("highScore0", 0));
        assertEquals(5, settings.getInt("highScore1", 0));

        // 63 ticks after death, the heart has broken into eight shards with its sound and a longer
        // vibration.
        tick(63);
        assertTrue(game.renderHeartShards);
        assertEquals(8, game.heartPart.size());
        assertTrue(game.heart_break.isPlaying());
        assertEquals(300, vibrated());
        assertFalse(game.canContinue);

        // canContinue is still false 63 ticks after death and true 124 ticks later, when the
        // game-over and new-high sounds play.
        tick(63 + 61);
        assertTrue(game.canContinue);
        assertTrue(game.gameOver.isPlaying());
        assertTrue(game.newHigh.isPlaying());
        assertTrue(draw().getDescription().contains("drawable/game_over"));
        assertTrue(drawnTexts().containsAll(Arrays.asList("New High Score: 1!", "Tap to retry.")));
    }

    @Test
    public void flyingIntoABoneKillsTheSoul() throws Exception {
        launch();
        startRun(DrawTest.EASY);
        // Flapping every tick carries the soul upward until it dies, with its bottom above the top
        // edge.
        for (int i = 0; i < 120 && !game.isDead; i++) {
            tap(400, 240);
            tick(1);
        }
        assertTrue(game.isDead);
        assertTrue(game.soul.bottom < 0);
        assertFalse(game.newHighscore);
        assertFalse(game.bones.get(0).visible);
    }

    @Test
    public void fallingKillsTheSoulLandedExactlyOnTheFloor() throws Exception {
        launch();
        startRun(DrawTest.EASY);
        tick(40);
        assertTrue(game.isDead);
        // 480 / 0.6f / 2 is 400, so the expected bottom is 640, within 0.01.
        assertEquals(240 + 480 / 0.6f / 2, game.soul.bottom, 0.01f);
    }

    @Test
    public void afterGameOverATapRetriesAndTheTopRightSquareReturnsToTheTitle() throws Exception {
        launch();
        startRun(DrawTest.MEDIUM);
        tick(40);
        // This tap comes before canContinue, so the soul stays dead.
        tap(400, 240);
        assertTrue(game.isDead);
        // 126 ticks after the death the game accepts the tap as a retry.
        tick(126);
        tap(400, 240);
        assertFalse(game.isDead);
        assertTrue(game.megalovania.isPlaying());
        assertFalse(game.gameOver.isPlaying());

        tick(40 + 126);
        // After the second death, the top-right square goes back to the title instead of retrying.
        tap(740, 60);
        assertFalse(game.hasStarted);
        assertFalse(game.isDead);
        assertTrue(game.menu.isPlaying());
        assertFalse(game.gameOver.isPlaying());
    }

    @Test
    public void pausingHoldsTheRunAndItsSoundsUntilResumedAndTheTopLeftSquareAbandonsIt() throws Exception {
        launch();
        startRun(DrawTest.EASY);
        tap(740, 60);
        assertTrue(game.paused);
        assertFalse(game.megalovania.isPlaying());
        assertTrue(drawnTexts().contains("Paused"));
        int time = game.time;
        float top = game.soul.top;
        // 30 ticks while paused change neither the time nor the soul's position.
        tick(30);
        assertEquals(time, game.time);
        assertEquals(top, game.soul.top, 0f);
        tap(740, 60);
        assertFalse(game.paused);
        assertTrue(game.megalovania.isPlaying());

        // Pausing the activity pauses the run, and back then resumes it instead of leaving.
        controller.pause().resume();
        assertTrue(game.paused);
        assertFalse(game.megalovania.isPlaying());
        activity.onBackPressed();
        assertFalse(game.paused);
        assertTrue(game.megalovania.isPlaying());

        tap(740, 60);
        tap(60, 60);
        assertFalse(game.hasStarted);
        assertFalse(game.paused);
        assertFalse(game.megalovania.isPlaying());
        assertTrue(game.menu.isPlaying());
    }

    @Test
    public void oldHighScoresMoveFromTheActivityPreferencesIntoTheSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences old = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // highScore moves to highScore0 and highScore1 keeps its key; highScore2 stays 3 because
        // the value already in the settings wins.
        old.edit().putInt("highScore", 7).putInt("highScore1", 8).putInt("highScore2", 9).commit();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putInt("highScore2", 3).commit();
        launch();
        assertEquals(7, settings.getInt("highScore0", 0));
        assertEquals(8, settings.getInt("highScore1", 0));
        assertEquals(3, settings.getInt("highScore2", 0));
        assertFalse(old.contains("highScore"));
        assertFalse(old.contains("highScore0"));
    }

    @Test
    public void aBlasterChargesWithItsSoundThenFires() throws Exception {
        launch();
        startRun(DrawTest.EASY);
        // The blaster starts charging at once, and after 2 * 29 + 3 = 61 ticks it has fired
        // without killing the hovering soul.
        game.gasterBlaster(1000, 50, 90, 2);
        assertEquals(1, game.blasters.size());
        assertTrue(game.blasterCharge.isPlaying());
        assertFalse(game.blasterFire.isPlaying());
        hover(2);
        tick(3);
        assertTrue(game.blasterFire.isPlaying());
        assertFalse(game.isDead);
    }

    @Test
    public void aBlasterTurnedTo270FiresItsBeamRightwardIntoTheSoul() throws Exception {
        launch();
        startRun(DrawTest.EASY);
        game.gasterBlaster(-100, 240, 270, 2);
        // The beam is expected to kill the soul within 2 * 29 + 5 = 63 ticks.
        hover(2);
        tick(5);
        assertTrue(game.isDead);
    }

    @Test
    public void aRecreatedGameNoLongerTicksTheOldOne() throws Exception {
        launch();
        DrawTest old = game;
        controller.recreate();
        // dinkD adds one point straight to the old view; it is still there after 60 ticks, so the
        // recreated activity's Handler no longer ticks that view.
        old.dinkD(0, 0);
        tick(60);
        assertEquals(1, old.dinkPoints.size());
    }
}
