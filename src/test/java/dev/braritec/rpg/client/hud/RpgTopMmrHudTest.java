/*
 * Checks the top-MMR sidebar: once the MMR help topic is unlocked, the compact mode draws the
 * "TOP MMR RPG" panel with the entries ranked by score; before the topic is unlocked, in hide
 * mode, or while the inventory is open, nothing is drawn.
 */
package dev.braritec.rpg.client.hud;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.help.HelpTopic;
import dev.braritec.rpg.help.ProgressiveHelpAttachments;
import dev.braritec.rpg.help.ProgressiveHelpData;
import dev.braritec.rpg.mmr.MmrVisibilityMode;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.mmr.PlayerMmrViewData;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RpgTopMmrHudTest {
    /**
     * The player's help and MMR view data as they were before the test, set back afterwards
     * because both tests replace them.
     */
    private ProgressiveHelpData help;
    private PlayerMmrViewData view;
    /**
     * Created fresh in each setup and removed after each test, so every test starts with the same
     * two entries.
     */
    private Objective objective;

    /**
     * The panel is drawn through the vanilla scoreboard element, so that element is the one
     * rendered; only the text after the record's first two spaces is kept.
     */
    private static List<String> drawn() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        HudElementRegistry.elements().get(VanillaHudElements.SCOREBOARD).extractRenderState(graphics, new DeltaTracker(1.0F));
        return graphics.drawn().stream().filter(line -> line.startsWith("text ")).map(line -> line.split(" ", 3)[2]).toList();
    }

    private static void mode(MmrVisibilityMode mode) {
        // Only the mode changes between calls; every other value in the view data stays fixed.
        client().player.setAttached(PlayerMmrAttachments.PLAYER_MMR_VIEW, new PlayerMmrViewData(PlayerMmrViewData.CURRENT_SCHEMA_VERSION, true, 1500, 20, 10, true, mode, 1L));
    }

    @BeforeEach
    void sidebar() {
        Minecraft mc = client();
        // An open inventory hides the panel, so setup starts with no screen.
        mc.setScreenAndShow(null);
        help = ProgressiveHelpAttachments.get(mc.player);
        view = PlayerMmrAttachments.get(mc.player);
        Scoreboard scoreboard = mc.level.getScoreboard();
        objective = scoreboard.addObjective("rpg_mmr_top", ObjectiveCriteria.DUMMY, Component.literal("Top"), ObjectiveCriteria.RenderType.INTEGER, false, null);
        scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
        // Ana has the lower score and is added first, so the expected order can only come from
        // ranking by score, not by insertion.
        scoreboard.getOrCreatePlayerScore(ScoreHolder.forNameOnly("Ana"), objective).set(1500);
        scoreboard.getOrCreatePlayerScore(ScoreHolder.forNameOnly("Beto"), objective).set(1800);
    }

    @AfterEach
    void restore() {
        Minecraft mc = client();
        // The sidebar slot is cleared before its objective is removed.
        mc.level.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, null);
        mc.level.getScoreboard().removeObjective(objective);
        mc.player.setAttached(ProgressiveHelpAttachments.PROGRESSIVE_HELP, help);
        mc.player.setAttached(PlayerMmrAttachments.PLAYER_MMR_VIEW, view);
        mc.setScreenAndShow(null);
    }

    @Test
    void compactPanelRanksEntriesOnceTheTopicIsUnlocked() {
        Minecraft mc = client();
        mode(MmrVisibilityMode.COMPACT);
        // With fresh help data the MMR topic is still locked, so even compact mode draws nothing.
        mc.player.setAttached(ProgressiveHelpAttachments.PROGRESSIVE_HELP, ProgressiveHelpData.initial());
        assertTrue(drawn().isEmpty(), () -> drawn().toString());
        mc.player.setAttached(ProgressiveHelpAttachments.PROGRESSIVE_HELP, ProgressiveHelpData.initial().unlock(HelpTopic.MMR, true));
        // Each entry takes two text lines, its rank and name then its score: Beto's 1800 ranks
        // first and Ana's 1500 second, under the fixed title.
        assertEquals(List.of("TOP MMR RPG", "1. Beto", "1800", "2. Ana", "1500"), drawn());
    }

    @Test
    void hideModeAndTheOpenInventoryDrawNothing() {
        Minecraft mc = client();
        mc.player.setAttached(ProgressiveHelpAttachments.PROGRESSIVE_HELP, ProgressiveHelpData.initial().unlock(HelpTopic.MMR, true));
        // The topic is unlocked here, so the empty result comes from hide mode alone.
        mode(MmrVisibilityMode.HIDE);
        assertTrue(drawn().isEmpty(), () -> drawn().toString());
        mode(MmrVisibilityMode.COMPACT);
        // Compact mode with the topic unlocked draws the panel without a screen, so the empty
        // result comes from the open inventory.
        mc.setScreenAndShow(new InventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(), Component.literal("Inventario")));
        assertTrue(drawn().isEmpty(), () -> drawn().toString());
    }
}
