/*
 * Robolectric tests drive MainActivity from launch, through a tap on its openPlayer button, a
 * simulated download finishing, and unpacking into the player's external files folder. addLauncher
 * makes a package look installed with a launcher activity, which lets a test decide whether the
 * download UI or the player is present. download writes a zip where the queued request asked and
 * sets its status, and announce broadcasts completion and runs the main looper. A test therefore
 * has to tap before calling download, because download reads the first queued request.
 */
package dorsalix.xbmcreplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LegacyStorageRequest.class)
public class MainActivityTest {
    // Legacy storage: the download manager writes into any folder of external storage.
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The real Request object that this shadow wraps; returning it keeps builder-style
         * chaining working.
         */
        @RealObject
        DownloadManager.Request request;

        /**
         * Sends the destination to the public folder named by dirType and creates that folder
         * first, so the local URI that download later reads points to a path it can write.
         */
        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    MainActivity activity;

    /**
     * Registers an activity with a MAIN/LAUNCHER filter, so that launcher lookups for packageName
     * succeed.
     */
    void addLauncher(String packageName, String className) {
        ComponentName component = new ComponentName(packageName, className);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * Starts the app the way a launcher would, using its own launch intent; setup runs the
     * activity through to resumed.
     */
    void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Makes the system download UI look installed; without it, a tap enqueues nothing, as the last
     * test checks.
     */
    void launchWithDownloadUi() {
        addLauncher("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
        launch();
    }

    void tap() {
        activity.findViewById(R.id.openPlayer).performClick();
    }

    File file(String name) {
        return new File(Environment.getExternalStoragePublicDirectory("Android/data/org.xbmc.xbmc/files"), name);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    DownloadManager downloads() {
        return activity.getSystemService(DownloadManager.class);
    }

    // Plays the download: writes the zip of the entries where asked and gives it the status.
    long download(int status, String... entries) throws Exception {
        // Reads only the first row and assumes the tap enqueued exactly one request, for the URL
        // asserted next.
        Cursor cursor = downloads().query(new DownloadManager.Query());
        cursor.moveToFirst();
        assertEquals("https://downloads.example/xbmc/test/a/xbmc.zip", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        String zip = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String entry : entries) {
            out.putNextEntry(new ZipEntry(entry));
            // Each entry's content is its own name in UTF-8, so "XBMC/addons/readme.txt" unpacks
            // to 22 bytes.
            out.write(entry.getBytes("UTF-8"));
        }
        out.close();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        // The status is set on the shadow request, so the activity's query for this id sees it.
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(status);
        return id;
    }

    void announce(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the queued receiver work on the main looper, so the assertions that follow see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsScreenWithStatusLineAndUpdateButton() {
        launch();
        assertEquals("UPDATE", text(R.id.openPlayer));
    }

    @Test
    public void updateReplacesPlayerFoldersWithArchive() throws Exception {
        launchWithDownloadUi();
        // Both old folders are created first, so the test can show that the tap deletes them.
        assertTrue(file(".xbmc/old").mkdirs() && file("XBMC/old").mkdirs());
        tap();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.openPlayer).getVisibility());
        assertEquals("UPDATING- PLEASE WAIT ...", text(R.id.doneText));
        assertFalse(file(".xbmc").exists() || file("XBMC").exists());

        long id = download(DownloadManager.STATUS_SUCCESSFUL, "XBMC/addons/readme.txt");
        // A completion for a different id has to be ignored, leaving nothing unpacked.
        announce(id + 1);
        assertFalse(file("XBMC").exists());
        announce(id);
        assertEquals(22, file("XBMC/addons/readme.txt").length());
        assertEquals("ALL DONE", text(R.id.doneText));
        assertEquals("OPEN PLAYER", text(R.id.openPlayer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.openPlayer).getVisibility());
    }

    @Test
    public void openPlayerStartsPlayerAndRemovesArchive() throws Exception {
        launchWithDownloadUi();
        tap();
        announce(download(DownloadManager.STATUS_SUCCESSFUL, "XBMC/a.txt"));
        assertTrue(file("xbmc.zip").isFile());

        // With the player not yet installed, the tap still deletes the archive and finishes the
        // activity; only after the player's launcher is added does a tap start it.
        tap(); // no player installed yet
        assertFalse(file("xbmc.zip").exists());
        assertTrue(activity.isFinishing());
        addLauncher("org.xbmc.xbmc", "org.xbmc.xbmc.Splash");
        tap();
        assertEquals("org.xbmc.xbmc", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void failedDownloadIsNotUnpacked() throws Exception {
        launchWithDownloadUi();
        tap();
        // Completion with a failed status has to leave the archive unpacked.
        announce(download(DownloadManager.STATUS_FAILED, "XBMC/a.txt"));
        assertFalse(file("XBMC").exists());
    }

    @Test
    public void updateWithoutDownloadUiEnqueuesNothing() {
        launch();
        tap();
        // Nothing is enqueued when the download UI is missing.
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }
}
