/*
 * Draws a small panel in the bottom-left corner that rates how well the main-hand item mines the
 * block under the crosshair. On each HUD pass, extract() stops unless a world is loaded, no screen
 * is open, the HUD is shown and the crosshair hits a block that isImportant accepts. It then
 * passes the block's hardness, its tool requirement, and the tool's correctness and speed to
 * MiningInsightRules.assess. draw() turns the outcome into three text lines and a border colour,
 * and sizes the panel to fit its text within clamped bounds.
 */
package dev.braritec.rpg.client.hud;

import dev.braritec.rpg.hud.MinimumHarvestTool;
import dev.braritec.rpg.hud.MiningInsightRules;

import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Tool-aware mining feedback for the block under the crosshair.
 */
public final class MiningInsightHud {
	private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("braritec_rpg", "mining_insight");
	private static final TagKey<Block> IMPORTANT_BLOCKS = TagKey.create(
			Registries.BLOCK,
			Identifier.fromNamespaceAndPath("braritec_rpg", "mining_insight"));
	/**
	 * Blocks in this set count as important even when they need no correct tool, as does anything
	 * in the mod's block tag.
	 */
	private static final Set<Block> VANILLA_IMPORTANT_BLOCKS = Set.of(
			Blocks.COAL_ORE,
			Blocks.DEEPSLATE_COAL_ORE,
			Blocks.IRON_ORE,
			Blocks.DEEPSLATE_IRON_ORE,
			Blocks.COPPER_ORE,
			Blocks.DEEPSLATE_COPPER_ORE,
			Blocks.GOLD_ORE,
			Blocks.DEEPSLATE_GOLD_ORE,
			Blocks.NETHER_GOLD_ORE,
			Blocks.REDSTONE_ORE,
			Blocks.DEEPSLATE_REDSTONE_ORE,
			Blocks.LAPIS_ORE,
			Blocks.DEEPSLATE_LAPIS_ORE,
			Blocks.DIAMOND_ORE,
			Blocks.DEEPSLATE_DIAMOND_ORE,
			Blocks.EMERALD_ORE,
			Blocks.DEEPSLATE_EMERALD_ORE,
			Blocks.NETHER_QUARTZ_ORE,
			Blocks.ANCIENT_DEBRIS,
			Blocks.OBSIDIAN,
			Blocks.CRYING_OBSIDIAN,
			Blocks.RESPAWN_ANCHOR,
			Blocks.BEACON,
			Blocks.ENCHANTING_TABLE,
			Blocks.ENDER_CHEST);

	private static final int X = 8;
	private static final int BOTTOM_MARGIN = 8;
	private static final int HEIGHT = 39;
	private static final int HORIZONTAL_PADDING = 6;
	private static final int BACKGROUND = 0xD0101016;
	private static final int TITLE = 0xFFFFD45A;
	private static final int MUTED = 0xFFC5C8CE;
	private static final int GOOD = 0xFF72E6A6;
	private static final int WARNING = 0xFFFFC857;
	private static final int BAD = 0xFFFF696F;

	private MiningInsightHud() {
	}

