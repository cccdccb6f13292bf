package me.obrizo.dodgysans;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import updateserver.UpdateServer;

/**
 * Runs the game as Android would: the update server stand-in serves a folder, file_url points at it,
 * and MainActivity is started and ticked by its own Handler on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class GameHost {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    HttpServer server;
    String base;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    DrawTest game;

    @Before
    public void startHost() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = UpdateServer.start(folder.getRoot(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        MainActivity.file_url = base + "updates.txt";
        serve("updates.txt", "dodgyBones_2/1.2:" + base + "dodgysans.apk\n");
    }

    @After
    public void stopHost() throws InterruptedException {
        awaitUpdateCheck();
        server.stop(0);
    }

    void serve(String name, String text) throws IOException {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the game and waits for its update check on start. */
    void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = activity.test;
        awaitUpdateCheck();
    }

    /** Waits for the running update check, then runs what it posted to the main thread. */
    void awaitUpdateCheck() throws InterruptedException {
        if (MainActivity.currentUpdateThread != null)
            MainActivity.currentUpdateThread.join(10000);
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the game's Handler run about n ticks at 60 ticks a second. */
    void tick(int n) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16L * n));
    }

    int ticksInASecond() {
        int time = game.time;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return game.time - time;
    }

    void tap(float x, float y) {
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Taps the title, then the row of the difficulty, and waits out the cymbal countdown. */
    void startRun(int difficulty) {
        tap(game.getWidth() / 2, game.getHeight() / 2);
        tap(game.getWidth() / 2, game.getHeight() / 3 * difficulty + 10);
        for (int i = 0; i < 310 && !game.hasStarted; i++)
            tick(1);
    }

    /** Flaps, then lets the soul rise and fall back to the same height, flaps times over. */
    void hover(int flaps) {
        for (int i = 0; i < flaps; i++) {
            tap(game.getWidth() / 2, game.getHeight() / 2);
            tick(29);
        }
    }

    /** What the game draws now: bitmaps and shapes in the description, texts in the history. */
    ShadowCanvas draw() {
        Canvas canvas = new Canvas();
        game.draw(canvas);
        return shadowOf(canvas);
    }

    List<String> drawnTexts() {
        ShadowCanvas canvas = draw();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }
}
