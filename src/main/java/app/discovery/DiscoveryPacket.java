package app.discovery;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Fixed 472-byte layout: bytes 0-1 magic, 2-3 version tag, 4 op, 5 payload, 134 flag, 135 short
 * id, 146 display name, 173 host name, 200 extra data.
 */
public class DiscoveryPacket {
	public static int requestPort = 33000;
	public static int listenPort = 33001;
	public static String multicastAddress = "224.0.0.251";
	public byte[] data;

	public static int packetSize() {
		return 472;
	}
	/**
	 * Stops at len bytes, the buffer end, or a zero byte. The bytes are decoded as UTF-8, as
	 * writeString encodes them.
	 */
	private String readString(int offs, int len) {
		int l = 0;

		while ((l < len) && (l + offs < data.length) && (data[l + offs] != 0)) {
			l++;
		}
		return new String(data, offs, l, Charset.forName("UTF-8"));
	}
	/**
	 * Writes UTF-8 bytes, truncated to maxlen and to the buffer end minus one, then a zero
	 * terminator. For example, setPayload at offset 5 with 128 keeps the terminator at 133, inside
	 * the payload field.
	 */
	private void writeString(String value, int offs, int maxlen) {
		byte[] b = value.getBytes(Charset.forName("UTF-8"));
		int len = b.length;

		if (len < maxlen)
			maxlen = len;
		if (maxlen > data.length - offs - 1)
			maxlen = data.length - offs - 1;
		len = 0;
		while (len < maxlen) {
			data[len + offs] = b[len];
			len++;
		}
		data[len + offs] = 0;
	}

	public DiscoveryPacket() {
		this.data = new byte[packetSize()];
		Arrays.fill(this.data, (byte)0);
	}
	public void writeHeader(int op) {
		this.data[0] = 'D';
		this.data[1] = 'U';
        this.data[2] = 'V';
        this.data[3] = 'u';
        this.data[4] = (byte)op;
	}
	public boolean hasVersionTag() {
        // Only meaningful after decryption, because bytes from index 2 onward are encrypted on the
        // wire.
        return (this.data[2] == 'V') && (this.data[3] == 'u');
	}
	/**
	 * The magic bytes stay unencrypted, so they can be checked before decrypting.
	 */
	public boolean hasMagicTag() {
		return (this.data[0] == 'D') && (this.data[1] == 'U');
	}
	public void copyFrom(byte[] value) {
		// Copies at most packetSize bytes. A shorter input leaves the earlier tail bytes in place.
		System.arraycopy(value, 0, this.data, 0, (this.data.length < value.length ? this.data.length : value.length));
	}
	public String getDisplayName() {
		return readString(146, 27);
	}

	public String getExtraData() {
		return readString(200, 129);
	}

	public String getShortId() {
		return readString(135, 11);
	}
	public String getHostName() {
		return readString(173, 27);
	}
	public String getPayload() {
		return readString(5, 129);
	}
	public void setPayload(String value) {
		writeString(value, 5, 128);
	}
	public boolean clearFlag() {
		// Sets byte 134, which lies between the payload field and the short id.
		data[134] = -1;
		return true;
	}
}
