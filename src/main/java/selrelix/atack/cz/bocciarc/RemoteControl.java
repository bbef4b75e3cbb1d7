/*
 * Drives a remote scoreboard for a two-sided match (scores, set number, names and teams, per-side
 * stopwatches, played-ball counts and countdowns) by posting JSON commands to the `/set` HTTP
 * endpoint of a display whose address, port and service name arrive in the launching intent. Each
 * edit updates the local views, sets `allowPeriodicUpdates` to false and sends a command; when any
 * `/set` call answers or fails, the flag is turned back on. While the flag is on, a
 * `java.util.Timer` polls `/status` every `syncFreq` ms and copies the returned fields back into
 * the views. While resumed, DNS-SD discovery watches for the named service and switches `address`
 * and `port` if it resolves to a new host. Polling and discovery are started in `onResume` and
 * stopped in `onPause` and `onDestroy`.
 */
package selrelix.atack.cz.bocciarc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;

import selrelix.atack.cz.bocciarc.data.Player;
import selrelix.atack.cz.bocciarc.data.PlayerAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's layout wires its buttons and labels to the public `View` handlers. Everything
 * talks to one display, reached through the current values of `address` and `port`.
 */
public class RemoteControl extends AppCompatActivity {
    /**
     * Polling period in milliseconds, read from the `sync_frequency` preference.
     */
    private long syncFreq;
    private static final String TAG = "selrelix-rc";
    /**
     * `defaultStopwatchTime` stays null until the user sets a time for both sides or clears the
     * display. Once set, `changeSetNr` offers to reset both clocks to it.
     */
    private String address, name, defaultStopwatchTime;
    private int port;
    /**
     * The current polling timer, or null while polling is stopped. It is replaced as a whole
     * because a cancelled `Timer` cannot schedule again.
     */
    private Timer refreshTimer;
    /**
     * `allowPeriodicUpdates` gates the timer's `/status` polls so a pending local edit is not
     * overwritten; only a `/set` reply turns it back on. `firstUpdateDone` marks that one status
     * reply has already been applied.
     */
    private boolean allowPeriodicUpdates = true, firstUpdateDone;
    /**
     * Local view of each stopwatch, where index 0 is left and 1 is right, matching `clockName`. It
     * decides whether `switchStopWatch` sends `stopClock` or `startClock`.
     */
    private boolean[] clockRunning = new boolean[2];
    /**
     * `setNames` gives the order that `changeSetNr` steps through: six numbered sets and then
     * `"T"`, which `changeScore` treats as the tiebreak.
     */
    private String[] clockName = new String[]{"left", "right"}, setNames = new String[]{"1", "2", "3", "4", "5", "6", "T"};
    /**
     * Filled in the background by `updatePlayers`, and read by the autocomplete adapter in
     * `changeName`.
     */
    private final List<Player> players = new ArrayList<>();
    /**
     * A fresh listener is built on every resume. It is nulled once discovery is stopped or fails
     * to start, so `onPause` and `onDestroy` only stop a registered listener.
     */
    NsdManager.DiscoveryListener mDiscoveryListener;
    NsdManager mNsdManager;

