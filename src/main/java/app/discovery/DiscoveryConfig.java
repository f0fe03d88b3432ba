/*
 * Mutable static ports and the multicast group address used for discovery.
 */
package app.discovery;

public class DiscoveryConfig {
	public static int requestPort = 33000;
	public static int listenPort = 33001;
	public static String multicastAddress = "224.0.0.251";
}
