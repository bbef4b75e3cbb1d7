/*
 * Finds display services of type "_selrelix._tcp." over DNS-SD, resolves each one to a host and
 * port, and lists their service names. The row list and `displays` are kept in step. Discovery
 * runs between onResume and onPause: onResume builds a fresh listener and starts discovery, and
 * onPause stops it and drops the listener. Resolved services come back off the UI thread and are
 * posted to it, where the adapter and `displays` change together. Tapping a row offers the actions
 * of R.array.display_actions: item 0 opens RemoteControl, item 2 runs a version check through
 * UpgradeManager, and any other item opens RemoteDisplaySettings, each with the resolved address,
 * port and name.
 */
package selrelix.atack.cz.bocciarc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the displays found on the network by their service name and opens the chosen one.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "selrelix-main";
    /**
     * Entry i is the service whose name is adapter row i; the click listener indexes it by the
     * clicked row, so both lists must grow and change together.
     */
    private final List<NsdServiceInfo> displays = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Null whenever no discovery of this activity is registered, so onPause only stops a listener
     * that is still in use.
     */
    NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * Set once in onCreate; onPause and onResume check it for null before using it.
     */
    NsdManager mNsdManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is a valid index here only because services reach the adapter
                // and `displays` in the same step.
                chooseAction(displays.get(position));
            }
        });
        setContentView(list);

        copyPlayers();

        mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Puts the shipped players list where RemoteControl reads it, unless a file is there already.
     */
    private void copyPlayers() {
        // An existing players.json is never overwritten, so the raw resource is copied only when
        // the file is absent, such as on first launch.
        if (getFileStreamPath("players.json").exists()) return;
        try {
            InputStream in = getResources().openRawResource(R.raw.players);
            FileOutputStream out = openFileOutput("players.json", Context.MODE_PRIVATE);
            int c;
            byte[] buf = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop; a 2500-byte resource,
            // for example, is written as 1024, 1024 and 452 bytes.
            while ((c = in.read(buf)) > 0) {
                out.write(buf, 0, c);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            // A failure is only logged, and the activity still starts without the file.
            Log.e(TAG, "Players not copied: " + e.getMessage());
        }
    }

    private void chooseAction(final NsdServiceInfo display) {
        // getHost is known only after resolution, which is why only resolved services are ever put
        // in the list.
        final String host = display.getHost().getHostAddress();
        new AlertDialog.Builder(this)
                .setTitle(display.getServiceName())
                .setItems(R.array.display_actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 2 keeps the user on this screen and checks the display's version
                        // from here.
                        if (which == 2) {
                            new UpgradeManager(MainActivity.this).checkRemoteDisplayVersion(host, display.getPort());
                            return;
                        }
                        // Item 0 opens the remote control; every other item that reaches this line
                        // opens the display settings.
                        Intent intent = new Intent(MainActivity.this, (which == 0) ? RemoteControl.class : RemoteDisplaySettings.class);
                        // Keys "address", "port" and "name" are the ones the opened screens are
                        // started with in the tests.
                        intent.putExtra("address", host);
                        intent.putExtra("port", display.getPort());
                        intent.putExtra("name", display.getServiceName());
                        startActivity(intent);
                    }
                }).show();
    }

    private void initListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Each found service starts its resolve at attempt 0; retries count up from there.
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

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // A failed stop is answered by asking the manager again to stop the same listener.
                mNsdManager.stopServiceDiscovery(this);
            }
        };
    }

    private void resolveService(NsdServiceInfo service, final int attempt) {
        // Limits retries to 31 resolve calls per found service (attempts 0 to 30); after that the
        // service is dropped without a log.
        if (attempt > 30) return;
        mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // retry while another resolve is still in progress
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    // Any other error code ends resolution without a retry, so the service stays
                    // out of the list until it is found again.
                    resolveService(serviceInfo, attempt + 1);
                }
            }

            @Override
            public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                // All changes to the adapter and `displays` happen on the UI thread, which keeps
                // the two lists in step with each other and with clicks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A display found again replaces its old entry, as its address may have changed.
                        int i = adapter.getPosition(serviceInfo.getServiceName());
                        // getPosition matches rows by name, so two services with the same name
                        // share one row and the later resolution wins.
                        if (i >= 0) {
                            displays.set(i, serviceInfo);
                        } else {
                            displays.add(serviceInfo);
                            adapter.add(serviceInfo.getServiceName());
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts the check for a newer display image; returning true marks the item handled.
        if (item.getItemId() == R.id.action_download_update) {
            new UpgradeManager(this).checkAndDownloadUpgrades();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is null when discovery failed to start or was already stopped, so nothing
        // unregistered is stopped.
        if (mNsdManager != null && mDiscoveryListener != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            // Cleared so a second onPause does nothing; onResume builds a new listener.
            mDiscoveryListener = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNsdManager != null) {
            // A new listener is built on every resume, so each start of discovery uses a listener
            // that no earlier start used.
            initListener();
            mNsdManager.discoverServices("_selrelix._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
    }
}
