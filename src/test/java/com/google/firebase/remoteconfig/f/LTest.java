/*
 * Parses fixed wire bytes and checks both the presence flags and the round trip: with all three
 * fields plus an unknown one each flag must be set, with only the second field plus the unknown
 * one the other two must stay clear, and in both cases toByteArray must give back exactly the
 * input bytes.
 */
package com.google.firebase.remoteconfig.f;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LTest {

    @Test
    public void parsesAllThreeFieldsAndKeepsAnUnknownOne() throws Exception {
        byte[] bytes = {
                0x08, (byte) 0x96, 0x01,                // field 1, varint 150
                0x11, 1, 2, 3, 4, 5, 6, 7, 8,           // field 2, fixed64
                0x1A, 2, 'h', 'i',                      // field 3, string "hi"
                0x28, 0x05                              // field 5 (unknown), varint 5
        };
        l message = l.getParser().parseFrom(bytes);
        assertTrue(message.hasIntValue());
        assertTrue(message.hasLongValue());
        assertTrue(message.hasStringValue());
        // Written back field by field, unknown field last: the same bytes.
        assertArrayEquals(bytes, message.toByteArray());
    }

    @Test
    public void absentFieldsAreNotMarkedPresent() throws Exception {
        byte[] bytes = {
                0x11, 0, 0, 0, 0, 0, 0, 0, 0,           // field 2, fixed64 0
                0x28, 0x05                              // field 5 (unknown), varint 5
        };
        // hasLongValue must be true although the value read is zero, so presence follows from the
        // field's tag appearing in the bytes, not from a non-default value.
        l message = l.getParser().parseFrom(bytes);
        assertFalse(message.hasIntValue());
        assertTrue(message.hasLongValue());
        assertFalse(message.hasStringValue());
        assertArrayEquals(bytes, message.toByteArray());
    }
}
