/*
 * Keeps a static cache of the device's IPv4 addresses on interfaces that are up, not loopback and
 * not virtual, with their prefix lengths, and answers connectivity and Wi-Fi questions. init must
 * run first: it stores the Context that every system-service getter here needs, and it fills the
 * three parallel lists through loadInterfaces. checkChanged rescans and raises the changed flag
 * when the address text differs. Each time enableWifiAndWait switches Wi-Fi on, it counts that in
 * wifiEnableCount, and releaseWifi switches Wi-Fi off one count at a time. The string and int
 * helpers convert dotted addresses for subnet and Wi-Fi address matching.
 */
package com.pelrelio.teacher.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkHelper {

	/**
	 * Set by checkChanged when a rescan differs and cleared by resetChanged; enableWifiAndWait
	 * clears it and stops its first wait once it is set again.
	 */
	private static boolean changed = false;
	/**
	 * The three lists are parallel, so index i in each describes the same address;
	 * findMatchingAddress and getConnectedAddress depend on this.
	 */
	private static Vector<String> addresses;
	private static Vector<String> prefixLengths;
	private static Vector<InetAddress> inetAddresses;
	private static Context context;
	private static Pattern ipv4Pattern;
	private static Matcher ipv4Matcher;
	/**
	 * Counts the times enableWifiAndWait turned Wi-Fi on that releaseWifi or decrementWifiCount
	 * has not yet balanced.
	 */
	private static int wifiEnableCount = 0;

	public static boolean isChanged() {
		return changed;
	}

	/**
	 * Turns Wi-Fi off only while the count is above zero, so Wi-Fi that was already on before
	 * enableWifiAndWait is left alone; any exception, including one from a missing Context, is
	 * swallowed.
	 */
	public static void releaseWifi () {
		try {
			if (wifiEnableCount > 0) {
				wifiEnableCount--;
				WifiManager wm = getWifiManager();
				if (wm != null)
					wm.setWifiEnabled(false);
			}
		} catch (Exception err) {}
	}

	public static int ipToInt(String ipAddr) {
		int[] ip = new int[4];
		int ipInt = 0;
		String [] dots = ipAddr.split("\\.");
		for (int i = 0; i < 4; i++)
			ip[i] = Integer.parseInt(dots[i]);
		for (int i = 0; i < 4; i++)
			ipInt += ip[i] << (24 - (8 * i));
		return ipInt;
	}

	public static boolean isIpv4(String ip) {
		// The pattern is compiled on first use; each octet must be 0 to 255 and may carry leading
		// zeros, such as "010".
		if (ipv4Pattern == null)
			ipv4Pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
		ipv4Matcher = ipv4Pattern.matcher(ip);
		return ipv4Matcher.matches();
	}

	public static void resetChanged() {
		changed = false;
	}

	public static void clearContext() {
		try {
			context = null;
		} catch (Exception err) {}
	}

	public static void init(Context cont) {
		try {
			context = cont;
			// These properties are set before the first scan so that java.net lookups favour IPv4.
			System.setProperty("java.net.preferIPv4Stack", "true");
			System.setProperty("java.net.preferIPv6Addresses", "false");
			addresses = new Vector<String>();
			prefixLengths = new Vector<String>();
			inetAddresses = new Vector<InetAddress>();
			loadInterfaces(addresses, prefixLengths, inetAddresses);
		} catch (Exception err) {}
	}

	public static void refresh() {
		loadInterfaces(addresses, prefixLengths, inetAddresses);
	}

	/**
	 * Only the address strings are compared, in enumeration order, so a reordering counts as a
	 * change while a prefix-only change does not. Before init, addresses is null and a
	 * NullPointerException reaches the caller.
	 */
	public static boolean checkChanged() {
		Vector<String> newAddresses = new Vector<String>();
		loadInterfaces(newAddresses, new Vector<String>(), new Vector<InetAddress>());
		if (!(addresses.toString().equals(newAddresses.toString()))) {
			changed = true;
			// The cache is rescanned rather than swapped with the temporary lists, so all three
			// parallel lists are rebuilt together.
			refresh();
			return true;
		} else {
			return false;
		}
	}

	public static boolean isHotspotAvailable(boolean isSending) {
		return false;
	}

	/**
	 * Removes the brackets from the Vector text, giving "a, b", or "" for an empty list.
	 */
	public static String getAddressList() {
		try {
			String list = addresses.toString();
			return list.substring(1, list.length() - 1);
		} catch (Exception err) {
			Log.d("Interfaces", err.toString());
		}
		return "";
	}

	public static ConnectivityManager getConnectivityManager() {
		return ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/**
	 * Scans live interfaces rather than the cache, and it does not skip interfaces that are down
	 * or virtual; it returns the first IPv4 address that is neither wildcard nor loopback, or "".
	 */
	public static String getLocalAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				for (InterfaceAddress interfaceAddress: interfaces.nextElement().getInterfaceAddresses()) {
					if (!interfaceAddress.getAddress().isAnyLocalAddress() && !interfaceAddress.getAddress().isLoopbackAddress()) {
						String address = interfaceAddress.getAddress().getHostAddress();
						if (isIpv4(address))
							return address;
					}
				}
			}
		} catch (Exception err) {}
		return "";
	}

	public static String getHotspotAddress(Context context) {
		return "192.168.43.1";
	}

	public static String intToIp(int i) {
		return String.format("%d.%d.%d.%d", (i & 0xff), (i >> 8 & 0xff), (i >> 16 & 0xff), (i >> 24 & 0xff));
	}

	private static int toIntAddress(String mask) {
		int result = 0;
		for (String v: mask.split("\\."))
			result = (result << 8) | Integer.parseInt(v);
		return result;
	}

	public static String intToHostAddress(int address) {
		// toByteArray yields the shortest two's-complement form, so a value such as 1 gives one
		// byte, which getByAddress rejects, and the method then returns "".
		byte[] addressBytes = BigInteger.valueOf(address).toByteArray();
		try {
			return InetAddress.getByAddress(addressBytes).getHostAddress();
		} catch (UnknownHostException e) {
			return "";
		}
	}

	/**
	 * Relies on addresses and prefixLengths sharing indexes. The last matching entry wins; a
	 * prefix of 0 matches every host address.
	 */
	public static String findMatchingAddress(String hostAddress) {
		String result = "";
		int ipHost = toIntAddress(hostAddress);
		int count = addresses.size();
		for (int i = 0; i < count; i++) {
			int ipAddress = toIntAddress(addresses.get(i));
			int mask = prefixToMask(Integer.parseInt(prefixLengths.get(i)));
			if ((ipAddress & mask) == (ipHost & mask))
				result = addresses.get(i);
		}
		return result;
	}

	/**
	 * Shifts a one in from the left once per prefix bit: 24 gives 0xFFFFFF00, and 0 gives an empty
	 * mask.
	 */
	private static int prefixToMask(int prefix) {
		if (prefix > 32)
			prefix /= 4; // prefix lengths above 32 are taken as four times too large
		int result = 0;
		for (int i = 0; i < prefix; i++)
			result = (result >>> 1) | 0x80000000;
		return result;
	}

	/**
	 * Returns 0 for no usable network, 1 for Wi-Fi, WiMAX or Ethernet, and 2 for mobile only with
	 * a known subtype and no roaming; roaming, an unknown subtype or any exception gives 0.
	 */
	public static int getConnectionType() {
		int result = 0;
		try {
			ConnectivityManager cm = getConnectivityManager();
			if (cm != null) {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null) { // there is an active network
					int type = activeNetwork.getType();
					int sub = activeNetwork.getSubtype();
					if (type == ConnectivityManager.TYPE_WIFI ||
						type == ConnectivityManager.TYPE_WIMAX ||
						type == ConnectivityManager.TYPE_ETHERNET)
						result = 1; // wifi
					else {
						if (type == ConnectivityManager.TYPE_MOBILE && sub != 0) {
							TelephonyManager tm = getTelephonyManager();
							if (tm != null && !tm.isNetworkRoaming())
								result = 2; // mobile
						}
					}
				}
			}
		} catch (Exception err) {
			Log.d("Interfaces", err.toString());
		}
		return result;
	}

	public static TelephonyManager getTelephonyManager() {
		return ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
	}

	/**
	 * Lists are cleared first, so an exception mid-scan leaves only the entries added before it.
	 * The recorded prefix is that of the InterfaceAddress holding the address.
	 */
	private static void loadInterfaces(Vector<String> adds, Vector<String> preds, Vector<InetAddress> inets) {
		try {
			adds.clear();
			preds.clear();
			inets.clear();
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				while (interfaces.hasMoreElements()) {
					NetworkInterface elem = interfaces.nextElement();
					if (elem.isUp() && !elem.isLoopback() && !elem.isVirtual()) {
						// This local enumeration hides the static addresses field for the rest of
						// the loop.
						Enumeration<InetAddress> addresses = elem.getInetAddresses();
						while (addresses.hasMoreElements()) {
							InetAddress current = addresses.nextElement();
							if (!current.isLoopbackAddress() && (current instanceof Inet4Address)) {
								adds.add(current.getHostAddress());
								// Stays 0 when no InterfaceAddress equals the address, and a 0
								// prefix later matches every host in findMatchingAddress.
								short prefix = 0;
								for (InterfaceAddress interfaceAddress : elem.getInterfaceAddresses())
									if (interfaceAddress.getAddress().equals(current))
										prefix = interfaceAddress.getNetworkPrefixLength();
								preds.add(Integer.toString(prefix));
								inets.add(current);
							}
						}
					}
				}
			}
		} catch (Exception err) {
			Log.d("Interfaces", err.toString());
		}
	}

	/**
	 * If Wi-Fi is off, it switches it on, counts it, and polls every 10 ms until a Wi-Fi
	 * connection, a new changed flag or the deadline. With waitPresent it then polls until
	 * getWifiInetAddress finds the Wi-Fi IP on a local interface. Both waits share one deadline
	 * measured from timeStarted, so limitMillis caps the whole call. It returns false without a
	 * WifiManager or on any exception.
	 */
	public static boolean enableWifiAndWait(boolean waitPresent, long limitMillis) {
		try {
			long timeStarted = System.currentTimeMillis();
			boolean enabledHere = false;
			WifiManager wm = getWifiManager();
			if (wm != null) {
				if (!wm.isWifiEnabled()) {
					wifiEnableCount++;
					enabledHere = true;
					// Clearing the flag first means only a change raised after this point ends the
					// wait early.
					NetworkHelper.resetChanged();
					wm.setWifiEnabled(true); // enable
					while (getConnectionType() != 1 && !NetworkHelper.isChanged() && System.currentTimeMillis() < timeStarted + limitMillis) { // Ждём связи
						try {
							Thread.sleep(10);
						} catch (Exception err) {}
					}
				}
				if (waitPresent) {
					boolean ok = getWifiInetAddress(wm) != null;
					while (!ok && System.currentTimeMillis() < timeStarted + limitMillis) { // Ждём установки IP
						try {
							ok = getWifiInetAddress(wm) != null;
							Thread.sleep(10);
						} catch (Exception err) {}
					}
					// Undoes only the enable made by this call, releasing the count taken above.
					if (!ok && enabledHere)
						releaseWifi();
					return ok;
				} else
					return (getConnectionType() == 1);
			}
		} catch (Exception err) {}
		return false;
	}

	/**
	 * Looks for the WifiManager IP in the cached list in both byte orders, then returns the
	 * InetAddress at the same index, or null.
	 */
	public static InetAddress getConnectedAddress(WifiManager wm) {
		if (wm != null) {
			int wifiInetAddress = wm.getConnectionInfo().getIpAddress();
			int wifiListedAddress = Integer.reverseBytes(wifiInetAddress);
			for (int i = 0; i < addresses.size(); i++) {
				int current = toIntAddress(addresses.get(i));
				if (current == wifiInetAddress || current == wifiListedAddress)
					return inetAddresses.get(i);
			}
		}
		return null;
	}

	public static WifiManager getWifiManager() {
		return ((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
	}

	/**
	 * Same matching as getConnectedAddress, but on a fresh scan into local lists, so the cache is
	 * untouched; any exception gives null.
	 */
	public static InetAddress getWifiInetAddress(WifiManager wm) {
		if (wm != null) {
			try {
				int wifiInetAddress = wm.getConnectionInfo().getIpAddress();
				int wifiListedAddress = Integer.reverseBytes(wifiInetAddress);
				Vector<String> locAdds = new Vector<String>();
				Vector<String> locNets = new Vector<String>();
				Vector<InetAddress> locInets = new Vector<InetAddress>();
				loadInterfaces(locAdds, locNets, locInets);
				for (int i = 0; i < locAdds.size(); i++) {
					int current = toIntAddress(locAdds.get(i));
					if (current == wifiInetAddress || current == wifiListedAddress)
						return locInets.get(i);
				}
			} catch (Exception err) {}
		}
		return null;
	}


	/**
	 * Calls getWifiApState by reflection and returns true only for the values 12 or 13; any
	 * reflection failure gives false.
	 */
	public static boolean isWifiApEnabled() {
		try {
			WifiManager wm = getWifiManager();
			if (wm != null) {
				Method method = wm.getClass().getDeclaredMethod("getWifiApState");
				method.setAccessible(true);
				int actual = (Integer) method.invoke(wm, (Object[]) null);
				return (actual == 12 || actual == 13);
			}
		} catch (Exception err) {}
		return false;
	}

	public static boolean isDisconnected() {
		return NetworkHelper.getConnectionType() == 0;
	}
	
	/**
	 * A Wi-Fi connection is enough; for a server an active hotspot also counts.
	 */
	public static boolean isConnectedOrHotspot(boolean isServer) {
		boolean result = NetworkHelper.getConnectionType() == 1;
		if (!result && isServer)
			result = NetworkHelper.isWifiApEnabled();
		return result;
	}

	/**
	 * Checks that Wi-Fi is switched on, not that it is connected, and falls back to the hotspot
	 * state only when asked.
	 */
	public static boolean isWifiOrApEnabled(boolean checkHotspot) {
		WifiManager wm = NetworkHelper.getWifiManager();
		if (wm != null) {
			boolean result = wm.isWifiEnabled();
			if (!result && checkHotspot) {
				try {
					Method method = wm.getClass().getDeclaredMethod("getWifiApState");
					method.setAccessible(true);
					int actual = (Integer) method.invoke(wm, (Object[]) null);
					result = (actual == 12 || actual == 13);
				} catch (Exception err) {}
			}
			return result;
		}
		return false;
	}

	/**
	 * Lowers the count without turning Wi-Fi off, so a later releaseWifi will not switch off Wi-Fi
	 * for that enable; the count never drops below zero.
	 */
	public static void decrementWifiCount() {
		if (wifiEnableCount > 0)
			wifiEnableCount--;
	}

}