    /**
     * Reads the connection data from the intent; a missing port becomes 0. It then resets the
     * clock state and loads the settings and the player list. Discovery itself waits for
     * `onResume`.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_controll);
        Intent intent = getIntent();
        address = intent.getStringExtra("address");
        port = intent.getIntExtra("port", 0);
        name = intent.getStringExtra("name");
        setTitle(getResources().getString(R.string.rc_window_title, intent.getStringExtra("name")));

        clockRunning[0] = false;
        clockRunning[1] = false;
        defaultStopwatchTime = null;
        firstUpdateDone = false;

        // Must run before `onResume` calls `startUpdate`, which uses `syncFreq` as the polling
        // period.
        updateSettings();

        updatePlayers();

        // Only the manager is fetched here. The listener is created and registered in `onResume`.
        mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Builds the callbacks for one discovery session. Every found service is resolved, and only a
     * service whose name matches `name` can change the connection.
     */
    private void initListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            // Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // A service was found, resolve it to check for a changed address.
                Log.d(TAG, "Service discovery success: " + service+", serviceName:"+service.getServiceName()+", type:"+service.getServiceType());
                // Starts the retry counter at 0; see `resolveService` for the cap.
                resolveService(service, 0);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Discovery stopped");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // The failed listener is no longer registered, so onPause must not stop it.
                mDiscoveryListener = null;
            }

            // Retries the stop with this same listener when the platform reports that stopping
            // failed.
            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                mNsdManager.stopServiceDiscovery(this);
            }
        };
    }

    /**
     * Resolves a found service and, if it is the display named in the intent at a new host,
     * redirects all later requests there. On `FAILURE_ALREADY_ACTIVE` it retries at once with
     * `attempt` plus one. Other errors end the chain.
     */
    private void resolveService(NsdServiceInfo service, final int attempt) {
        // Caps the chain at 31 resolve calls (attempts 0 to 30), so a busy resolver cannot cause
        // endless retries.
        if (attempt > 30) return;
        mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {

                Log.e(TAG, "Resolve failed " + errorCode);
                Log.e(TAG, "service = " + serviceInfo);
                // retry while another resolve is still in progress
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    resolveService(serviceInfo, attempt + 1);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // Other services of the same type on the network are ignored; only the service
                // name from the intent counts.
                if ((name.equals(serviceInfo.getServiceName()))) {
                    // The port is taken only together with a changed host address. A port change
                    // on an unchanged address is not applied.
                    if (serviceInfo.getHost().getHostAddress() != null && !serviceInfo.getHost().getHostAddress().equals(address)) {
                        Log.d(TAG, "Service update found: ip=" + serviceInfo.getHost().getHostAddress() + ", port=" + serviceInfo.getPort());
                        address = serviceInfo.getHost().getHostAddress();
                        // Later calls to `syncUi` and `sendJsonSetRequest` build their URLs from
                        // these fields, so the switch takes effect on the next request.
                        port = serviceInfo.getPort();
                        Toast.makeText(RemoteControl.this, getResources().getString(R.string.display_connection_updat), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Reloads `players` from the app-private file `players.json` on a background thread. The file
     * holds a JSON array, and each element becomes one `Player`.
     */
    private void updatePlayers() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                FileInputStream in = null;
                try {
                    // Empties the list first, so a reload never duplicates entries. If the file is
                    // missing or malformed, the list keeps only the entries added before the
                    // failure.
                    players.removeAll(players);
                    in = openFileInput("players.json");
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    // Reads the whole file into memory in 1 KB chunks until `read` returns end of
                    // stream, so the JSON is parsed only when complete.
                    while ((size = in.read(buffer)) > 0) {
                        byteOut.write(buffer, 0, size);
                    }

                    // The bytes are decoded with the platform default charset.
                    final JSONArray data = new JSONArray(new String(byteOut.toByteArray()));
                    for (int i = 0; i < data.length(); i++) {
                        players.add(new Player(data.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    // Any failure, whether the file is absent, an I/O error or bad JSON, is only
                    // logged. Name autocomplete then has fewer or no suggestions.
                    Log.e("bv", "Players not loaded: " + e.getMessage());
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * The preference is stored as a string and must hold a decimal number of milliseconds. With
     * nothing stored, polling runs every 5000 ms.
     */
    private final void updateSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        syncFreq = Long.parseLong(sharedPref.getString("sync_frequency", "5000"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        return true;
    }

    /**
     * Maps menu items to actions. Warm-up is a fixed 2:00 countdown titled `"Warm-up"`, and the
     * one-minute item is a 1:00 countdown with an empty title. The stopwatch item asks for both
     * the title and the time.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_stopky) {
            countdownDialog();
            return true;
        } else if (id == R.id.action_warmup) {
            try {
                startCountdown("Warm-up","02:00");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else if (id == R.id.action_1min) {
            try {
                startCountdown("","01:00");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else if (id == R.id.action_clear_display) {
            clearDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a countdown title, prefilled with the warm-up text, and a duration. The duration is
     * expected as `mm:ss`, the form that `getSecondsCount` parses. OK hands both values to
     * `startCountdown` as typed.
     */
    private void countdownDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.countdown_title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText inputTitle = new EditText(this);
        inputTitle.setHint(R.string.countdown_description);
        inputTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputTitle.setText(R.string.countdown_warmup);
        layout.addView(inputTitle);

        final EditText input = new EditText(this);
        input.setHint(R.string.time_label);
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        layout.addView(input);

        builder.setView(layout);

        // The title and time are read when OK is pressed, so any edits made up to that moment are
        // sent.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startCountdown(inputTitle.getText().toString(), input.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * After confirmation, resets the local views and the display to a new-match state. This means
     * zero scores, the first set, placeholder names, empty teams, both clocks at the default time,
     * and ball cycle counts of 0.
     */
    private void clearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_match_dialog_title);
        builder.setMessage(R.string.new_match_dialog_message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Pauses polling so a `/status` reply that arrives before the resets is not
                    // copied over the cleared views. The first `/set` reply turns polling back on.
                    allowPeriodicUpdates = false;

                    // With no time chosen yet, both clocks fall back to 06:00. That value then
                    // also becomes the default that `changeSetNr` offers for later sets.
                    if (defaultStopwatchTime == null) {
                        defaultStopwatchTime = "06:00";
                    }
                    ((TextView) findViewById(R.id.rscore)).setText("0");
                    ((TextView) findViewById(R.id.lscore)).setText("0");
                    ((TextView) findViewById(R.id.setNr)).setText(setNames[0]);
                    ((TextView) findViewById(R.id.lname)).setText(getResources().getString(R.string.name_label));
                    ((TextView) findViewById(R.id.rname)).setText(getResources().getString(R.string.name_label));
                    ((TextView) findViewById(R.id.lteam)).setText("");
                    ((TextView) findViewById(R.id.rteam)).setText("");
                    ((TextView) findViewById(R.id.ltime)).setText(defaultStopwatchTime);
                    ((TextView) findViewById(R.id.rtime)).setText(defaultStopwatchTime);

                    // Sent with empty names and teams, while the local labels show the placeholder
                    // name text instead.
                    sendJsonSetRequest(new JSONObject("{\"actionName\": \"display\", \"params\" : {\"rscore\": \"0\", \"lscore\":\"0\", \"setNr\":\"" + setNames[0] + "\", \"lname\":\"\", \"rname\":\"\", \"lteam\":\"\", \"rteam\":\"\", \"ltime\":\"" + defaultStopwatchTime + "\", \"rtime\":\"" + defaultStopwatchTime + "\"}}\n"));
                    // One `resetClock` per side, each also zeroing that side's `cycleCount`.
                    sendJsonSetRequest(new JSONObject("{\"actionName\": \"resetClock\", \"params\" : {\"side\": \"left\", \"time\": \"" + defaultStopwatchTime + "\", \"cycleCount\"=\"0\" }}\n"));
                    sendJsonSetRequest(new JSONObject("{\"actionName\": \"resetClock\", \"params\" : {\"side\": \"right\", \"time\": \"" + defaultStopwatchTime + "\", \"cycleCount\"=\"0\" }}\n"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Runs a countdown in two stages. First it asks the display to show the countdown and blocks
     * the phone with a progress dialog for 6 seconds. Then `startRemoteCountdown` starts it.
     * `JSONObject.quote` escapes the label and duration, so quotes in a title still produce valid
     * JSON.
     */
    private void startCountdown(final String label, final String duration) throws JSONException {
        final ProgressDialog progressDialog = ProgressDialog.show(this, getResources().getString(R.string.countdown_prepare_title), getResources().getString(R.string.countdown_prepare_message));
        sendJsonSetRequest(new JSONObject("{\"actionName\": \"showCountdown\", \"params\" : {\"countdownTitle\": " + JSONObject.quote(label) + ", \"time\": " + JSONObject.quote(duration) + " }}\n"));

        // Fixed 6000 ms pause before the start command, giving the display time to show the
        // countdown screen. The one-second ticks do nothing.
        new CountDownTimer(6000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // Runs on the main thread when the pause ends, so the follow-up dialog can be shown
            // from here.
            public void onFinish() {
                progressDialog.dismiss();
                try {
                    startRemoteCountdown(label, duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Starts the countdown on the display and mirrors it in a local dialog. Closing that dialog in
     * any way sends `stopCountdown` through the dismiss listener: by the cancel button, by back,
     * or when the local timer ends.
     */
    private void startRemoteCountdown(final String label, final String duration) throws JSONException {
        sendJsonSetRequest(new JSONObject("{\"actionName\": \"startCountdown\", \"params\" : {\"countdownTitle\": " + JSONObject.quote(label) + ", \"time\": " + JSONObject.quote(duration) + " }}\n"));

        // The cancel button needs no action of its own, because the dismiss listener below sends
        // the stop command.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(label)
                .setMessage(duration)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        try {
                            sendJsonSetRequest(new JSONObject("{\"actionName\": \"stopCountdown\"}\n"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();

        // The local timer starts only when the dialog is shown, so its ticks always have a dialog
        // to update.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // The length is derived from the duration text: `"02:00"` gives 120 s, so 120000
                // ms. Text that `getSecondsCount` cannot parse gives 0, which ends the countdown
                // at once and sends `stopCountdown`.
                new CountDownTimer(getSecondsCount(duration) * 1000, 100) {
                    // Ticks every 100 ms and shows `mm:ss` from whole seconds left. For example,
                    // 95400 ms leaves 95 s, which is 1 minute and 95 − 60 = 35 seconds, shown as
                    // `"01:35"`.
                    public void onTick(long millisUntilFinished) {
                        ((AlertDialog) dialog).setMessage(String.format("%02d:%02d", millisUntilFinished / 1000 / 60, (millisUntilFinished / 1000) - (millisUntilFinished / 1000 / 60 * 60)));
                    }

                    // Dismisses only if the dialog is still open, so a dialog the user already
                    // closed is not dismissed a second time.
                    public void onFinish() {
                        if (((AlertDialog) dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }.start();
            }
        });

        // The message view exists only after `show()` has built the dialog's content, so it is
        // looked up and restyled afterwards.
        dialog.show();
        final TextView textView = dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(28);
    }

    /**
     * Polls the display by POSTing an empty body to `/status`. The reply is applied on the main
     * thread: each known key is written to its view, and unknown keys are skipped. It is called
     * from the timer thread, and the request goes through the shared `NetworkManager` queue.
     */
    private synchronized void syncUi() {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, "http://" + address + ":" + port + "/status", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // After the first applied reply, a `lastUpdate` of 0 means
                                        // the display holds no timestamped state. Instead of
                                        // copying its values, the user is asked whether to push
                                        // the phone's state to it. A missing `lastUpdate` throws,
                                        // which is swallowed, and the reply is applied normally.
                                        if (firstUpdateDone && response.getLong("lastUpdate") == 0) {
                                            Log.d("bc", "data neobsahuji ts, ignoruji nastaveni");
                                            askForceSync();
                                            return;
                                        }
                                    } catch (Exception e) {
                                    }
                                    // The first reply is always applied even without a timestamp,
                                    // so the views start from the display's state.
                                    firstUpdateDone = true;
                                    Iterator<String> keys = response.keys();
                                    while (keys.hasNext()) {
                                        final String key = keys.next();
                                        TextView textView = null;
                                        Button button = null;
                                        // Each matched key sets either a `Button` or a `TextView`.
                                        // Only `textView` is filled by the shared `setText` below.
                                        // Ball counts and stopwatch states are handled inside
                                        // their own cases.
                                        switch (key) {
                                            case "rballs":
                                                button = findViewById(R.id.rballbutton);
                                                try {
                                                    button.setText(response.getString(key));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "lballs":
                                                button = findViewById(R.id.lballbutton);
                                                try {
                                                    button.setText(response.getString(key));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "rname":
                                                try {
                                                    // Names and teams are copied only when non-blank, so
                                                    // an empty value from the display leaves the local
                                                    // label unchanged.
                                                    if (response.getString(key) != null && !response.getString(key).trim().equals(""))
                                                        textView = findViewById(R.id.rname);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "lname":
                                                try {
                                                    if (response.getString(key) != null && !response.getString(key).trim().equals(""))
                                                        textView = findViewById(R.id.lname);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "rscore":
                                                textView = findViewById(R.id.rscore);
                                                break;
                                            case "lscore":
                                                textView = findViewById(R.id.lscore);
                                                break;
                                            case "setNr":
                                                textView = findViewById(R.id.setNr);
                                                break;
                                            case "rteam":

                                                try {
                                                    if (response.getString(key) != null && !response.getString(key).trim().equals(""))
                                                        textView = findViewById(R.id.rteam);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "lteam":
                                                try {
                                                    if (response.getString(key) != null && !response.getString(key).trim().equals(""))
                                                        textView = findViewById(R.id.lteam);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case "ltime":
                                                textView = findViewById(R.id.ltime);
                                                break;
                                            case "rtime":
                                                textView = findViewById(R.id.rtime);
                                                break;
                                            // A stopwatch value equal to `"running"` marks that
                                            // clock as running; any other value marks it stopped.
                                            case "rstopwatch":
                                            case "lstopwatch":
                                                try {
                                                    setClockRunning(key, response.getString(key));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                        }
                                        // A null `textView` covers skipped keys, blank names or
                                        // teams, and keys already handled above.
                                        if (textView != null)
                                            try {
                                                textView.setText(response.getString(key));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e("selrelix", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("selrelix", error.toString());
                    }
                }
                );
        // Access the RequestQueue through your singleton class.
        NetworkManager.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Toggles one stopwatch based on the local `clockRunning` state. It sends `stopClock` or
     * `startClock` for the side whose button was pressed; any view other than the left button
     * counts as the right side.
     */
    public void switchStopWatch(View view) {
        int clockId = view.getId() == R.id.ltimebutton ? 0 : 1;
        try {
            sendJsonSetRequest(new JSONObject("{\"actionName\": \"" + (clockRunning[clockId] ? "stopClock" : "startClock") + "\", \"params\" : {\"side\": \"" + clockName[clockId] + "\"}}\n"));
            // Flips the local state right away, without waiting for the display's reply, so the
            // button label and vibration respond immediately.
            setClockRunning(clockId, !clockRunning[clockId]);
            // Polls soon to confirm the new state from the display. With `syncFreq` at 5000, the
            // first poll comes after 1000 ms and then every 5000 ms.
            restartUpdate(syncFreq / 5, syncFreq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a status key and value into a clock index and state. `"lstopwatch"` gives 0 and any
     * other key gives 1; only `"running"` counts as running.
     */
    private void setClockRunning(String key, String state) {
        setClockRunning(("lstopwatch".equals(key)) ? 0 : 1, "running".equals(state));
    }

    /**
     * Stores the state and relabels the side's button as STOP while running or START while
     * stopped. It vibrates for 300 ms only when the label actually changes, so repeated polls with
     * the same state stay silent.
     */
    private void setClockRunning(int id, boolean running) {
        clockRunning[id] = running;
        Button b = (id == 0) ? findViewById(R.id.ltimebutton) : findViewById(R.id.rtimebutton);
        if (!b.getText().equals((running) ? "STOP" : "START"))
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
        b.setText((running) ? "STOP" : "START");
    }

    /**
     * Asks for a new stopwatch time. The tapped time label decides the side: the right label gives
     * `"right"` and any other gives `"left"`. The checkbox, ticked by default, applies the time to
     * both sides.
     */
    public void setTime(View view) {
        final TextView timeLabel = (TextView) view;
        final String destId = (view.getId() == R.id.rtime) ? "right" : "left";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.time_label);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        layout.addView(input);

        final CheckBox chkbox = new CheckBox(this);
        chkbox.setText(R.string.same_time_for_both);
        // Starts ticked so that, by default, the entered time becomes the shared default for later
        // set changes.
        chkbox.setChecked(true);
        layout.addView(chkbox);

        builder.setView(layout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newTime = input.getText().toString();
                timeLabel.setText(newTime);

                try {
                    // Both sides reset without touching `cycleCount`, and the value is remembered
                    // as `defaultStopwatchTime`. With the box unticked, only the tapped side is
                    // reset and the default stays as it was.
                    if (chkbox.isChecked()) {
                        sendResetStopwatchTime(newTime, false);
                        defaultStopwatchTime = newTime;
                    } else {
                        // Only the tapped label shows the new time at once. The other side's label
                        // changes only through a later `/status` poll.
                        JSONObject req = new JSONObject("{\"actionName\": \"resetClock\", \"params\" : {\"side\": \"" + destId + "\", \"time\": \"" + newTime + "\" }}\n");
                        sendJsonSetRequest(req);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Sends one `resetClock` command per side, left then right, with the same time. When
     * `resetCycleCount` is true, each command also sets `cycleCount` to 0, as `changeSetNr` does
     * at the start of a new set.
     */
    private void sendResetStopwatchTime(String newTime, boolean resetCycleCount) throws JSONException {
        String[] sides = new String[]{"left", "right"};
        for (String side : sides) {
            JSONObject req = resetCycleCount ?
                    new JSONObject("{\"actionName\": \"resetClock\", \"params\" : {\"side\": \"" + side + "\", \"time\": \"" + newTime + "\", \"cycleCount\"=\"0\" }}\n") :
                    new JSONObject("{\"actionName\": \"resetClock\", \"params\" : {\"side\": \"" + side + "\", \"time\": \"" + newTime + "\" }}\n");
            sendJsonSetRequest(req);
        }
    }

    /**
     * Edits one side's player name and team in a single dialog. The tapped name label picks the
     * side: the left label gives prefix `"l"` and any other gives `"r"`. OK sends the fields
     * `<prefix>name` and `<prefix>team`, as in `"lname"` and `"lteam"`.
     */
    public void changeName(View view) {
        final TextView nameLabel = (TextView) view;
        final TextView klubLabel = (view.getId() == R.id.lname) ? findViewById(R.id.lteam) : findViewById(R.id.rteam);
        final String destIdPrefix = (view.getId() == R.id.lname) ? "l" : "r";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.name_and_club_title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Backs the name autocomplete with the shared `players` list loaded by `updatePlayers`.
        final PlayerAdapter adapter = new PlayerAdapter(this, android.R.layout.simple_dropdown_item_1line, players);

        final EditText inputKlub = new EditText(this);

        final AutoCompleteTextView input = new AutoCompleteTextView(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        input.setHint(R.string.name_of_player);
        input.setAdapter(adapter);

        // Choosing a suggested player fills the team field with the player's country and team
        // joined by a space.
        input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Player player = adapter.getItem(position);
                inputKlub.setText(player.getCountry() + " " + player.getTeam());
            }
        });

        // The placeholder name text is not copied into the input, so the field starts empty for an
        // unnamed side.
        if (!getResources().getString(R.string.name_label).equals(nameLabel.getText()))
            input.setText(nameLabel.getText());
        inputKlub.setText(klubLabel.getText());
        layout.addView(input);

        inputKlub.setInputType(InputType.TYPE_CLASS_TEXT);
        inputKlub.setHint(R.string.name_of_club);
        layout.addView(inputKlub);
        builder.setView(layout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = input.getText().toString();
                nameLabel.setText(newName);
                klubLabel.setText(inputKlub.getText().toString());
                try {
                    // The values are passed through `JSONObject.quote`, so names or teams with
                    // quotes or backslashes still form a valid request.
                    JSONObject req = new JSONObject("{\"actionName\": \"display\", \"params\" : {\"" + destIdPrefix + "name\": " + JSONObject.quote(newName) + ", \"" + destIdPrefix + "team\": " + JSONObject.quote(inputKlub.getText().toString()) + " }}\n");
                    sendJsonSetRequest(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Sets the played-ball count for one side. The right ball button maps to `"right"` and any
     * other view to `"left"`. The typed number is sent as `cycleCount` in a `resetBalls` command
     * and shown on the button; an empty input sends an empty string.
     */
    public void changePlayedCount(View view) {
        final Button buttonToUpdate;
        final String destId;
        if (view.getId() == R.id.rballbutton) {
            buttonToUpdate = findViewById(R.id.rballbutton);
            destId = "right";
        } else {
            buttonToUpdate = findViewById(R.id.lballbutton);
            destId = "left";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.set_played_balls_title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(input);
        builder.setView(layout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newVal = input.getText().toString();
                buttonToUpdate.setText(newVal);

                try {
                    JSONObject req = new JSONObject("{\"actionName\": \"resetBalls\", \"params\" : {\"side\": \"" + destId + "\", \"cycleCount\": \"" + newVal + "\" }}\n");
                    sendJsonSetRequest(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Changes one side's score in response to its plus or minus button. In a normal set, plus adds
     * 1 and minus subtracts 1, never going below 0. In the `"T"` set the score is left unchanged,
     * and plus sends the tiebreak flag `"T"` while minus clears it.
     */
    public void changeScore(View view) {

        // Pauses polling until the `/set` reply, so a poll cannot restore the old score in
        // between.
        allowPeriodicUpdates = false;
        final TextView scoreLabel;
        final TextView setNrLabel = findViewById(R.id.setNr);
        final String destId;
        if (view.getId() == R.id.lminusbutton || view.getId() == R.id.lplusbutton) {
            scoreLabel = findViewById(R.id.lscore);
            destId = "l";
        } else {
            scoreLabel = findViewById(R.id.rscore);
            destId = "r";
        }
        // The score label must hold an integer here. This holds because it is only ever set from
        // numbers or from `/status` values.
        int currentScore = Integer.parseInt(scoreLabel.getText().toString());
        int newScoreVal = currentScore;
        boolean tiebreak = false;
        // Example: plus on a left score of 3 in set `"2"` gives 4. In set `"T"` it keeps 3 and
        // sends `"ltb": "T"`.
        if (view.getId() == R.id.lplusbutton || view.getId() == R.id.rplusbutton) {
            if ("T".equals(setNrLabel.getText())) {
                tiebreak = true;
            } else {
                newScoreVal = ++currentScore;
            }
        } else {
            // Minus on a score of 0 gives −1, which the clamp below shows and sends as 0.
            newScoreVal = ("T".equals(setNrLabel.getText())) ? currentScore : --currentScore;
        }
        scoreLabel.setText("" + ((newScoreVal >= 0) ? newScoreVal : 0));
        try {
            // The tiebreak field is always sent, so any minus, or plus outside set `"T"`, clears a
            // previously sent `"T"` flag.
            JSONObject req = new JSONObject("{\"actionName\": \"display\", \"params\" : {\"" + destId + "score\": \"" + ((newScoreVal >= 0) ? newScoreVal : 0) + "\",\"" + destId + "tb\":\"" + ((tiebreak) ? "T" : "") + "\"}}\n");
            sendJsonSetRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps the set number through `setNames` and sends it to the display. If a default stopwatch
     * time exists, it first offers to reset both clocks and ball cycle counts to that time.
     */
    public void changeSetNr(View view) {
        allowPeriodicUpdates = false;
        // The confirmation dialog does not block: the set number below changes right away,
        // whatever the user answers.
        if (defaultStopwatchTime != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.time_reset_title);
            builder.setMessage(getResources().getString(R.string.time_reset_message, defaultStopwatchTime));

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        sendResetStopwatchTime(defaultStopwatchTime, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
        // Finds the current label's index. An empty label stays at index 0, shown as `"1"`. A
        // label not found in `setNames` leaves the index at 7, and the clamp below turns that into
        // 6, shown as `"T"`.
        final TextView setLabel = findViewById(R.id.setNr);
        int i = 0;
        if (setLabel.getText() != null && !setLabel.getText().equals("")) {
            for (; i < setNames.length; i++) {
                if (setLabel.getText().equals(setNames[i])) {
                    break;
                }
            }
            // Clamped to the range 0 to 6. Minus from `"1"` stays at `"1"`, plus from `"T"` stays
            // at `"T"`, and plus from `"3"` (index 2) gives `"4"`.
            i = (view.getId() == R.id.setNrMinus) ? Math.max(i - 1, 0) : Math.min(setNames.length - 1, i + 1);
        }
        setLabel.setText(setNames[i]);
        try {
            JSONObject req = new JSONObject("{\"actionName\": \"display\", \"params\" : {\"setNr\": \"" + setNames[i] + "\"}}\n");
            sendJsonSetRequest(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one command object to `/set` on the current display address through the shared request
     * queue. Each request is queued on its own, with no ordering enforced here between several
     * sends.
     */
    private void sendJsonSetRequest(JSONObject req) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, "http://" + address + ":" + port + "/set", req, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any reply or error re-enables polling. This is the only place where the
                        // pause set by an edit ends.
                        allowPeriodicUpdates = true;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("selrelix", error.toString());
                        allowPeriodicUpdates = true;
                    }
                });
        NetworkManager.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Pushes the phone's current state to the display after it reports no timestamp. This covers
     * scores, set, names, teams and clock times, with each clock's ball count sent as its
     * `cycleCount`. Polling stays paused until one of these sends gets a reply.
     */
    private void askForceSync() {
        allowPeriodicUpdates = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.set_values_title);
        builder.setMessage(R.string.set_values_message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    StringBuilder req = new StringBuilder();
                    req.append("\"rscore\": \"" + ((TextView) findViewById(R.id.rscore)).getText().toString() + "\"");
                    req.append(", \"lscore\": \"" + ((TextView) findViewById(R.id.lscore)).getText().toString() + "\"");
                    req.append(", \"setNr\": \"" + ((TextView) findViewById(R.id.setNr)).getText().toString() + "\"");
                    // Names are skipped while they still show the placeholder text, and teams
                    // while they are empty, so the display does not receive label text as data.
                    TextView view = findViewById(R.id.lname);
                    if (!view.getText().toString().equals(getResources().getString(R.string.name_label)))
                        req.append(", \"lname\": " + JSONObject.quote(view.getText().toString()));
                    view = findViewById(R.id.rname);
                    if (!view.getText().toString().equals(getResources().getString(R.string.name_label)))
                        req.append(", \"rname\": " + JSONObject.quote(view.getText().toString()));
                    view = findViewById(R.id.lteam);
                    if (view.getText() != null && !view.getText().toString().equals(""))
                        req.append(", \"lteam\": " + JSONObject.quote(view.getText().toString()));
                    view = findViewById(R.id.rteam);
                    if (view.getText() != null && !view.getText().toString().equals(""))
                        req.append(", \"rteam\": " + JSONObject.quote(view.getText().toString()));
                    view = findViewById(R.id.ltime);
                    req.append(", \"ltime\": \"" + view.getText().toString() + "\"");
                    // Each side's clock is reset to its shown time, carrying the ball count from
                    // that side's button as `cycleCount`.
                    JSONObject req2 = new JSONObject("{\"actionName\": \"resetClock\", \"params\" : {\"side\": \"left\", \"time\": \"" + view.getText().toString() + "\", \"cycleCount\"=\"" + ((Button) findViewById(R.id.lballbutton)).getText() + "\" }}\n");
                    view = findViewById(R.id.rtime);
                    JSONObject req3 = new JSONObject("{\"actionName\": \"resetClock\", \"params\" : {\"side\": \"right\", \"time\": \"" + view.getText().toString() + "\", \"cycleCount\"=\"" + ((Button) findViewById(R.id.rballbutton)).getText() + "\" }}\n");
                    req.append(", \"rtime\": \"" + view.getText().toString() + "\"");

                    // The collected fields become the parameters of a single `display` command,
                    // sent before the two clock resets.
                    JSONObject req1 = new JSONObject("{\"actionName\": \"display\", \"params\" : {" + req.toString() + "}}\n");

                    sendJsonSetRequest(req1);
                    sendJsonSetRequest(req2);
                    sendJsonSetRequest(req3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Polls the display on each timer run, but only while no local edit is waiting for its `/set`
     * reply.
     */
    TimerTask timedUpdater = new TimerTask() {
        @Override
        public void run() {
            if (allowPeriodicUpdates) syncUi();
        }
    };

    /**
     * Cancels any running timer and schedules a fresh `TimerTask` on a new `Timer`. The new task
     * is needed because `java.util.Timer` refuses a task that was already scheduled or cancelled.
     * `scheduleAtFixedRate` keeps the period measured from the planned start times.
     */
    private synchronized void restartUpdate(long msFirstDelay, long msDelay) {
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = null;
        timedUpdater = new TimerTask() {
            @Override
            public void run() {
                if (allowPeriodicUpdates) syncUi();
            }
        };
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(timedUpdater, msFirstDelay, msDelay);
    }

    /**
     * Starts polling at once, then every `syncFreq` ms.
     */
    private synchronized void startUpdate() {
        restartUpdate(0, syncFreq);
    }

    /**
     * Cancels both the timer and its task. The nulls make repeated stops harmless and let
     * `restartUpdate` build new ones.
     */
    private synchronized void stopUpdate() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (timedUpdater != null) {
            timedUpdater.cancel();
            timedUpdater = null;
        }
    }

    /**
     * Stops polling and discovery while the activity is not in front, so no requests or address
     * changes happen in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopUpdate();
        if (mNsdManager != null && mDiscoveryListener != null) {
            Log.d(TAG, "unregister4 listener");
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            mDiscoveryListener = null;
        }
        super.onPause();
    }

    /**
     * Repeats the cleanup from `onPause` for the case where it did not run or has not yet stopped
     * everything.
     */
    @Override
    protected void onDestroy() {
        stopUpdate();
        if (mNsdManager != null && mDiscoveryListener != null) {
            Log.d(TAG, "unregister3 listener");
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            mDiscoveryListener = null;
        }
        super.onDestroy();
    }

    /**
     * Builds a new discovery listener and starts DNS-SD discovery for the display's service type,
     * then restarts polling. Every resume therefore pairs with the stops in `onPause`.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mNsdManager != null) {
            initListener();
            mNsdManager.discoverServices("_selrelix._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
        startUpdate();
    }

    /**
     * Parses `m:ss`-style text of one or two digits on each side into seconds: `"02:00"` gives 120
     * and `"1:5"` gives 65. Anything else gives 0, such as `"120"`, an empty string or
     * `"1:30:00"`.
     */
    private static long getSecondsCount(String duration) {
        Matcher m = Pattern.compile("([0-9]{1,2}):([0-9]{1,2})").matcher(duration);
        // `matches` requires the whole string to fit the pattern, so surrounding spaces also give
        // 0.
        if (m.matches()) {
            return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
        } else {
            return 0;
        }
    }
}
