/*
 * Robolectric tests of RemoteDisplaySettings against a display stub that can refuse one request
 * path. open starts the screen for Court 1 and waits until the court field is filled by the
 * downloaded configuration or the screen is finishing, so it returns after both a good and a
 * failed download. save types a password and court number and clicks the last child of the form.
 * Tests then check the form, field errors, toasts and which requests the stub logged.
 */
package selrelix.atack.cz.bocciarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrelix.atack.cz.bocciarc.TestSupport.waitForRequest;
import static selrelix.atack.cz.bocciarc.TestSupport.waitUntil;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteDisplaySettingsTest {
    private TestSupport.RejectingDisplay display;
    private RemoteDisplaySettings settings;

    @Before
    public void setUp() throws Exception {
        display = new TestSupport.RejectingDisplay();
    }

    @After
    public void tearDown() {
        display.stop();
    }

    /**
     * The port is a parameter so a test can point the screen at a stub it has stopped.
     */
    private void open(int port) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteDisplaySettings.class)
                .putExtra("address", "127.0.0.1").putExtra("port", port).putExtra("name", "Court 1");
        settings = Robolectric.buildActivity(RemoteDisplaySettings.class, intent).setup().get();
        waitUntil("the download", new Callable<Boolean>() {
            public Boolean call() {
                // Either outcome ends the wait: a filled court field or a closing screen.
                return settings.isFinishing() || field(R.id.cisloKurtu).length() > 0;
            }
        });
    }

    private EditText field(int id) {
        return (EditText) settings.findViewById(id);
    }

    private void save(String password, String court) {
        field(R.id.wifiHeslo).setText(password);
        field(R.id.cisloKurtu).setText(court);
        ViewGroup form = (ViewGroup) settings.findViewById(R.id.cisloKurtu).getParent();
        // The last child of the form holding the court field is taken as the save button.
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    @Test
    public void downloadedConfigurationFillsTheForm() throws Exception {
        open(display.getPort());
        assertEquals("Display settings: Court 1", settings.getTitle().toString());
        // These are the configuration values the stub first returns: password, court 1 and mode 0.
        assertEquals("boccia-court", field(R.id.wifiHeslo).getText().toString());
        assertEquals("1", field(R.id.cisloKurtu).getText().toString());
        assertEquals(0, ((Spinner) settings.findViewById(R.id.wifiModeSpinner)).getSelectedItemPosition());
        // In mode 0 the SSID field is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.wifiSSID).getVisibility());
    }

    @Test
    public void saveSendsTheConfigurationAndCloses() throws Exception {
        open(display.getPort());
        ((Spinner) settings.findViewById(R.id.wifiModeSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.wifiSSID).getVisibility());
        field(R.id.wifiSSID).setText("club-wifi");
        save("new-password", "7");
        // Saving must send one /config-set request before the screen closes.
        waitForRequest(display, "/config-set", 1);
        waitUntil("the screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());

        // Reopening downloads again, so the form shows the values the stub stored from the save.
        open(display.getPort());
        assertEquals("new-password", field(R.id.wifiHeslo).getText().toString());
        assertEquals("7", field(R.id.cisloKurtu).getText().toString());
        assertEquals(1, ((Spinner) settings.findViewById(R.id.wifiModeSpinner)).getSelectedItemPosition());
        assertEquals("club-wifi", field(R.id.wifiSSID).getText().toString());
    }

    @Test
    public void settingsTheDisplayRefusesAreNotReportedAsSaved() throws Exception {
        open(display.getPort());
        // Only saving is refused; the download in open already succeeded.
        display.rejectedPath = "/config-set";
        save("new-password", "7");
        waitUntil("the screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        // The screen closes even when refused, but with the failure toast.
        assertEquals("The settings could not be saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidPasswordOrCourtIsMarkedAndNothingIsSent() throws Exception {
        open(display.getPort());
        // "short" has 5 characters, below the minimum of 8.
        save("short", "7");
        assertEquals("The password needs at least 8 characters", field(R.id.wifiHeslo).getError().toString());
        // "7a" is not a number.
        save("long-enough", "7a");
        assertEquals("The court number must be a number", field(R.id.cisloKurtu).getError().toString());
        // 1000 is one above the largest court number, 999.
        save("long-enough", "1000");
        assertEquals("The court number must be 0 to 999", field(R.id.cisloKurtu).getError().toString());
        // The pause and idle give any request time to reach the stub before its log is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isFinishing());
        assertFalse(display.log.toString().contains("/config-set"));
    }

    @Test
    public void failedDownloadShowsWhyAndClosesTheScreen() throws Exception {
        // The port is kept before stopping so the download goes to a stub that no longer answers.
        int port = display.getPort();
        display.stop();
        open(port);
        assertTrue(settings.isFinishing());
        assertEquals("The settings could not be downloaded", ShadowToast.getTextOfLatestToast());
    }
}
