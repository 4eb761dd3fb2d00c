/*
 * Lets the owner saddle, ride and steer llamas, goats and polar bears, while first giving
 * nautiluses a one-time migration and the bond system a chance to claim a click. Saddled, owned
 * mobs of these species go into an in-memory registry by UUID. Entries come from entity loads and
 * successful saddling, and leave on unload, server stop, death or removal. The entity-use handler
 * sets up ownership and mounting. A per-tick job then turns each owner-rider's forward input and
 * look direction into a navigation target for the mount. initialize must run once before any of
 * this is active; later calls do nothing.
 */
package dev.braritec.rpg.companion;

import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.industry.voyage.VoyageMounts;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class NeutralMountService {
	/**
	 * Registry ids of the species this service steers itself. The load check, the interaction
	 * check and the per-tick profile check all compare against this set.
	 */
	private static final Set<String> CUSTOM_CONTROL = Set.of(
		"minecraft:llama",
		"minecraft:goat",
		"minecraft:polar_bear"
	);
	/**
	 * Mounts currently steered each tick, keyed by entity UUID. Only the server-thread callbacks
	 * registered below write to it.
	 */
	private static final Map<UUID, Mob> TRACKED = new HashMap<>();
	/**
	 * Guards initialize so the listeners and the tick job are registered only once.
	 */
	private static boolean initialized;

	private NeutralMountService() {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;

		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			if (entity instanceof AbstractNautilus nautilus) {
				migrateNautilus(nautilus);
			}
			// A mob is tracked again on load only if it already has companion data and the saddle
			// flag. Unsaddled or unowned mobs wait until a player saddles them.
			if (entity instanceof Mob mob && customControl(mob)
				&& mob.getAttached(CompanionAttachments.DATA) != null
				&& mob.getAttachedOrElse(CompanionAttachments.RPG_SADDLED, false)) {
				TRACKED.put(mob.getUUID(), mob);
			}
		});
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> TRACKED.remove(entity.getUUID()));
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> TRACKED.clear());

		UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
			if (!(player instanceof ServerPlayer serverPlayer) || !(entity instanceof Mob mount)) {
				return InteractionResult.PASS;
			}
			// Nautiluses are only migrated here and never handled as neutral mounts, so the
			// vanilla interaction still runs.
			if (mount instanceof AbstractNautilus nautilus) {
				migrateNautilus(nautilus);
				return InteractionResult.PASS;
			}
			// The bond system gets the click before any mount logic. If it consumes the click, no
			// saddling or riding happens.
			if (BondService.interact(serverPlayer, entity, hand)) {
				return InteractionResult.SUCCESS;
			}

			String species = BuiltInRegistries.ENTITY_TYPE.getKey(mount.getType()).toString();
			if (!CUSTOM_CONTROL.contains(species)) {
				return InteractionResult.PASS;
			}
			// Baby variants of the supported species cannot be saddled or ridden.
			if (mount instanceof AgeableMob ageable && ageable.isBaby()) {
				return InteractionResult.PASS;
			}
			CompanionData data = mount.getAttached(CompanionAttachments.DATA);
			if (serverPlayer.getItemInHand(hand).is(Items.SADDLE)) {
				// Another player's companion cannot be saddled. FAIL stops the interaction instead
				// of passing it on.
				if (data != null && !data.ownerId().equals(serverPlayer.getUUID())) {
					return InteractionResult.FAIL;
				}
				if (data == null) {
					mount.setAttached(CompanionAttachments.DATA, CompanionData.generated(serverPlayer.getUUID(), mount.getUUID()));
				}
				// Saddling applies only once. Clicking an already saddled mount with a saddle
				// still returns SUCCESS, but no saddle is consumed and no message is sent.
				if (!mount.getAttachedOrElse(CompanionAttachments.RPG_SADDLED, false)) {
					mount.setAttached(CompanionAttachments.RPG_SADDLED, true);
					TRACKED.put(mount.getUUID(), mount);
					if (!serverPlayer.isCreative()) {
						serverPlayer.getItemInHand(hand).shrink(1);
					}
					serverPlayer.sendSystemMessage(Component.literal("Montura vinculada y ensillada."));
				}
				return InteractionResult.SUCCESS;
			}
			// A plain right-click mounts only when the clicker owns the mob, it is saddled, it has
			// no passenger and the player is not sneaking. Sneaking lets the click fall through to
			// other handlers.
			if (data != null
				&& data.ownerId().equals(serverPlayer.getUUID())
				&& mount.getAttachedOrElse(CompanionAttachments.RPG_SADDLED, false)
				&& mount.getPassengers().isEmpty()
				&& !serverPlayer.isShiftKeyDown()) {
				return serverPlayer.startRiding(mount, true, true)
					? InteractionResult.SUCCESS
					: InteractionResult.FAIL;
			}
			return InteractionResult.PASS;
		});
		RpgServerTickCoordinator.register("neutral_mount_control", 1, server -> {
			// Iterates over a copy because both this loop and tickMount can remove entries while
			// it runs.
			for (var entry : Map.copyOf(TRACKED).entrySet()) {
				Mob mount = entry.getValue();
				if (mount.isRemoved() || !mount.isAlive()) {
					TRACKED.remove(entry.getKey());
					continue;
				}
				tickMount(mount);
			}
		});
	}

	/**
	 * Hands a saddled, owned nautilus to VoyageMounts.legacy. The local saddle flag is cleared
	 * only when that call returns true, so a failed hand-off is retried on the next load or click.
	 */
	public static void migrateNautilus(final AbstractNautilus nautilus) {
		CompanionData legacy = nautilus.getAttached(CompanionAttachments.DATA);
		if (legacy != null
			&& nautilus.getAttachedOrElse(CompanionAttachments.RPG_SADDLED, false)
			&& VoyageMounts.legacy(nautilus, legacy.ownerId(), true)) {
			nautilus.setAttached(CompanionAttachments.RPG_SADDLED, false);
		}
	}

	/**
	 * Steers the mount toward a point six blocks ahead along the rider's horizontal look, or 2.7
	 * blocks behind when reversing. For example, a look vector of (0.6, 0, 0.8) with forward input
	 * gives a target of x+3.6, z+4.8.
	 */
	private static void tickMount(final Mob mount) {
		if (!(mount.getFirstPassenger() instanceof ServerPlayer rider)) {
			return;
		}
		CompanionData data = mount.getAttached(CompanionAttachments.DATA);
		// A rider who is not the recorded owner is dismounted on the next tick, whatever path put
		// them in the saddle.
		if (data == null || !data.ownerId().equals(rider.getUUID())) {
			rider.stopRiding();
			return;
		}
		double input = rider.zza;
		// Forward input within 0.05 of zero counts as idle. The current path is dropped so the
		// mount stops instead of finishing its last target.
		if (Math.abs(input) < 0.05) {
			mount.getNavigation().stop();
			return;
		}
		Vec3 look = rider.getLookAngle();
		NeutralMountCatalog.Profile profile = NeutralMountCatalog.forSpecies(
			BuiltInRegistries.ENTITY_TYPE.getKey(mount.getType()).toString()
		);
		// A species without a catalog profile, or one whose profile id is not custom-controlled,
		// is dismounted and dropped from tracking entirely.
		if (profile == null || !CUSTOM_CONTROL.contains(profile.speciesId())) {
			rider.stopRiding();
			TRACKED.remove(mount.getUUID());
			return;
		}
		// The floor of 0.001 keeps the division finite when the rider looks straight up or down.
		double horizontal = Math.max(0.001, Math.sqrt(look.x * look.x + look.z * look.z));
		double direction = input >= 0.0 ? 1.0 : -0.45;
		double distance = 6.0 * direction;
		mount.setYRot(rider.getYRot());
		// Only water-locomotion mounts get a vertical offset (look.y times 3). The speed grows by
		// 1% per speedGene point, so a gene of 20 gives 1.2.
		mount.getNavigation().moveTo(
			mount.getX() + look.x / horizontal * distance,
			mount.getY() + (profile.locomotion() == NeutralMountCatalog.Locomotion.WATER ? look.y * 3.0 : 0.0),
			mount.getZ() + look.z / horizontal * distance,
			1.0 + data.speedGene() * 0.01
		);
	}

	/**
	 * Checks the mob's registry id against CUSTOM_CONTROL. Only the entity-load handler uses it.
	 */
	private static boolean customControl(final Mob mob) {
		return CUSTOM_CONTROL.contains(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
	}
}
