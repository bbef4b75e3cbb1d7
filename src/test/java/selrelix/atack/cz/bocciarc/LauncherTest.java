package selrelix.atack.cz.bocciarc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrelix.atack.cz.bocciarc.TestSupport.waitForDialog;
import static selrelix.atack.cz.bocciarc.TestSupport.waitForRequest;
import static selrelix.atack.cz.bocciarc.TestSupport.waitUntil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DisplayStub;
import stubs.StartApp;
import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Served as the 1.1.0 image and expected back in the saved file, in its stored MD5 and in the
     * upload size.
     */
    private static final byte[] IMAGE = "display image 1.1.0".getBytes();
    private TestSupport.RejectingDisplay display;
    private UpdateStub update;
    private Path image;
    private MainActivity launcher;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        display = new TestSupport.RejectingDisplay();
        image = Files.createTempFile("display", ".img");
        Files.write(image, IMAGE);
        // The update stub offers version 1.1.0, with the temporary file as its image.
        update = new UpdateStub(0, "1.1.0", image);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored before the activity is built so the update code finds the stub's URL; commit
        // writes at once, not in the background.
        prefs.edit().putString("api_url_base", update.getBase()).commit();
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Announced after setup so that discovery is already running when the service appears.
        StartApp.announce("Court 1", "127.0.0.1", display.getPort());
    }

    @After
    public void tearDown() throws Exception {
        display.stop();
        update.stop();
        Files.delete(image);
    }

    private void choose(int action) {
        // Row 0 is Court 1, the only display found.
        shadowOf((ListView) launcher.findViewById(android.R.id.list)).performItemClick(0);
        // Action indexes follow the dialog: 0 remote control, 1 display settings, 2 version check.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(action);
    }

    private void waitForToast(final String text) throws Exception {
        waitUntil("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Only the newest toast counts, so an older toast with the same text does not end
                // the wait once another toast has appeared.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void saveImage(String version) throws Exception {
        // Puts the test bytes where a download is saved and records their version, as a finished
        // download would; no MD5 is stored.
        FileOutputStream out = launcher.openFileOutput("SelrelixDisplay.img", Context.MODE_PRIVATE);
        out.write(IMAGE);
        out.close();
        prefs.edit().putString("downloaded_image_version", version).commit();
    }

    @Test
    public void listsFoundDisplaysAndOpensTheChosenScreenWithItsAddress() {
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("Court 1", list.getItemAtPosition(0));
        Class<?>[] screens = {RemoteControl.class, RemoteDisplaySettings.class};
        // Actions 0 and 1 each start an activity; getNextStartedActivity takes it off the queue,
        // so each pass checks only its own intent.
        for (int action = 0; action < screens.length; action++) {
            choose(action);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[action].getName(), intent.getComponent().getClassName());
            assertEquals("127.0.0.1", intent.getStringExtra("address"));
            assertEquals(display.getPort(), intent.getIntExtra("port", 0));
            assertEquals("Court 1", intent.getStringExtra("name"));
        }
    }

    @Test
    public void menuDownloadsTheNewerImageAndKeepsItsVersion() throws Exception {
        shadowOf(launcher).clickMenuItem(R.id.action_download_update);
        // The download finishes on another thread, so the toast is awaited before the saved values
        // are checked.
        waitForToast("Update 1.1.0 downloaded");
        assertEquals("1.1.0", prefs.getString("downloaded_image_version", null));
        assertEquals(DisplayStub.md5(IMAGE), prefs.getString("downloaded_image_md5", null));
        assertArrayEquals(IMAGE, Files.readAllBytes(launcher.getFileStreamPath("SelrelixDisplay.img").toPath()));
    }

    @Test
    public void imageWhoseMd5DoesNotMatchIsDeletedAndItsVersionNotKept() throws Exception {
        // The served image is rewritten after the update stub was set up, which the test expects
        // to make the MD5 check fail.
        Files.write(image, "corrupted on the way".getBytes());
        shadowOf(launcher).clickMenuItem(R.id.action_download_update);
        waitForToast("The update could not be downloaded");
        assertFalse(launcher.getFileStreamPath("SelrelixDisplay.img").exists());
        assertNull(prefs.getString("downloaded_image_version", null));
    }

    @Test
    public void olderDisplayIsOfferedTheSavedImageAndReceivesIt() throws Exception {
        saveImage("1.1.0");
        choose(2);
        // The display reports 1.0.0 and the saved image is 1.1.0, so the user is asked before
        // anything is sent.
        AlertDialog dialog = (AlertDialog) waitForDialog(ShadowDialog.getLatestDialog());
        assertEquals("The display runs 1.0.0; update it to 1.1.0?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the first /upgrade request, whose body must name the image size and its MD5.
        String upload = waitForRequest(display, "/upgrade", 1);
        assertTrue(upload, upload.contains("\"size\":" + IMAGE.length));
        assertTrue(upload, upload.contains(DisplayStub.md5(IMAGE)));
        waitForToast("Update sent to the display");

        // From here the stub refuses /upgrade, so the second confirmed upload must end in the
        // failure toast.
        display.rejectedPath = "/upgrade";
        choose(2);
        dialog = (AlertDialog) waitForDialog(ShadowDialog.getLatestDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("The update could not be sent");
    }

    @Test
    public void displayNotOlderIsAskedNothingAndAnUnreachableOneFailsTheCheck() throws Exception {
        // The saved 1.0.0 equals the display's version, so no question is expected.
        saveImage("1.0.0");
        choose(2);
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("the check", new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        waitForRequest(display, "/version", 1);
        // The progress dialog is still the latest dialog, which proves no confirmation dialog was
        // opened after the check.
        assertSame(progress, ShadowDialog.getLatestDialog());

        // With the stub stopped the display is unreachable, so the same action must fail the
        // check.
        display.stop();
        choose(2);
        waitForToast("The display's version could not be checked");
    }
}
