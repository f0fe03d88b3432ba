/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android 15 classes no longer hold.
 * RequestQueues reaches it only below SDK 9; it hands on to the httpclient package's client.
 */
package android.net.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
    private AndroidHttpClient() {
    }

    public static HttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
