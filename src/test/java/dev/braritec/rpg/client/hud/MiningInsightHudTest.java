/*
 * Checks the mining insight panel: aiming at an important block (obsidian) draws the panel with the
 * block's name and the tool and result lines, while an ordinary block, no aimed block or an open
 * screen draws nothing.
 */
package dev.braritec.rpg.client.hud;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MiningInsightHudTest {
    /**
     * One fixed position shared by aimAt and restore, so the block a test places is the same block
     * the cleanup turns back into air.
     */
    private static final BlockPos BLOCK = new BlockPos(2220, 64, 2220);

    /**
     * Renders only the mining_insight HUD element into a 427x240 canvas and returns the text it
     * drew. Each text record is split on its first two spaces and only the rest is kept, so a
     * record "text a b c" yields "b c".
     */
    private static List<String> aimAt(BlockState state) {
        Minecraft mc = client();
        mc.level.setBlock(BLOCK, state, Block.UPDATE_ALL);
        // The crosshair target is set directly, not ray-traced, so the panel sees the block's top
        // face hit whatever the player is actually looking at.
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(BLOCK), Direction.UP, BLOCK, false);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        HudElementRegistry.elements().get(Identifier.fromNamespaceAndPath("braritec_rpg", "mining_insight")).extractRenderState(graphics, new DeltaTracker(1.0F));
        return graphics.drawn().stream().filter(line -> line.startsWith("text ")).map(line -> line.split(" ", 3)[2]).toList();
    }

    @AfterEach
    void restore() {
        // Clears the aim, removes the block and closes any screen, so the pause screen opened in
        // the test cannot hide the panel in later tests.
        Minecraft mc = client();
        mc.hitResult = null;
        mc.level.setBlock(BLOCK, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        mc.setScreenAndShow(null);
    }

    @Test
    void importantBlockShowsThePanelAndOrdinaryBlocksNothing() {
        // The panel draws nothing while a screen is open, so the test starts with none.
        client().setScreenAndShow(null);
        List<String> lines = aimAt(Blocks.OBSIDIAN.defaultBlockState());
        // Three lines are expected, in order: the block's name, the tool line and the result line.
        // The supplier prints the lines only when the check fails.
        assertEquals(3, lines.size(), lines::toString);
        assertEquals("block.minecraft.obsidian", lines.get(0));
        // Only key prefixes are compared, so the arguments inside each line may change without
        // breaking the test.
        assertTrue(lines.get(1).startsWith("hud.braritec_rpg.mining_insight.t") && lines.get(2).startsWith("hud.braritec_rpg.mining_insight.r"), lines::toString);
        assertTrue(aimAt(Blocks.DIRT.defaultBlockState()).isEmpty());
        // Screen is abstract, so an empty anonymous subclass stands for any open screen; with it
        // open, the obsidian that drew three lines above draws none.
        client().setScreenAndShow(new Screen(Component.literal("Pausa")) { });
        assertTrue(aimAt(Blocks.OBSIDIAN.defaultBlockState()).isEmpty());
    }
}
