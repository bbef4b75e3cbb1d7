/*
 * The app's start under its host here, Robolectric, which stands in for the phone: starts the
 * display stand-in and the update stand-in on 127.0.0.1 (pointing api_url_base at the latter),
 * opens the launcher, hands the display to the launcher's network service discovery as the
 * phone's network would, and prints the displays that the launcher lists. Run: see the README.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import selrelix.atack.cz.bocciarc.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static final String TYPE = "_selrelix._tcp.";

    /** Hands a display, found by the app's discovery and resolved to host:port, to its listeners. */
    public static void announce(String name, String host, int port) throws Exception {
        ShadowNsdManager nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(TYPE);
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(TYPE)) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(TYPE);
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
    }

    @Test
    public void start() throws Exception {
        Path image = Files.createTempFile("display", ".img");
        Files.write(image, "display image 1.1.0".getBytes("UTF-8"));
        DisplayStub display = new DisplayStub(0, "1.0.0");
        UpdateStub update = new UpdateStub(0, "1.1.0", image);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url_base", update.getBase()).commit();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        announce("Court 1", "127.0.0.1", display.getPort());
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("display listed: " + list.getItemAtPosition(i));
        }
        display.stop();
        update.stop();
    }
}
