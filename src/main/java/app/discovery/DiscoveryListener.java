/*
 * Callback interface for each accepted discovery message's decoded fields and for the end of
 * receiving.
 */
package app.discovery;

import java.util.EventListener;

public interface DiscoveryListener extends EventListener {
	void onMessage(String hostName, String payload, boolean okCode, String shortId, String displayName, String extraData);
    void onStopped();
}
