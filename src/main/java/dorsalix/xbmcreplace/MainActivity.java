/*
 * Refreshes a player app's data and then launches it. The first press of the button deletes old
 * folders and the old archive under the player's external files directory. It then queues a
 * download of a new archive with the system DownloadManager and, once that finishes, hands the
 * archive to UnZipper. The activity observes UnZipper, and its update callback checks the shared
 * flag in myResources before relabelling the button "OPEN PLAYER". That label doubles as a mode
 * switch, so the next press launches the player, removes the archive and finishes the activity.
 */
package dorsalix.xbmcreplace;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MainActivity extends ActionBarActivity implements Observer {
    /**
     * Static, so the anonymous click listener, the download receiver and update all reach the same
     * views; both are assigned in onCreate before any of those can run.
     */
    public static Button openPlayer;
    public static TextView updating;
    File dotXbmcDir;
    File xbmcDir;
    static final String TARGET_BASE_PATH = android.os.Environment.getExternalStoragePublicDirectory("Android/data/org.xbmc.xbmc/files").getAbsolutePath() + "/";
    String dotXbmcPath;
    String xbmcPath;
    String zipPath;
    /**
     * Replaced in onCreate by the player's files directory, which is both the download destination
     * folder and the directory handed to the unzip step.
     */
    String path = "/";
    String TAG = "XBMC: ";

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView adds content, which is why this
        // call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        updating = (TextView) findViewById(R.id.doneText);
        openPlayer = (Button) findViewById(R.id.openPlayer);
        //check for .xbmc folder
        dotXbmcPath = android.os.Environment.getExternalStoragePublicDirectory("Android/data/org.xbmc.xbmc/files/.xbmc").getAbsolutePath();
        path = android.os.Environment.getExternalStoragePublicDirectory("Android/data/org.xbmc.xbmc/files").getAbsolutePath();
        xbmcPath = android.os.Environment.getExternalStoragePublicDirectory("Android/data/org.xbmc.xbmc/files/XBMC").getAbsolutePath();
        zipPath = android.os.Environment.getExternalStoragePublicDirectory("Android/data/org.xbmc.xbmc/files/xbmc.zip").getAbsolutePath();

        openPlayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label selects the mode: only update sets "OPEN PLAYER", so any other text
                // means the refresh has not completed yet.
                if (openPlayer.getText().toString().equals("OPEN PLAYER")) {

                    Intent LaunchIntent = getPackageManager()
                            .getLaunchIntentForPackage("org.xbmc.xbmc");

                    // A null intent means the package is not installed or has no launcher entry;
                    // the archive is still removed and the activity still closes.
                    if (LaunchIntent != null)
                        startActivity(LaunchIntent);

                    File zipFile = new File(zipPath);
                    if (zipFile.exists()) {
                        deleteRecursive(zipFile);
                        System.out.println("Zipped file exists");
                    }
                    finish();
                } else {
                    // Hidden so a second refresh cannot be started while this one runs; it is
                    // shown again on download failure or after update.
                    openPlayer.setVisibility(View.INVISIBLE);
                    //check for .xbmc folder and remove this folder if found.
                    dotXbmcDir = new File(dotXbmcPath);

                    if (dotXbmcDir.exists()) {
                        deleteRecursive(dotXbmcDir);
                        System.out.println("Delete directory");
                    } else {
                        System.out.println("Directory does not exist");
                    }

                    //if xbmc.zip exists we need to remove

                    File zipFile = new File(zipPath);
                    // Removing any old archive first leaves the path zipPath points at free for
                    // the new download.
                    if (zipFile.exists()) {
                        deleteRecursive(zipFile);
                        System.out.println("Zipped file exists");
                    }


                    xbmcDir = new File(xbmcPath);

                    if (xbmcDir.exists()) {
                        deleteRecursive(xbmcDir);
                        System.out.println("Delete directory");
                    } else {
                        System.out.println("Directory does not exist");
                    }

                    if (isDownloadManagerAvailable(MainActivity.this)) {
                        try {

                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://downloads.example/xbmc/test/a/xbmc.zip"));
                            request.setTitle("XBMC DOWNLOAD");
                            request.allowScanningByMediaScanner();

                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // Same directory and file name as zipPath, so the downloaded file is
                            // the one deleted later in launch mode.
                            request.setDestinationInExternalPublicDir("Android/data/org.xbmc.xbmc/files", "xbmc.zip");
                            updating.setText("UPDATING- PLEASE WAIT ...");

                            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            // The returned id is captured by the receiver below so that completion
                            // broadcasts for other downloads are ignored.
                            long id = manager.enqueue(request);
                            BroadcastReceiver onComplete = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context ctxt, Intent intent) {
                                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                                    // Unregistering before any work means this download is handled
                                    // once, even if unzipping throws.
                                    unregisterReceiver(this);
                                    try {
                                        // A null URI means the download did not succeed; throwing
                                        // here sends it to the same branch as an unzip error,
                                        // which shows the button again for a retry.
                                        if (manager.getUriForDownloadedFile(id) == null) throw new IOException("Download failed");
                                        unzipWebFile(path);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        openPlayer.setVisibility(View.VISIBLE);
                                        updating.setText("UPDATE FAILED");
                                    }

                                }
                            };

                            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println(e.getMessage());
                        }

                    }
                }
            }


        });

    }

    /**
     * Recursively traverse folder and subfolder to delete and remove file and folder.
     **/
    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete does not remove a non-empty directory;
        // for a plain file the loop is skipped.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                System.out.println("Deleted file");
                deleteRecursive(child);
            }

        fileOrDirectory.delete();
    }

    /**
     * check download manager is available or not
     **/
    public static boolean isDownloadManagerAvailable(Context context) {
        try {
            // DownloadManager exists only from API level 9, so older devices report it as
            // unavailable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Availability is judged by whether the downloads UI activity resolves; any exception
            // during the lookup also counts as unavailable.
            intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Update function that will be called when unzipping is complete and ready for player
     * set openplayer button visible!
     **/
    @Override
    public void update(Observable observable, Object data) {
        // Acts only when the shared flag is true; notifications that arrive while it is false
        // leave the screen unchanged.
        if (myResources.isComplete) {
            // Setting this label switches the click handler into launch mode.
            openPlayer.setText("OPEN PLAYER");
            openPlayer.setVisibility(View.VISIBLE);
            updating.setText("ALL DONE");
        }
    }

    /**
     * Unzip function that will unzip xbmc.zip file with the help of external
     * class UnZipper.java
     **/
    private void unzipWebFile(String path) throws IOException {

        UnZipper unZipper = new UnZipper("xbmc", path, path);
        // The observer is added before unzip starts so that its notifications reach update.
        unZipper.addObserver(this);
        unZipper.unzip();
    }
}
