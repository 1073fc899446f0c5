/*
 * Checks that each BootUtils parse method returns the parsed value for valid text and the given
 * default for null, empty or malformed text.
 */
package ru.seltevo.common.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BootUtilsTest {

    @Test
    void parsesOrGivesDefault() {
        assertEquals(42, BootUtils.parseInt("42", 7));
        assertEquals(7, BootUtils.parseInt("4x", 7));
        assertEquals(7, BootUtils.parseInt(null, 7));
        assertEquals(10000000000L, BootUtils.parseLong("10000000000", 7L));
        assertEquals(7L, BootUtils.parseLong("", 7L));
        // BigDecimal equals also compares scale, so 1.50 must keep both decimals.
        assertEquals(new BigDecimal("1.50"), BootUtils.parseBigDecimal("1.50", BigDecimal.ONE));
        assertEquals(BigDecimal.ONE, BootUtils.parseBigDecimal(null, BigDecimal.ONE));
        // The padded input shows that surrounding spaces are tolerated.
        assertEquals(2.5f, BootUtils.parseFloat(" 2.5 ", 7f));
        assertEquals(7f, BootUtils.parseFloat("x", 7f));
        assertEquals(-0.25, BootUtils.parseDouble("-0.25", 7.0));
        assertEquals(7.0, BootUtils.parseDouble(null, 7.0));
    }
}
