/*
 * Checks ValueCodec on 16-bit server value codes whose top three bits hold the type: encoding
 * takes the type from the cell's current code, and decoding and formatting read it back. For
 * example, 21.5 in tenths is 215, or 0xd7, which under the type bits of 0xa0c8 gives 0xa0d7, and
 * 90 percent is 0x5a, giving 0x605a.
 */
package eu.evlavan.homer;

import static org.junit.Assert.*;

import org.junit.Test;

/** The 16-bit value codes of the home server (type in the top three bits), as cells send and show them. */
public class ValueCodecTest {
    @Test public void encodesByTheTypeOfTheCellsCurrentValue() {
        assertEquals("0xa0d7", ValueCodec.encodeValue(0xa0c8, 21.5, 4));   // tenths
        assertEquals("0xb00f", ValueCodec.encodeValue(0xa0c8, -1.5, 4));   // bit 12 = minus
        assertEquals("0x605a", ValueCodec.encodeValue(0x6028, 90, 3));     // percent
        assertEquals("0x4007", ValueCodec.encodeValue(0x4001, 7, 3));      // plain
        assertEquals("0x2005", ValueCodec.encodeValue(0x2000, 5, 3));      // encoded only
        // A current code of 0 has no type, so nothing is encoded.
        assertEquals("0x0", ValueCodec.encodeValue(0, 5, 3));              // no value yet
    }

    @Test public void yesNoAlwaysSendsAPlainCode() {
        // With a third argument of 2 the current type is ignored and the value goes into 0x4000.
        assertEquals("0x4001", ValueCodec.encodeValue(0x6028, 1, 2));
        assertEquals("0x4002", ValueCodec.encodeValue(0xa0c8, 2, 2));
        assertEquals("0x4002", ValueCodec.encodeValue(0x2000, 2, 2));
    }

    @Test public void decodesAndShowsWhatItEncodes() {
        assertEquals(-1.5, ValueCodec.decodeScaled(0xb00f), 1e-9);
        assertEquals(-15.0, ValueCodec.decodeRaw(0xb00f), 1e-9);
        assertEquals("-1.5°C", ValueCodec.formatValue(0xb00f));
        assertEquals("40%", ValueCodec.formatValue(0x6028));
        assertEquals("7", ValueCodec.formatValue(0x4007));
        // This type has no text and decodes to 0.
        assertEquals("", ValueCodec.formatValue(0x2005));
        assertEquals(0.0, ValueCodec.decodeScaled(0x2005), 1e-9);
    }

    @Test public void limitsAreHexAfterTheirPrefixAndAMissingOneIsZero() {
        assertEquals(0xa0fa, ValueCodec.parseHex("0xa0fa"));
        // Unparsable or empty input gives 0, not an exception.
        assertEquals(0, ValueCodec.parseHex("0xzz"));
        assertEquals(0, ValueCodec.parseHex(""));
    }
}
