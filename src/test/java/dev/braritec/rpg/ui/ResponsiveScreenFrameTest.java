/*
 * Checks the responsive screen frame: a large preferred size shrinks to the margins and is centred,
 * tab widths share the width, and impossible geometry is refused.
 */
package dev.braritec.rpg.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ResponsiveScreenFrameTest {
    @Test
    void frameShrinksToMarginsCentresAndSplitsTabs() {
        assertEquals(new ResponsiveScreenFrame(6, 6, 308, 228), ResponsiveScreenFrame.fit(320, 240, 400, 300));
        assertEquals(new ResponsiveScreenFrame(60, 20, 200, 200), ResponsiveScreenFrame.fit(320, 240, 200, 200));
        assertEquals(58, ResponsiveScreenFrame.fit(320, 240, 200, 200).tabWidth(3, 4));
        assertThrows(IllegalArgumentException.class, () -> ResponsiveScreenFrame.fit(12, 240, 10, 10));
        assertThrows(IllegalArgumentException.class, () -> ResponsiveScreenFrame.fit(320, 240, 200, 200).tabWidth(0, 4));
    }
}
