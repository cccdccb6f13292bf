/*
 * Checks the update flow with a launched game against the updates.txt that GameHost serves, with
 * lines such as dodgyBones_3/1.3 followed by the APK's URL. The offer on start, the progress
 * dialog, the download and the installer intent are driven by hand. The AsyncTask executor is
 * replaced with downloads, so UpdateApp's background work waits in a list until runDownloads runs
 * it on the test thread.
 */
package me.obrizo.dodgysans;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The update check on start and by hand, and downloading and installing an update. */
public class UpdateTest extends GameHost {

    /**
     * Holds each runnable handed to the AsyncTask executor, in order.
     */
    final List<Runnable> downloads = new ArrayList<>();

    String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the bottom-left square of the title and returns what the check tells. */
    String checkByHand() throws InterruptedException {
        // (60, 420) is the bottom-left square of the 800 x 480 title.
        tap(60, 420);
        awaitUpdateCheck();
        // The check must have finished before its dialog is read.
        assertFalse(UpdateThread.checking);
        return message(ShadowDialog.getLatestDialog());
    }

    /** Serves a newer version, starts the game and answers Yes to its offer, holding the download back. */
    void answerYesToTheOffer() throws Exception {
        serve("dodgysans.apk", "the new version");
        // The line for another app comes first, so the game must find its own line, which names
        // 1.3, newer than the 1.2 it runs.
        serve("updates.txt", "otherGame_9/9.0:" + base + "other.apk\ndodgyBones_3/1.3:" + base + "dodgysans.apk\n");
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        launch();
        assertTrue(UpdateThread.isUpdateAvailable);
        // The title's version gets an exclamation mark while an update is available.
        assertTrue(drawnTexts().contains("v1.2!"));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("An update is available (v1.3)\nDo you want to update?", message(offer));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.mProgressDialog.isShowing());
    }

    void runDownloads() {
        for (Runnable download : downloads)
            download.run();
        // Runs onPostExecute and any other work that the downloads posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aNewerVersionIsOfferedOnStartAndYesDownloadsItForTheInstaller() throws Exception {
        answerYesToTheOffer();
        runDownloads();
        assertFalse(activity.mProgressDialog.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's data is the downloaded file, holding the bytes served as dodgysans.apk.
        assertEquals("the new version", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
    }

    @Test
    public void cancellingTheDownloadInstallsNothing() throws Exception {
        answerYesToTheOffer();
        // Cancelling the dialog cancels the task before its work runs, so no installer is started.
        activity.mProgressDialog.cancel();
        runDownloads();
        assertTrue(MainActivity.currentUpdateThread.update.isCancelled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theCheckByHandTellsEachOutcome() throws Exception {
        launch();
        assertFalse(UpdateThread.isUpdateAvailable);
        // The served updates.txt still names 1.2, the running version.
        assertEquals("This version is up to date!", checkByHand());

        serve("updates.txt", "otherGame_3/1.3:" + base + "other.apk\n");
        // The file has no line for this app.
        assertEquals("Auto update is not available for this app!", checkByHand());

        MainActivity.file_url = base + "missing.txt";
        // The server's 404 reaches the message as its reason phrase.
        assertEquals("Could not connect to update server: Not Found", checkByHand());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("A network connection is required to check for updates!", checkByHand());
        // The title keeps "v1.2" without the mark after these checks.
        assertTrue(drawnTexts().contains("v1.2"));
    }
}
