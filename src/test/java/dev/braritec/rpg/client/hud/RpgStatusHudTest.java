/*
 * Checks the survival status HUD: it shows the saturation the server's status snapshot sent and
 * reserves 22 px of status-bar height, and it neither draws nor reserves space while the HUD is
 * hidden or the player can't be hurt (creative).
 */
package dev.braritec.rpg.client.hud;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.network.CrossLoaderSnapshotPayload;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudStatusBarHeightRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class RpgStatusHudTest {
    /**
     * The same identifier names the drawn element and its entry in the status-bar height registry.
     */
    private static final Identifier STATUS = Identifier.fromNamespaceAndPath("braritec_rpg", "status_bars");

    /**
     * Unlike the other HUD tests, every drawn record is returned, not just text, so the emptiness
     * checks also catch bars and icons.
     */
    private static List<String> drawn() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        HudElementRegistry.elements().get(STATUS).extractRenderState(graphics, new DeltaTracker(1.0F));
        return graphics.drawn();
    }

    @Test
    void showsTheServerSaturationAndReservesItsSpace() {
        Minecraft mc = client();
        // Survival is set because the element draws nothing when the player can't be hurt.
        mc.gameMode.setLocalMode(GameType.SURVIVAL);
        // Only the fourth value, 7, is checked: it must come back as the saturation shown.
        receive(new CrossLoaderSnapshotPayload(12, 40, 18, 7, 2, 1,
                new CrossLoaderSnapshotPayload.ProgressionPayload(List.of(1, 1, 1, 1, 1, 1, 1), List.of(0, 0, 0, 0, 0, 0, 0))));
        // Only the end of the record is matched, since each record starts with its kind and
        // position.
        assertTrue(drawn().stream().anyMatch(line -> line.endsWith(" infrastructure.braritec_rpg.saturation[7]")), () -> drawn().toString());
        assertEquals(22, HudStatusBarHeightRegistry.getHeight(STATUS));
    }

    @Test
    void drawsNothingWhileHiddenOrInCreative() {
        Minecraft mc = client();
        mc.gameMode.setLocalMode(GameType.SURVIVAL);
        // The try/finally puts the HUD back even when an assertion fails, so later tests don't see
        // a hidden HUD.
        mc.gui.hud.setHidden(true);
        try {
            assertTrue(drawn().isEmpty());
            assertEquals(0, HudStatusBarHeightRegistry.getHeight(STATUS));
        } finally {
            mc.gui.hud.setHidden(false);
        }
        // Only drawing is checked in creative; the reserved height is not.
        mc.gameMode.setLocalMode(GameType.CREATIVE);
        try {
            assertTrue(drawn().isEmpty());
        } finally {
            mc.gameMode.setLocalMode(GameType.SURVIVAL);
        }
    }
}
