/*
 * Downloads one file from the first URL given to execute into update.apk in the app's external
 * Downloads folder, then opens it with an ACTION_VIEW intent typed as an Android package so the
 * system installer takes over. setContext and setActivity must both be called before execute:
 * onPreExecute and the progress callbacks use the activity's mProgressDialog, while the download
 * and the install use the context. Progress goes from the worker thread to the dialog on the main
 * thread as a percentage.
 */
package me.obrizo.dodgysans;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update's APK, showing the progress in the activity's progress dialog, then hands it
 * to the system's package installer. Cancelling stops the download and installs nothing.
 */
public class UpdateApp extends AsyncTask<String, Integer, File> {
    private Context context;
    private MainActivity activity;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.mProgressDialog.show();
    }

    @Override
    protected File doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.connect();
            // This is -1 when the server sends no length; then no progress is published and the
            // dialog is left as it was shown.
            int length = conn.getContentLength();
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per 4096-byte block, so a cancel stops the download within one
                    // block, and the null result means nothing is installed.
                    if (isCancelled())
                        return null;
                    out.write(buffer, 0, count);
                    total += count;
                    // total is a long, so total * 100 cannot overflow; for example 2048 of 4096
                    // bytes gives 50.
                    if (length > 0)
                        publishProgress((int) (total * 100 / length));
                }
            } finally {
                out.close();
                in.close();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Switching to determinate with a maximum of 100 matches the percentages published by
        // doInBackground.
        activity.mProgressDialog.setIndeterminate(false);
        activity.mProgressDialog.setMax(100);
        activity.mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        activity.mProgressDialog.dismiss();
        if (file == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Starting an activity from a Context that may not be an Activity requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
