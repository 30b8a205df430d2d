/*
 * Checks the address factory and IPAddress through their public calls: CIDR containment for IPv4
 * and IPv6, the two families kept apart, canonical text that parses back equal, ordering, and
 * rejection of malformed text or byte arrays.
 */
package rs.zendenix.icmynet.common.address;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IPAddressTest {

    private static IPAddress ip(String text) {
        return IPAddressFactory.createAddress(text);
    }

    @Test
    void ipv4CidrMatchesOnPrefixBitsOnly() {
        // A /17 keeps the first 17 bits, so third octet 127 (0111 1111) shares the leading 0 bit
        // of 0, while 128 (1000 0000) does not.
        IPAddress block = ip("10.1.0.0/17");
        assertTrue(ip("10.1.127.255").fitsInto(block));
        assertFalse(ip("10.1.128.0").fitsInto(block));
        assertTrue(block.contains(ip("10.1.5.6")));
        assertFalse(block.contains(ip("11.1.5.6")));
        // A narrower block fits into a wider one but not the reverse.
        assertTrue(ip("10.1.2.0/24").fitsInto(block));
        assertFalse(block.fitsInto(ip("10.1.2.0/24")));
        assertTrue(ip("192.168.1.1").fitsInto(ip("0.0.0.0/0")));
        assertTrue(ip("192.168.1.1").fitsInto(ip("192.168.1.1")));
    }

    @Test
    void ipv6CidrMatchesAndFamiliesNeverMix() {
        // A /40 fixes the first five bytes 20 01 0d b8 ab, so any sixth byte matches but ac falls
        // outside.
        IPAddress block = ip("2001:db8:ab00::/40");
        assertTrue(ip("2001:db8:abff:1::7").fitsInto(block));
        assertFalse(ip("2001:db8:ac00::1").fitsInto(block));
        assertTrue(block.contains(IPAddressFactory.createAddress(new byte[] {
            0x20, 0x01, 0x0d, (byte) 0xb8, (byte) 0xab, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9})));
        // An IPv4-mapped IPv6 address does not fit an IPv4 block, and IPv4 does not fit the
        // all-IPv6 block.
        assertFalse(ip("::ffff:10.0.0.1").fitsInto(ip("10.0.0.0/8")));
        assertFalse(ip("10.0.0.1").fitsInto(ip("::/0")));
    }

    @Test
    void textFormIsCanonicalAndReadsBackEqual() {
        assertEquals("2001:db8::1:0:0:1", ip("2001:0db8:0:0:1:0:0:1").toString());
        assertEquals("10.0.0.0/8", ip("10.0.0.0/8").toString());
        assertEquals("::ffff:a00:1", ip("::ffff:10.0.0.1").toString());
        for (String text : new String[] {"::", "1::", "fe80::1/64", "172.16.0.9"}) {
            assertEquals(ip(text), ip(ip(text).toString()));
        }
        assertTrue(ip("9.255.255.255").compareTo(ip("10.0.0.0")) < 0);
        // The highest IPv4 address sorts before the lowest IPv6 one.
        assertTrue(ip("255.255.255.255").compareTo(ip("::")) < 0);
    }

    @Test
    void badInputIsRejected() {
        for (String text : new String[] {"10.0.0", "10.0.0.256", "10.0.0.1/33", "host.example", "1:2:3:4:5:6:7:8:9",
            "1::2::3", "2001:db8::/129", "10.0.0.-1", " ", "fe80::g"}) {
            assertThrows(IllegalArgumentException.class, () -> ip(text), text);
        }
        // Five bytes match neither the 4-byte nor the 16-byte form.
        assertThrows(IllegalArgumentException.class, () -> IPAddressFactory.createAddress(new byte[5]));
    }
}
