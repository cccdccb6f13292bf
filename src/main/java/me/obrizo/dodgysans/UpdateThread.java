/*
 * Runs off the UI thread to fetch the update list, find the line for this game's id and compare
 * its version code with VERSION. Each outcome the user sees is posted to the UI thread as a
 * dialog; answering Yes creates an UpdateApp task, stores it in update and executes it with the
 * download URL. The update offer always shows, while the no-network, server-error, up-to-date and
 * not-listed messages show only if setPromptOnNoUpdate(true) was called before start. The static
 * checking and isUpdateAvailable flags report progress and result to other code.
 */
package me.obrizo.dodgysans;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the update server for a newer version of this game and offers to download it.
 */
public class UpdateThread extends Thread
{
    private MainActivity parent;
    /**
     * Null until the user accepts an offer; MainActivity's progress dialog cancels this task when
     * the dialog is cancelled.
     */
    public UpdateApp update;

    /**
     * Static, so each new check resets them for every reader; each exit from run clears checking,
     * the exception path included.
     */
    public static boolean isUpdateAvailable = false;
    public static boolean checking = false;

    private boolean promptOnNoUpdate = false;

    public UpdateThread(MainActivity parent)
    {
        super();

        // Registering here lets the progress dialog's cancel listener reach this instance even
        // before start is called.
        MainActivity.currentUpdateThread = this;
        this.parent = parent;
    }

    /**
     * @param bool If you want a "No update available" message to pop up if there is not update
     */
    public void setPromptOnNoUpdate(boolean bool){
        promptOnNoUpdate = bool;
    }

    public void run()
    {
        super.run();
        checking = true;
        isUpdateAvailable = false;

        // Without a network the check ends at once and no request is made.
        if(!parent.isNetworkAvailable()){
            if(promptOnNoUpdate)
                parent.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                        builder.setMessage("A network connection is required to check for updates!")
                                .setPositiveButton("Ok",null).show();
                    }
                });
            checking = false;
            return;
        }

        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(MainActivity.file_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();
            // A final copy lets the UI-thread runnable read the response message later; if that
            // read throws IOException, the text stays UNKNOWN_ERROR.
            final HttpURLConnection cont = conn;

            // Any status other than 200 ends the check without reading the body.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                if(promptOnNoUpdate)
                    parent.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                        String msg = "UNKNOWN_ERROR";
                        try {
                            msg = cont.getResponseMessage();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        builder.setMessage("Could not connect to update server: "+msg)
                                .setPositiveButton("Ok", null).show();
                    }
                    });
                System.out.println("Update check failed: " + conn.getResponseMessage());
                checking = false;
                return;
            }

            // The body is read through a new stream opened from the URL rather than from conn, so
            // the list is requested a second time.
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            String str;
            boolean found = false;
            // Each line has the form "<gameId>_<versionCode>/<versionName>:<downloadUrl>"
            while ((str = reader.readLine()) != null) {
                System.out.println(str);
                // The pattern rules out '_' and ':' in the id and '/' and ':' in the version code,
                // so the first '_', '/' and ':' found below are always the separators.
                if(!str.matches("[^_:]+_[^/:]*/[^:]*:.*"))
                    continue;

                String id = str.substring(0, str.indexOf("_"));
                System.out.println(id);

                // Every matching line is handled, so a repeated id can show more than one dialog.
                if(MainActivity.GAME_ID.equals(id)) {
                    found = true;

                    // Example: dodgyBones_3/1.3:x gives versionS 3/1.3, name 1.3 and code 3, and 3
                    // > 2 shows the offer; a non-numeric code throws NumberFormatException, which
                    // the catch below handles by dropping the rest of the list.
                    String versionS = str.substring(str.indexOf("_") + 1, str.indexOf(":"));
                    final String versionName = versionS.substring(versionS.indexOf("/") + 1);
                    int version = Integer.parseInt(versionS.substring(0, versionS.indexOf("/")));
                    System.out.println(version + " " + versionName);

                    if (version > MainActivity.VERSION) {
                        isUpdateAvailable = true;
                        System.out.println("Update available");
                        // Everything after the first colon, so a URL with its own colons stays
                        // whole.
                        final String downloadUrl = str.substring(str.indexOf(":") + 1);
                        System.out.println(downloadUrl);

                        parent.runOnUiThread(new Runnable() {
                            public void run() {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked
                                                System.out.println("yes");
                                                // Each Yes press creates a new task, and it replaces
                                                // any earlier one held in update.
                                                update = new UpdateApp();
                                                update.setContext(parent);
                                                update.setActivity(parent);
                                                update.execute(downloadUrl);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                System.out.println("no");
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                                builder.setMessage("An update is available (v"+versionName+")\nDo you want to update?").setPositiveButton("Yes", dialogClickListener)
                                        .setNegativeButton("No", dialogClickListener).show();
                            }
                        });

                    } else {
                        if (promptOnNoUpdate)
                            parent.runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                                    builder.setMessage("This version is up to date!").setPositiveButton("Ok", null).show();
                                }
                            });
                        System.out.println("No update");
                    }
                }
            }
            // found stays false when no valid line has this game's id, including when the list is
            // empty.
            if(!found){
                if (promptOnNoUpdate)
                    parent.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                            builder.setMessage("Auto update is not available for this app!").setPositiveButton("Ok", null).show();
                        }
                    });
                System.out.println("Updates not available");
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
             // The cleanup runs on every path, exceptions included, so the reader is closed and
             // the connection released.
             if(reader != null){
                 try {
                     reader.close();
                 } catch (Exception e) {
                 }
             }
             if(conn != null){
                 try {
                     conn.disconnect();
                 } catch (Exception e) {
                 }
             }
        }
        checking = false;
    }
}
