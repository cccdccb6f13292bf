/*
 * Hosts the game view full screen and drives it with a handler task that updates and redraws the
 * view about tps times per second. On launch it starts a background update check unless the
 * updateCheckOnStart setting is false. It also sets up the progress dialog, whose cancellation
 * cancels the current update thread's update task. It publishes itself and its two preference
 * stores in static fields for other classes. Pause and resume are passed to the view, and resume
 * rereads tps from the settings.
 */
package me.obrizo.dodgysans;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

public class MainActivity extends AppCompatActivity {

    public static final String GAME_ID = "dodgyBones";
    public static final int VERSION = 2;
    public static final String VERSION_STR = "1.2";

    public static String file_url = "http://game-updates.example/android/updates.txt";

    /**
     * Frames per second of the game loop; the delay is 1000/tps ms, so 60 gives 16 ms because the
     * long cast drops the fraction of 16.67.
     */
    public static float tps = 60;

    /**
     * Most recent update thread; the UpdateThread constructor also stores itself here.
     */
    public static UpdateThread currentUpdateThread;


    ProgressDialog mProgressDialog;

    DrawTest test;

    Handler handler;

    /**
     * Set in onCreate so static callers can reach the live activity.
     */
    public static MainActivity act;

    public static SharedPreferences prefs;
    public static SharedPreferences oldPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds a VM policy with no detections or penalties set and installs it in place of the
        // current one.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        act = this;
        prefs = getSettings();
        // Activity-private store, kept separate from the default settings held in prefs.
        oldPrefs = getPreferences(MODE_PRIVATE);

        test = new DrawTest(this);
        test.setActivity(this);
        test.setBackgroundColor(Color.BLACK);

        setFullScreen();

        setContentView(test);

        handler = new Handler();
        // The runnable reposts itself after each frame, so the loop runs until onDestroy removes
        // all handler callbacks; tps is read on every pass, so a new value applies from the next
        // frame.
        handler.post(new Runnable() {
            @Override
            public void run() {
                test.update();
                test.invalidate();
                handler.postDelayed(this, (long)(1000/tps)); //interval
            }
        });

        // Defaults to true, so the check also runs when the setting was never saved.
        if(getSettings().getBoolean("updateCheckOnStart", true)) {
            currentUpdateThread = new UpdateThread(this);
            currentUpdateThread.start();

        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Downloading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                // The null check covers launches where the start-up check was off and no update
                // thread exists yet.
                if(currentUpdateThread != null)
                    currentUpdateThread.update.cancel(true);
            }
        });
    }

    public float getTps(){
        // The tps setting applies only in debug mode; otherwise, or when it is unset, the rate is
        // 60.
        if(getSettings().getBoolean("debugMode", false))
            return getSettings().getInt("tps", 60);
        else
            return 60;
    }

    public void showSettings(){
        final MainActivity activity = this;
        new Thread(new Runnable() {
            public void run() {
                Intent myIntent = new Intent(activity,SettingsActivity.class);
                startActivity(myIntent);
            }
        }).start();
        // Full screen is dropped right away, without waiting for the settings activity; onResume
        // sets it again on return.
        cancelFullScreen();
    }

    /**
     * Removes the keys highScore0 to highScore2; commit writes synchronously on the calling
     * thread.
     */
    public void resetHighscores(View view){
        SharedPreferences.Editor editor = getSettings().edit();
        for(int i = 0; i < 3; i++)
            editor.remove("highScore" + i);
        editor.commit();
    }

    private void setFullScreen(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    private void cancelFullScreen(){
        // setFlags changes only the bits in the mask, so this call clears FLAG_FULLSCREEN.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public SharedPreferences getSettings(){
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unpauses only before the first game has started or after death, so a running game stays
        // paused on return.
        if(!test.hasStarted || test.isDead) {
            test.unpause();
        }
        tps = getTps();
        setFullScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        test.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the self-reposting frame runnable so the loop stops with the activity.
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network at all or when it is not yet connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        // The view gets the back press first; a false return lets the default back behaviour run.
        if(!test.back())
            super.onBackPressed();
    }

    public static SharedPreferences getPrefs(){
        return prefs;
    }
    public static SharedPreferences getOldPrefs(){return oldPrefs;}
}
