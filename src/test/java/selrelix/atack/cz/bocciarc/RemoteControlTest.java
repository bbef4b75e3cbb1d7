/*
 * Robolectric tests of RemoteControl against a DisplayStub at version 1.0.0, whose state the tests
 * set with apply and read back with status. Each test opens the screen for Court 1 at a given
 * address and the stub's port, mostly through open, which waits until the first poll has written
 * 06:00 into the left time. Buttons, menus and dialogs are then used, and the test waits until the
 * stub's status or its /set request log shows the change, since requests complete on background
 * threads. Helpers find views by id or by position in their row and answer dialogs; tearDown shuts
 * the activity down before stopping the stub.
 */
package selrelix.atack.cz.bocciarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrelix.atack.cz.bocciarc.TestSupport.find;
import static selrelix.atack.cz.bocciarc.TestSupport.waitForDialog;
import static selrelix.atack.cz.bocciarc.TestSupport.waitForRequest;
import static selrelix.atack.cz.bocciarc.TestSupport.waitForStatus;
import static selrelix.atack.cz.bocciarc.TestSupport.waitUntil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DisplayStub;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private DisplayStub display;
    /**
     * Set by open or directly by a test; tearDown skips the shutdown while it is still null.
     */
    private ActivityController<RemoteControl> controller;
    private RemoteControl rc;

    @Before
    public void setUp() throws Exception {
        // A fresh stub per test, so state applied in one test never reaches another.
        display = new DisplayStub(0, "1.0.0");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        display.stop();
    }

    private Intent intent(String address) {
        // The same extras the launcher passes: address, port and name.
        return new Intent(RuntimeEnvironment.getApplication(), RemoteControl.class)
                .putExtra("address", address).putExtra("port", display.getPort()).putExtra("name", "Court 1");
    }

    /** Opens the remote control and waits for its first poll (the stand-in's times are 06:00). */
    private void open(Intent intent) throws Exception {
        // setup runs create, start, resume and visible in one step.
        controller = Robolectric.buildActivity(RemoteControl.class, intent).setup();
        rc = controller.get();
        waitForText(R.id.ltime, "06:00");
    }

    private void displaySet(String params) throws Exception {
        // Applied before the screen opens, so the first poll already reads these values.
        display.apply(new JSONObject("{\"actionName\": \"display\", \"params\": " + params + "}"));
    }

    private TextView view(int id) {
        return (TextView) rc.findViewById(id);
    }

    private void waitForText(final int id, final String text) throws Exception {
        waitUntil("text " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(view(id).getText().toString());
            }
        });
    }

    /** The button without an id beside the given view in its row: minus of the right score, plus of the set. */
    private View sibling(int id, int index) {
        // The index counts all children of the view's parent, so it depends on the row's layout
        // order.
        return ((ViewGroup) rc.findViewById(id).getParent()).getChildAt(index);
    }

    /** Answers the dialog that shows, after typing text into its first field unless text is null. */
    private AlertDialog answer(String text, int button) throws Exception {
        AlertDialog dialog = (AlertDialog) waitForDialog(null);
        if (text != null) find(dialog.getWindow().getDecorView(), EditText.class, 0).setText(text);
        dialog.getButton(button).performClick();
        // Runs the work posted by the click, so the screen is updated before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void pollFillsTheScreenFromTheDisplayButBlankNamesLeaveTheLabels() throws Exception {
        // rname is a single space, the blank case in which the phone's own label must stay.
        displaySet("{\"lname\": \"Anna Novak\", \"lteam\": \"CZE Praha\", \"rname\": \" \", \"lscore\": \"3\","
                + " \"rscore\": \"2\", \"setNr\": \"4\", \"ltime\": \"04:00\", \"rtime\": \"03:30\", \"lballs\": \"2\"}");
        // The stub's right stopwatch runs, so the right button should read STOP and the left
        // START.
        display.apply(new JSONObject("{\"actionName\": \"startClock\", \"params\": {\"side\": \"right\"}}"));
        // Stopped before resume so the right-hand labels can be filled in before polling begins.
        controller = Robolectric.buildActivity(RemoteControl.class, intent("127.0.0.1")).create().start().postCreate(null);
        rc = controller.get();
        view(R.id.rname).setText("Petr Svoboda");
        view(R.id.rteam).setText("CZE Brno");
        // Resuming starts polling.
        controller.resume().visible();

        // 04:00 replacing the layout's time shows that the first poll has been applied.
        waitForText(R.id.ltime, "04:00");
        assertEquals("Remote control: Court 1", rc.getTitle().toString());
        assertEquals("Anna Novak", view(R.id.lname).getText().toString());
        assertEquals("CZE Praha", view(R.id.lteam).getText().toString());
        // The display sent a blank right name, so the typed name and team remain.
        assertEquals("Petr Svoboda", view(R.id.rname).getText().toString());
        assertEquals("CZE Brno", view(R.id.rteam).getText().toString());
        assertEquals("3", view(R.id.lscore).getText().toString());
        assertEquals("2", view(R.id.rscore).getText().toString());
        assertEquals("4", view(R.id.setNr).getText().toString());
        assertEquals("03:30", view(R.id.rtime).getText().toString());
        // The ball count is shown as the text of the ball button.
        assertEquals("2", view(R.id.lballbutton).getText().toString());
        assertEquals("START", view(R.id.ltimebutton).getText().toString());
        assertEquals("STOP", view(R.id.rtimebutton).getText().toString());
    }

    @Test
    public void restartedDisplayIsAskedToTakeThePhonesValues() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sync_frequency", "200").commit();
        open(intent("127.0.0.1"));
        // The phone's score and right time now differ from the stub's, and the test expects the
        // screen to ask whether to send them.
        view(R.id.lscore).setText("4");
        view(R.id.rtime).setText("05:00");

        AlertDialog dialog = answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Send this phone's values to the display?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        waitForStatus(display, "lscore", "4");
        waitForStatus(display, "rtime", "05:00");
        // Waits for the third /set request, then checks that the stub recorded an update time
        // above zero.
        waitForRequest(display, "/set", 3);
        assertTrue(display.status().getLong("lastUpdate") > 0);
    }

    @Test
    public void scoreButtonsSendTheirSideAndNeverGoBelowZero() throws Exception {
        open(intent("127.0.0.1"));
        // The label changes from 0 to 1 at once, before the request reaches the stub.
        rc.findViewById(R.id.lplusbutton).performClick();
        assertEquals("1", view(R.id.lscore).getText().toString());
        waitForStatus(display, "lscore", "1");
        rc.findViewById(R.id.rplusbutton).performClick();
        waitForStatus(display, "rscore", "1");
        // Child 0 of the rscore row is the right minus button.
        sibling(R.id.rscore, 0).performClick();
        waitForStatus(display, "rscore", "0");
        // At 0 a second minus leaves the score at 0 yet still sends: requests are lplus, rplus,
        // minus, minus, so the fourth /set must carry rscore 0.
        sibling(R.id.rscore, 0).performClick();
        assertEquals("0", view(R.id.rscore).getText().toString());
        assertTrue(waitForRequest(display, "/set", 4).contains("\"rscore\":\"0\""));
        // The right-side clicks must not touch the left score.
        assertEquals("1", display.status().getString("lscore"));
    }

    @Test
    public void inTheTiebreakPlusSendsTheFlagAndMinusLeavesTheScore() throws Exception {
        // setNr "T" marks the tiebreak; the left score starts at 2.
        displaySet("{\"setNr\": \"T\", \"lscore\": \"2\"}");
        open(intent("127.0.0.1"));
        // In the tiebreak plus keeps the score at 2 and sets the side's ltb flag to "T".
        rc.findViewById(R.id.lplusbutton).performClick();
        assertEquals("2", view(R.id.lscore).getText().toString());
        waitForStatus(display, "ltb", "T");
        rc.findViewById(R.id.lminusbutton).performClick();
        assertEquals("2", view(R.id.lscore).getText().toString());
        // Minus clears ltb to "" and still leaves lscore at 2, as the second /set shows.
        assertTrue(waitForRequest(display, "/set", 2).contains("\"lscore\":\"2\",\"ltb\":\"\""));
    }

    @Test
    public void setNumberStepsAndStopsAtOneAndT() throws Exception {
        open(intent("127.0.0.1"));
        // Child 2 of the setNr row is its plus button, taking the set from 1 to 2.
        sibling(R.id.setNr, 2).performClick();
        waitForStatus(display, "setNr", "2");
        rc.findViewById(R.id.setNrMinus).performClick();
        waitForRequest(display, "/set", 2);
        // Minus at set 1 keeps 1 but still sends, so the third /set carries setNr "1".
        rc.findViewById(R.id.setNrMinus).performClick();
        assertEquals("1", view(R.id.setNr).getText().toString());
        assertTrue(waitForRequest(display, "/set", 3).contains("\"setNr\":\"1\""));
        // Each press waits for its own request, 4 to 10, so clicks never run ahead of the stub;
        // seven presses from 1 must end at "T".
        for (int i = 0; i < 7; i++) {
            sibling(R.id.setNr, 2).performClick();
            waitForRequest(display, "/set", 4 + i);
        }
        assertEquals("T", view(R.id.setNr).getText().toString());
        assertEquals("T", display.status().getString("setNr"));
    }

    @Test
    public void nameDialogSuggestsPlayersFromTheFileAndSendsNameAndClub() throws Exception {
        // Starting the launcher copies players.json into the app's files, where the name dialog
        // reads its suggestions.
        Robolectric.buildActivity(MainActivity.class).setup();
        open(intent("127.0.0.1"));
        rc.findViewById(R.id.lname).performClick();
        AlertDialog dialog = (AlertDialog) waitForDialog(null);
        final AutoCompleteTextView input = find(dialog.getWindow().getDecorView(), AutoCompleteTextView.class, 0);
        // "PETR" must find Petr Svoboda, so name matching ignores case.
        input.setText("PETR");
        waitUntil("a suggestion by name", new Callable<Boolean>() {
            public Boolean call() {
                return input.getAdapter().getCount() == 1 && input.getAdapter().getItem(0).toString().equals("Petr Svoboda");
            }
        });
        // "101" must find Anna Novak through her player number.
        input.setText("101");
        waitUntil("a suggestion by number", new Callable<Boolean>() {
            public Boolean call() {
                return input.getAdapter().getCount() == 1 && input.getAdapter().getItem(0).toString().equals("Anna Novak");
            }
        });
        // The drop-down is shown and the looper idled so a row exists to pick.
        input.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        input.setListSelection(0);
        input.performCompletion();
        assertEquals("Anna Novak", input.getText().toString());
        // Picking the player fills the second field with country and team joined by a space: "CZE"
        // and "Praha" give "CZE Praha".
        assertEquals("CZE Praha", find(dialog.getWindow().getDecorView(), EditText.class, 1).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna Novak", view(R.id.lname).getText().toString());
        waitForStatus(display, "lname", "Anna Novak");
        assertEquals("CZE Praha", display.status().getString("lteam"));
        // Only the left side was edited, so the stub's right name stays empty.
        assertEquals("", display.status().getString("rname"));
    }

    @Test
    public void timeForBothBecomesTheDefaultThatANewSetOffersToReset() throws Exception {
        displaySet("{\"lballs\": \"2\"}");
        open(intent("127.0.0.1"));
        // With the dialog's checkbox left as it opens, 05:00 goes to both clocks.
        rc.findViewById(R.id.ltime).performClick();
        answer("05:00", DialogInterface.BUTTON_POSITIVE);
        waitForStatus(display, "ltime", "05:00");
        waitForStatus(display, "rtime", "05:00");

        rc.findViewById(R.id.rtime).performClick();
        AlertDialog dialog = (AlertDialog) waitForDialog(null);
        // Unchecked, only the right clock changes; the left stays 05:00 and the ball count is
        // untouched.
        find(dialog.getWindow().getDecorView(), CheckBox.class, 0).setChecked(false);
        find(dialog.getWindow().getDecorView(), EditText.class, 0).setText("03:00");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStatus(display, "rtime", "03:00");
        assertEquals("05:00", display.status().getString("ltime"));
        assertEquals("2", display.status().getString("lballs"));

        // The next set offers to reset to 05:00, the value set for both, not the later 03:00;
        // confirming resets the clocks and balls to 0.
        sibling(R.id.setNr, 2).performClick();
        dialog = answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Reset both clocks to 05:00?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        waitForStatus(display, "rtime", "05:00");
        waitForStatus(display, "lballs", "0");
    }

    @Test
    public void playedBallsAreSentForTheirSide() throws Exception {
        open(intent("127.0.0.1"));
        rc.findViewById(R.id.lballbutton).performClick();
        // Types 3 into the dialog's first field and confirms.
        answer("3", DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", view(R.id.lballbutton).getText().toString());
        waitForStatus(display, "lballs", "3");
        assertEquals("0", display.status().getString("rballs"));
    }

    @Test
    public void stopwatchButtonStartsAndStopsItsSideAndVibrates() throws Exception {
        open(intent("127.0.0.1"));
        rc.findViewById(R.id.rtimebutton).performClick();
        assertEquals("STOP", view(R.id.rtimebutton).getText().toString());
        // Robolectric's shadow reports whether the vibrator was started by the click.
        assertTrue(shadowOf((Vibrator) rc.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        waitForStatus(display, "rstopwatch", "running");
        assertEquals("stopped", display.status().getString("lstopwatch"));
        rc.findViewById(R.id.rtimebutton).performClick();
        assertEquals("START", view(R.id.rtimebutton).getText().toString());
        waitForStatus(display, "rstopwatch", "stopped");
    }

    @Test
    public void warmUpShowsThenStartsTheCountdownAndClosingItStopsIt() throws Exception {
        open(intent("127.0.0.1"));
        shadowOf(rc).clickMenuItem(R.id.action_warmup);
        // Warm-up first sends a stopped 02:00 countdown titled Warm-up.
        waitForStatus(display, "countdownTime", "02:00");
        assertEquals("Warm-up", display.status().getString("countdownTitle"));
        assertEquals("stopped", display.status().getString("countdown"));
        // After six seconds of looper time the countdown is expected to be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitForStatus(display, "countdown", "running");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Thirty seconds later the dialog shows 01:30, that is 02:00 minus 00:30.
        assertEquals("01:30", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the warm-up dialog must stop the countdown on the display.
        dialog.dismiss();
        waitForStatus(display, "countdown", "stopped");
    }

    @Test
    public void countdownTitleWithQuotesIsShownAndStarted() throws Exception {
        open(intent("127.0.0.1"));
        shadowOf(rc).clickMenuItem(R.id.action_stopky);
        AlertDialog dialog = (AlertDialog) waitForDialog(null);
        // The quotes must reach the stub unchanged, so the title has to be escaped in the request
        // body.
        find(dialog.getWindow().getDecorView(), EditText.class, 0).setText("Match \"A\"");
        find(dialog.getWindow().getDecorView(), EditText.class, 1).setText("01:00");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStatus(display, "countdownTitle", "Match \"A\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitForStatus(display, "countdown", "running");
    }

    @Test
    public void newMatchClearsTheDisplayAndResetsBothClocks() throws Exception {
        // State that a new match must clear.
        displaySet("{\"lname\": \"Anna Novak\", \"lscore\": \"5\", \"setNr\": \"3\", \"rballs\": \"4\"}");
        open(intent("127.0.0.1"));
        shadowOf(rc).clickMenuItem(R.id.action_clear_display);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", view(R.id.lscore).getText().toString());
        // The left name label returns to "Name" while the stub's name becomes empty.
        assertEquals("Name", view(R.id.lname).getText().toString());
        waitForStatus(display, "lscore", "0");
        waitForStatus(display, "rballs", "0");
        assertEquals("", display.status().getString("lname"));
        assertEquals("1", display.status().getString("setNr"));
        // Both clocks go back to 06:00, the time shown by the first poll.
        assertEquals("06:00", display.status().getString("rtime"));
    }

    @Test
    public void followsTheDisplayToItsNewAddress() throws Exception {
        controller = Robolectric.buildActivity(RemoteControl.class, intent("127.0.0.2")).setup();
        rc = controller.get();
        StartApp.announce("Court 1", "127.0.0.1", display.getPort());
        assertEquals("The display's address has changed; connection updated", ShadowToast.getTextOfLatestToast());
        waitForText(R.id.ltime, "06:00");
        // A click now reaches the stub at the new address.
        rc.findViewById(R.id.lplusbutton).performClick();
        waitForStatus(display, "lscore", "1");
    }

    @Test
    public void discoveryThatFailsToStartIsStartedAgainOnResume() throws Exception {
        // The launcher runs too, so both activities have a discovery listener to lose.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        open(intent("127.0.0.1"));
        NsdManager nsd = (NsdManager) rc.getSystemService(Context.NSD_SERVICE);
        // As the platform does when discovery can't start: the listener is dropped, then told.
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(StartApp.TYPE)) {
            nsd.stopServiceDiscovery(listener);
            listener.onStartDiscoveryFailed(StartApp.TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        }
        // Each activity must start discovery again on resume even though its listener already
        // failed.
        launcher.pause().resume();
        controller.pause().resume();
        // One new listener per activity shows both restarted.
        assertEquals(2, shadowOf(nsd).getDiscoveryListeners(StartApp.TYPE).size());
    }
}
