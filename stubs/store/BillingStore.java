package store;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt here. It answers as the
 * store does for a user who has paid nothing: it connects, nothing is owned, no price is known and
 * every purchase fails. Only a test's own call may change that, through the public fields.
 * Answers come later on the main thread, as from a remote service.
 */
public class BillingStore {
    public interface Callback {
        void onAnswer(boolean ok, String value);
    }

    public static boolean refusesConnection = false;
    public static boolean sells = false;
    public static String price = null;
    public static final Set<String> owned = new HashSet<String>();

    public static void connect(Callback callback) {
        answer(callback, !refusesConnection, null);
    }

    public static void isOwned(String sku, Callback callback) {
        answer(callback, owned.contains(sku), null);
    }

    public static void getPrice(String sku, Callback callback) {
        answer(callback, price != null, price);
    }

    public static void purchase(String sku, Callback callback) {
        if (sells) owned.add(sku);
        answer(callback, sells, null);
    }

    private static void answer(final Callback callback, final boolean ok, final String value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAnswer(ok, value);
            }
        });
    }
}
