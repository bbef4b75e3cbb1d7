/*
 * Builds one Volley RequestQueue on first use and sends every added request through it.
 * getInstance is synchronized so concurrent first calls still create only one instance, and the
 * queue uses the application context rather than the caller's.
 */
package selrelix.atack.cz.bocciarc;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app, built on the application context.
 */
public class NetworkManager {
    private static NetworkManager instance;
    private final RequestQueue requestQueue;

    private NetworkManager(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        requestQueue.add(req);
    }
}
