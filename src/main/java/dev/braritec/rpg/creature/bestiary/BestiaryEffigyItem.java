/*
 * Spawns a BestiaryConstruct from a single-item effigy used on a block. It checks, in order, build
 * permission, the nearby troop limit, entity creation, free space with a sturdy floor, and finally
 * that the level accepts the entity. Each failure sends a categorised status notice on the troop
 * channel and keeps the item; only full success consumes it.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;

/** Places a creature of its kind next to the clicked face, within permission and troop limits. */
public final class BestiaryEffigyItem extends Item {
	private final BestiaryKind kind;

	public BestiaryEffigyItem(BestiaryKind kind, Properties properties) {
		// The stack size is forced to 1 whatever properties are passed in.
		super(properties.stacksTo(1));
		this.kind = kind;
	}

	@Override public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> out, TooltipFlag flag) {
		// The tooltip shows the kind's detail text and its troop cost against the cap of 24.
		out.accept(Component.translatable("bestiary.braritec_rpg." + kind.id + ".detail"));
		out.accept(Component.translatable("mastery.braritec_rpg.troop_cost",
			kind.troopCost, 24));
	}

	@Override public InteractionResult useOn(UseOnContext context) {
		// On the client there is no ServerPlayer, so it reports success and leaves placement to
		// the server.
		if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
		ServerLevel level = player.level();
		// The creature goes into the block next to the clicked face; clicking the top of a block
		// at y=64 places it at y=65.
		BlockPos at = context.getClickedPos().relative(context.getClickedFace());
		// Fortification hooks must be initialised and all four checks must pass; any refusal
		// becomes a single permission notice.
		if (!FortificationHooks.ready() || !FortificationHooks.get().build(player, at)
				|| !TerritoryCompatibility.allows(level, at, player.getUUID(), TerritoryCompatibility.Action.BUILD)
				|| !level.mayInteract(player, at)
				|| !player.mayUseItemAt(at, context.getClickedFace(), context.getItemInHand())) {
			ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").notice(player, "troop");
			return InteractionResult.FAIL;
		}
		// Counts troop-supported mobs in a box inflated by 32 around the target block. Placement
		// fails at 8 such mobs, or if their costs plus this kind's exceed 24; with 20 already
		// used, a cost-5 kind is refused (25 > 24).
		List<PathfinderMob> active = level.getEntitiesOfClass(PathfinderMob.class,
			new AABB(at).inflate(32.0), TroopBudget::supported);
		if (active.size() >= 8
				|| active.stream().mapToInt(TroopBudget::cost).sum() + kind.troopCost > 24) {
			new ActionStatus(ActionStatus.Category.INTERVENTION, "troop_capacity",
				Component.translatable("mastery.braritec_rpg.troop_capacity",
					8, 24, kind.troopCost))
				.notice(player, "troop");
			return InteractionResult.FAIL;
		}
		BestiaryConstruct creature = (BestiaryConstruct) BestiaryTypes.type(kind)
			.create(level, EntitySpawnReason.MOB_SUMMONED);
		if (creature == null) {
			ActionStatus.of(ActionStatus.Category.INTERVENTION, "troop_creation").notice(player, "troop");
			return InteractionResult.FAIL;
		}
		creature.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
		// The owner is set before the space checks, so the entity is already owned and persistent
		// when it is added.
		creature.owner(player.getUUID());
		// Needs a collision-free body and a block below whose top face is sturdy.
		if (!level.noCollision(creature) || !level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) {
			ActionStatus.of(ActionStatus.Category.INTERVENTION, "troop_space").notice(player, "troop");
			return InteractionResult.FAIL;
		}
		if (!level.addFreshEntity(creature)) {
			ActionStatus.of(ActionStatus.Category.INTERVENTION, "troop_creation").notice(player, "troop");
			return InteractionResult.FAIL;
		}
		// The item is consumed only after the entity has actually been added.
		context.getItemInHand().consume(1, player);
		return InteractionResult.SUCCESS;
	}
}
