/*
 * Checks the byte layout of discovery packets and the crypto applied to them. A helper writes one
 * text into the four fixed text fields. The tests then read each field back to see where it is
 * cut, write an over-long payload to see where its zero lands, compare the password hashes with a
 * plain MD5, and encrypt and decrypt a packet to see which tags survive.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.discovery.DiscoveryPacket;
import com.pelrelio.teacher.storage.CryptoUtil;
import com.pelrelio.teacher.storage.GroupStore;

import java.math.BigInteger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class DiscoveryPacketTest {
    /**
     * Writes the same UTF-8 text at offsets 135, 146, 173 and 200, capped at the packet's end, so
     * a long text runs past each field into the next and only the getters' own limits cut it.
     */
    private static DiscoveryPacket packet(String fill) {
        DiscoveryPacket packet = new DiscoveryPacket();
        byte[] bytes = fill.getBytes(StandardCharsets.UTF_8);
        for (int offset : new int[] {135, 146, 173, 200}) {
            System.arraycopy(bytes, 0, packet.data, offset, Math.min(bytes.length, packet.data.length - offset));
        }
        return packet;
    }

    @Test
    public void fieldsAreReadAtTheirOffsetsAndCutAtTheirLengths() {
        char[] longText = new char[200];
        Arrays.fill(longText, 'x');
        DiscoveryPacket packet = packet(new String(longText));
        // The cuts match the field spacing: 146 − 135 = 11, and 173 − 146 = 200 − 173 = 27; the
        // last field stops at 129.
        assertEquals(11, packet.getShortId().length());
        assertEquals(27, packet.getDisplayName().length());
        assertEquals(27, packet.getHostName().length());
        assertEquals(129, packet.getExtraData().length());

        DiscoveryPacket plain = new DiscoveryPacket();
        plain.setPayload("http://a.example/año");
        assertEquals("http://a.example/año", plain.getPayload());
        assertTrue(plain.clearFlag());
        assertEquals(-1, plain.data[134]);
    }

    @Test
    public void payloadIsCutToItsFieldAndEndsWithZero() {
        char[] longText = new char[600];
        Arrays.fill(longText, 'p');
        DiscoveryPacket packet = packet("S1");
        packet.setPayload(new String(longText));
        // The 600 characters are cut to 128, so the payload ends at byte 132, its terminating zero
        // sits at 133, byte 134 stays zero and the short id at 135 is untouched.
        assertEquals('p', packet.data[132]);
        assertEquals(0, packet.data[133]);
        assertEquals(0, packet.data[134]);
        assertEquals("S1", packet.getShortId());
        assertEquals(128, packet.getPayload().length());
    }

    // The group password's hash and the discovery key take every UTF-8 byte of their text
    @Test
    public void passwordHashesCoverEveryUtf8Byte() throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // %032X gives the uppercase 32-digit hex with leading zeros kept, the form both md5Hex and
        // getPasswordBytes(false) must match.
        String expected = String.format("%032X", new BigInteger(1, md5.digest("contraseña".getBytes(StandardCharsets.UTF_8))));
        assertEquals(expected, CryptoUtil.md5Hex("contraseña"));
        GroupStore.setPassword("contraseña");
        assertEquals(expected, new String(GroupStore.getPasswordBytes(false), StandardCharsets.US_ASCII));
    }

    @Test
    public void encryptionKeepsTheMagicTagAndOnlyTheRightKeyRestoresTheVersionTag() {
        byte[] key = CryptoUtil.md5Hex("secret").getBytes(StandardCharsets.US_ASCII);
        DiscoveryPacket packet = new DiscoveryPacket();
        packet.writeHeader(1);
        packet.setPayload("http://a.example/page");
        CryptoUtil.encrypt(key, packet.data, 2);
        assertTrue(packet.hasMagicTag());
        assertFalse(packet.hasVersionTag());

        byte[] wrong = packet.data.clone();
        DiscoveryPacket other = new DiscoveryPacket();
        other.copyFrom(wrong);
        // A copy decrypted with another key must not bring the version tag back, which is how a
        // wrong key is told apart.
        CryptoUtil.decrypt(CryptoUtil.md5Hex("other").getBytes(StandardCharsets.US_ASCII), other.data, 2);
        assertFalse(other.hasVersionTag());

        CryptoUtil.decrypt(key, packet.data, 2);
        assertTrue(packet.hasVersionTag());
        assertEquals(1, packet.data[4]);
        assertEquals("http://a.example/page", packet.getPayload());
    }
}
