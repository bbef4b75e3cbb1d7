package selrelix.atack.cz.bocciarc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import stubs.DisplayStub;

/**
 * Waits with a bound for what the app does on other threads, and finds views that have no id.
 */
class TestSupport {
    /** A display stand-in that answers requests to rejectedPath with an error, as a device that refuses them. */
    static class RejectingDisplay extends DisplayStub {
        volatile String rejectedPath = "";

        RejectingDisplay() throws Exception {
            super(0, "1.0.0");
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!exchange.getRequestURI().getPath().equals(rejectedPath)) {
                super.handle(exchange);
                return;
            }
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the display stand-in's status has key = value. */
    static void waitForStatus(final DisplayStub display, final String key, final String value) throws Exception {
        waitUntil(key + "=" + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return value.equals(display.status().optString(key));
            }
        });
    }

    /** Waits until the display stand-in has logged n requests to path, and gives the n-th. */
    static String waitForRequest(final DisplayStub display, final String path, final int n) throws Exception {
        final String[] found = new String[1];
        waitUntil(n + " requests to " + path, new Callable<Boolean>() {
            public Boolean call() {
                int count = 0;
                for (String line : display.log.toArray(new String[0])) {
                    if (line.contains(" " + path + " ") && ++count == n) found[0] = line;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits until a dialog other than previous shows, and gives it. */
    static Dialog waitForDialog(final Dialog previous) throws Exception {
        waitUntil("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog != previous && dialog.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The index-th view of the given type in the tree under root, depth first. */
    static <T extends View> T find(View root, Class<T> type, int index) {
        return type.cast(collect(root, type, new java.util.ArrayList<View>()).get(index));
    }

    private static java.util.List<View> collect(View view, Class<?> type, java.util.List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
