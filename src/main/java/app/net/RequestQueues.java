package app.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class RequestQueues {

    /**
     * Creates a default instance of the worker pool and calls
     * {@link RequestQueue#start()} on it.
     *
     * @param context A {@link android.content.Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context) {
        // A null stack selects the default network for the running SDK level.
        return newRequestQueue(context, null);
    }

    private static RequestQueue buildQueue(Context context, Network network) {
        // Keeps the application context so the queue and cache do not hold on to the caller's
        // context.
        final Context appContext = context.getApplicationContext();

        DiskBasedCache.FileSupplier cacheDirProvider =
                new DiskBasedCache.FileSupplier() {
                    // Resolved lazily on first get(), under the app cache directory in a "volley"
                    // subfolder.
                    private File cacheDir = null;
                    @Override
                    public File get() {
                        if (cacheDir == null) {
                            cacheDir = new File(appContext.getCacheDir(), "volley");
                        }
                        return cacheDir;
                    }
                };

        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDirProvider), network);
        // Callers receive a started queue and must not start it again.
        queue.start();

        return queue;
    }

    /**
     * Creates a default instance of the worker pool and calls
     * {@link RequestQueue#start()} on it.
     *
     * @param context A {@link android.content.Context} to use for creating the cache dir.
     * @param stack A {@link HttpStack} to use for the network, or null for default.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        BasicNetwork network;
        if (stack == null) {
            // From SDK 9 on, HurlStack is used. Older levels use AndroidHttpClient, which needs a
            // user agent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                network = new BasicNetwork(new HurlStack());
            } else {
                // The fallback agent remains if the package lookup fails. Otherwise it becomes
                // "packageName/versionCode".
                String userAgent = "volley/0";
                try {
                    String packageName = context.getPackageName();
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                    userAgent = packageName + "/" + info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }

                network = new BasicNetwork(new HttpClientStack(AndroidHttpClient.newInstance(userAgent)));
            }
        }
        else {
            network = new BasicNetwork(stack);
        }

        return buildQueue(context, network);
    }
}
