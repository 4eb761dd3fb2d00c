/*
 * Checks the account helpers used by the Bedrock flow: skins are painted at the allowed sizes only,
 * and a form lease is consumed once, by its own actor and session, and replaced by a newer one.
 */
package dev.braritec.rpg.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class AccountSkinAndFormsTest {
    @Test
    void skinIsPaintedAtAllowedSizesWithTransparentGaps() {
        byte[] rgba = AppearanceComposer.rgba(Appearance.DEFAULT, 64);
        assertEquals(64 * 64 * 4, rgba.length);
        assertEquals(0, rgba[3]);
        assertEquals(128, AppearanceComposer.compose(Appearance.DEFAULT, 128).getWidth());
        assertThrows(IllegalArgumentException.class, () -> AppearanceComposer.compose(Appearance.DEFAULT, 100));
    }

    @Test
    void formLeaseIsConsumedOnceByItsOwnActorAndLatestOnly() {
        var forms = new BoundFormViews(1);
        UUID game = UUID.randomUUID();
        Object actor = new Object(), connection = new Object();
        var old = forms.begin(game, actor, connection, "s1").orElseThrow();
        var lease = forms.begin(game, actor, connection, "s2").orElseThrow();
        assertFalse(forms.consume(old, actor, connection, "s1"));
        assertTrue(forms.begin(UUID.randomUUID(), actor, connection, "s3").isEmpty());
        assertFalse(forms.consume(lease, new Object(), connection, "s2"));
        assertTrue(forms.consume(lease, actor, connection, "s2"));
        assertFalse(forms.consume(lease, actor, connection, "s2"));
    }
}