	public static void initialize() {
		HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, HUD_ID,
				(graphics, deltaTracker) -> extract(graphics));
	}

	private static void extract(GuiGraphicsExtractor graphics) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.gui.screen() != null || minecraft.gui.hud.isHidden()) {
			return;
		}
		HitResult hitResult = minecraft.hitResult;
		if (hitResult == null || hitResult.getType() != HitResult.Type.BLOCK) {
			return;
		}
		BlockHitResult blockHit = (BlockHitResult) hitResult;
		BlockState state = minecraft.level.getBlockState(blockHit.getBlockPos());
		if (!isImportant(state)) {
			return;
		}
		ItemStack tool = minecraft.player.getMainHandItem();
		MiningInsightRules.Outcome outcome = MiningInsightRules.assess(
				state.getDestroySpeed(minecraft.level, blockHit.getBlockPos()),
				state.requiresCorrectToolForDrops(),
				tool.isCorrectToolForDrops(state),
				tool.getDestroySpeed(state));
		draw(graphics, minecraft.font, state, tool, outcome);
	}

	private static boolean isImportant(BlockState state) {
		return state.requiresCorrectToolForDrops()
				|| VANILLA_IMPORTANT_BLOCKS.contains(state.getBlock())
				|| state.is(IMPORTANT_BLOCKS);
	}

	private static void draw(GuiGraphicsExtractor graphics, Font font, BlockState state, ItemStack tool, MiningInsightRules.Outcome outcome) {
		String title = state.getBlock().getName().getString();
		Component toolName = tool.isEmpty()
				? Component.translatable("hud.braritec_rpg.mining_insight.empty_hand")
				: tool.getHoverName();
		String toolLine = Component.translatable("hud.braritec_rpg.mining_insight.tool", toolName).getString();
		// For NO_DROPS, the line names the minimum tool from MinimumHarvestTool.required instead
		// of the generic outcome text; every other outcome uses resultKey.
		String result = outcome.name().equals("NO_DROPS")
				? Component.translatable("hud.braritec_rpg.mining_insight.required", MinimumHarvestTool.required(state)).getString()
				: Component.translatable(resultKey(outcome)).getString();
		int resultColor = resultColor(outcome);
		// The cap is 220, but it shrinks to the GUI width minus both side margins and never goes
		// below 96: a 320-wide GUI gives 220, a 150-wide one gives 134 and a 100-wide one gives
		// 96.
		int maximumWidth = Math.max(96, Math.min(220, graphics.guiWidth() - X * 2));
		int naturalWidth = Math.max(font.width(title), Math.max(font.width(toolLine), font.width(result))) + HORIZONTAL_PADDING * 2;
		// The panel is at least 142 wide unless the cap is smaller: on a 150-wide GUI even short
		// text gets 134, and longer text is cut down by ellipsize.
		int width = Math.min(maximumWidth, Math.max(142, naturalWidth));
		// The 39-pixel panel sits 8 pixels above the bottom edge, and its three lines sit at
		// offsets 4, 15 and 26 inside it.
		int y = graphics.guiHeight() - HEIGHT - BOTTOM_MARGIN;
		graphics.fill(X, y, X + width, y + HEIGHT, BACKGROUND);
		graphics.outline(X, y, width, HEIGHT, resultColor);
		graphics.text(font, ellipsize(font, title, width - HORIZONTAL_PADDING * 2), X + HORIZONTAL_PADDING, y + 4, TITLE, true);
		graphics.text(font, ellipsize(font, toolLine, width - HORIZONTAL_PADDING * 2), X + HORIZONTAL_PADDING, y + 15, MUTED, false);
		graphics.text(font, ellipsize(font, result, width - HORIZONTAL_PADDING * 2), X + HORIZONTAL_PADDING, y + 26, resultColor, false);
	}

	private static String resultKey(MiningInsightRules.Outcome outcome) {
		String key = switch (outcome) {
			case EFFICIENT_DROPS -> "efficient_drops";
			case INEFFICIENT_DROPS -> "inefficient_drops";
			case NO_DROPS -> "no_drops";
			case UNBREAKABLE -> "unbreakable";
		};
		return "hud.braritec_rpg.mining_insight." + key;
	}

	private static int resultColor(MiningInsightRules.Outcome outcome) {
		return switch (outcome) {
			case EFFICIENT_DROPS -> GOOD;
			// Sets both the border and the result-line colour: green for efficient drops, amber
			// for inefficient ones, and red when nothing drops or the block cannot be broken.
			case INEFFICIENT_DROPS -> WARNING;
			case NO_DROPS, UNBREAKABLE -> BAD;
		};
	}

	private static String ellipsize(Font font, String value, int maximumWidth) {
		// Text that fits is returned unchanged. Otherwise it is cut to the width left after
		// reserving room for the ellipsis, and that width is clamped at zero so a very narrow
		// limit yields just the ellipsis.
		if (font.width(value) <= maximumWidth) {
			return value;
		}
		String ellipsis = "\u2026";
		return font.plainSubstrByWidth(value, Math.max(0, maximumWidth - font.width(ellipsis))) + ellipsis;
	}
}
