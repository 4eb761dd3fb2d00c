/*
 * A spawn-egg item tied to one MobEggCatalog entry that builds its name and tooltip from the
 * entry's context, profile and variant, and places mobs only for creative players on the server.
 * Placement goes to CreativeMobContexts.place, either beside the clicked block face or, for water
 * entries used in the air, at the water source being aimed at.
 */
package dev.braritec.rpg.industry.forging;

import dev.braritec.rpg.spawn.ArmorSpawnDirector;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ForestSpawnEgg extends SpawnEggItem {
	/**
	 * The catalog entry that drives naming, tooltips and placement for every stack of this item.
	 */
	public final MobEggCatalog.Entry entry;
	public ForestSpawnEgg(MobEggCatalog.Entry entry, Item.Properties properties) { super(properties); this.entry = entry; }
	@Override public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> lines, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, lines, flag);
		// Only entities in this namespace whose path starts with forest_ get the extra bestiary
		// lines; all others keep just the inherited tooltip.
		if (!entry.entity().startsWith("braritec_rpg:forest_")) return;
		// Keeps the "forest_" prefix; only the namespace is stripped
		var profile = entry.entity().substring("braritec_rpg:".length());
		lines.accept(Component.translatable("bestiary.braritec_rpg." + profile + ".detail"));
		if (entry.variant().equals("RESONANT_VETERAN")) lines.accept(Component.translatable("bestiary.braritec_rpg." + profile + ".veteran"));
	}
	@Override public Component getName(ItemStack stack) {
		Component name = entry.context() == MobEggCatalog.Context.REGIONAL_BOSS
				? Component.translatable("encounter.braritec_rpg.name." + entry.profile())
				: entry.context() == MobEggCatalog.Context.BONE_GUARDIAN ? MobEggCatalog.text("bone_name")
				: entry.type().getDescription();
		// A non-empty profile replaces the base name, except for bosses, whose profile already
		// chose it. Example: an ECOS_COMPANION entry with profile x and variant REINFORCED becomes
		// the canonical x name, wrapped by companion_name, then reinforced_name, then the outer
		// name key.
		if (!entry.profile().isEmpty() && entry.context() != MobEggCatalog.Context.REGIONAL_BOSS) {
			name = Component.translatable("canonical.braritec_rpg." + entry.profile());
		}
		if (entry.context() == MobEggCatalog.Context.ECOS_COMPANION) name = MobEggCatalog.text("companion_name", name);
		if (!entry.variant().isEmpty()) {
			// Any non-empty variant other than REINFORCED, RESONANT_VETERAN included, takes the
			// veteran label.
			name = ArmorSpawnDirector.text(entry.variant().equals("REINFORCED")
					? "reinforced_name" : "veteran_name", name);
		}
		return MobEggCatalog.text("name", name);
	}
	@Override public InteractionResult useOn(UseOnContext context) {
		// When the player is not a ServerPlayer, the call only reports SUCCESS and nothing is
		// placed.
		if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
		if (!player.isCreative()) {
			player.sendOverlayMessage(MobEggCatalog.text("mode"));
			return InteractionResult.FAIL;
		}
		// The mob goes into the block next to the clicked face, not into the clicked block itself.
		return CreativeMobContexts.place(player, context.getClickedPos().relative(context.getClickedFace()), entry)
				? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
	}
	@Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
		if (!sp.isCreative()) {
			sp.sendOverlayMessage(MobEggCatalog.text("mode"));
			return InteractionResult.FAIL;
		}
		if (entry.context() == MobEggCatalog.Context.WATER) {
			// SOURCE_ONLY lets the ray stop on water source blocks, so a water entry can be placed
			// by aiming at open water; the hit block position itself is used.
			BlockHitResult hit = Item.getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
			if (hit.getType() == HitResult.Type.BLOCK) {
				return CreativeMobContexts.place(sp, hit.getBlockPos(), entry)
						? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
			}
		}
		// Creative players reach this line with a non-water entry, or when the ray hits no block,
		// and get the creative_only notice with PASS.
		sp.sendOverlayMessage(MobEggCatalog.text("creative_only"));
		return InteractionResult.PASS;
	}
}
