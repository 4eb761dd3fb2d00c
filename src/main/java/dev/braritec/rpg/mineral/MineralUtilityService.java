/*
 * Wires two mineral effects into the server once. The first is a block-use handler that lets a
 * player use rock salt on a salt lick to heal, age and call nearby animals. The second is a
 * periodic per-player pass that adds a break-speed bonus while the main-hand item is reinforced.
 * initialize must run before either works, and it is guarded so repeated calls register nothing
 * twice. The tick pass keeps the bonus in step with the held item by adding, replacing or removing
 * a modifier under one fixed identifier.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;

import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.AABB;

public final class MineralUtilityService {
	/**
	 * A fixed modifier id, so each pass can find and remove the bonus without keeping any
	 * per-player state.
	 */
	private static final Identifier STARSTEEL_MINING = FantasyMineralContent.id("starsteel_mining_speed");
	/**
	 * Set under the class lock in initialize; later calls return early, so the listeners are never
	 * registered twice.
	 */
	private static boolean initialized;

	private MineralUtilityService() {
	}

	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
				return InteractionResult.PASS;
			}
			// Both the clicked block and the held item must match. Anything else returns PASS so
			// other use handlers still get the click.
			if (!level.getBlockState(hit.getBlockPos()).is(FantasyMineralContent.SALT_LICK)
				|| !player.getItemInHand(hand).is(FantasyMineralContent.ROCK_SALT)) {
				return InteractionResult.PASS;
			}
			if (!LivingTools.access(serverPlayer, hit.getBlockPos(), false)) {
				return InteractionResult.FAIL;
			}
			BeaconClaim claim = BeaconClaimService.activeClaim(serverPlayer.level(), hit.getBlockPos());
			if (claim != null && !claim.isAuthorized(serverPlayer.getUUID())) {
				return InteractionResult.FAIL;
			}
			// inflate(8.0) grows the one-block box by 8 on every side, giving a 17-block cube
			// centred on the lick.
			List<Animal> animals = level.getEntitiesOfClass(
				Animal.class, new AABB(hit.getBlockPos()).inflate(8.0), LivingEntity::isAlive
			);
			int affected = 0;
			for (Animal animal : animals) {
				// At most 12 animals are affected per use; the order of the entity list decides
				// which ones.
				if (affected >= 12) {
					break;
				}
				// Each animal's own position is checked too, so animals on protected ground are
				// skipped even when the lick itself is accessible.
				if (!LivingTools.access(serverPlayer, animal.blockPosition(), false)) {
					continue;
				}
				animal.heal(2.0F);
				// ageUp is called only for animals whose age is not 0.
				if (animal.getAge() != 0) {
					animal.ageUp(60);
				}
				animal.getNavigation().moveTo(hit.getBlockPos().getX() + 0.5, hit.getBlockPos().getY() + 1.0,
					hit.getBlockPos().getZ() + 0.5, 1.0);
				affected++;
			}
			// Salt is used only when at least one animal was affected, and never in creative; with
			// none affected the result is PASS.
			if (!player.isCreative() && affected > 0) {
				player.getItemInHand(hand).shrink(1);
			}
			return affected > 0 ? InteractionResult.SUCCESS_SERVER : InteractionResult.PASS;
		});
		RpgServerTickCoordinator.register("forest_minerals", 10, server -> {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				applyStarsteelMining(player);
			}
		});
		BraritecRpgMod.LOGGER.info("Utilidades laterales de minerales Forest registradas.");
	}

	private static void applyStarsteelMining(ServerPlayer player) {
		var attribute = player.getAttribute(Attributes.BLOCK_BREAK_SPEED);
		if (attribute == null) {
			return;
		}
		// A reinforced main-hand item gives 0.10 with ADD_MULTIPLIED_BASE, which adds 10% of the
		// base: a base break speed of 1.0 becomes 1.1.
		double amount = MineralItemData.reinforced(player.getMainHandItem()) ? 0.10 : 0.0;
		AttributeModifier current = attribute.getModifier(STARSTEEL_MINING);
		if (amount == 0.0) {
			if (current != null) {
				attribute.removeModifier(STARSTEEL_MINING);
			}
			return;
		}
		// Compared with a tolerance, so an identical modifier is left alone instead of being
		// swapped on every pass.
		if (current != null && Math.abs(current.amount() - amount) < 0.000001) {
			return;
		}
		// Removed first so that a stale amount is replaced. The modifier is transient, so it is
		// not saved with the player, and later passes apply it again.
		attribute.removeModifier(STARSTEEL_MINING);
		attribute.addOrUpdateTransientModifier(new AttributeModifier(
			STARSTEEL_MINING, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
		));
	}
}
