/*
 * Serves beacon claims to the shared base-permission platform: builds views from the stored claim
 * state, finds the territory covering a position, forwards permission edits and charges
 * maintenance. at is the core lookup; territory and maintain both build on it, and maintain then
 * creates or renews a claim through BeaconClaimState while spending one held item.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.permissions.BasePanel;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.permissions.BaseRoles;

import java.util.HashMap;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class BeaconBaseAdapter implements BasePlatform.Backend {
	@Override
	public BasePlatform.View at(ServerLevel level, BlockPos core, boolean includingExpired) {
		var state = BeaconClaimState.get(level.getServer());
		long now = System.currentTimeMillis();
		// Including expired claims means scanning every stored claim for the exact dimension and
		// beacon position; otherwise only an active claim is returned.
		BeaconClaim claim = includingExpired
				? state.claims().stream().filter(candidate -> candidate.dimensionId().equals(BeaconClaimService.dimension(level))
						&& candidate.beaconPos().equals(core)).findFirst().orElse(null)
				: BeaconClaimService.activeClaim(level, core);
		if (claim == null) return null;
		// The bounds below run from pos - radius to pos + radius - 1; areaSize 32 at x = 100 gives
		// radius 16 and x from 84 to 115, 32 blocks.
		int radius = claim.areaSize() / 2;
		var roles = new HashMap<UUID, Integer>();
		// Only authorized players are put in the roles map; the owner is passed to the view
		// separately.
		for (var player : claim.authorizedIds()) roles.put(player, claim.permissionsFor(player));
		var siege = SiegeSessionState.get(level.getServer()).summary(claim.claimId(), now);
		MutableComponent status = siege.active()
				? BasePanel.text("siege_active", BasePanel.time(siege.expiresAtMillis() - now), siege.structureCount())
				: BasePanel.text("siege_none");
		return new BasePlatform.View(claim.beaconPos(), claim.ownerId(), claim.expiresAtMillis(),
				claim.activeAt(now) && BeaconPyramidGeometry.active(level, claim.beaconPos()),
				claim.beaconPos().getX() - radius,
				claim.beaconPos().getX() + radius - 1,
				claim.beaconPos().getZ() - radius,
				claim.beaconPos().getZ() + radius - 1,
				roles, status);
	}

	@Override
	public BasePlatform.View territory(ServerLevel level, BlockPos position) {
		// The position is first tried as an exact beacon core; failing that, the first stored
		// claim whose area contains it is viewed with expired claims included.
		var active = at(level, position, false);
		if (active != null) return active;
		BeaconClaim inactive = BeaconClaimState.get(level.getServer()).claims().stream()
				.filter(candidate -> candidate.contains(BeaconClaimService.dimension(level), position))
				.findFirst().orElse(null);
		return inactive == null ? null : at(level, inactive.beaconPos(), true);
	}

	@Override
	public boolean edit(ServerPlayer actor, BlockPos core, UUID target, int expectedMask, int requestedMask) {
		return BeaconClaimState.get(actor.level().getServer()).permissions(actor.getUUID(), target,
				BeaconClaimService.dimension(actor.level()), core, System.currentTimeMillis(), expectedMask, requestedMask).succeeded();
	}

	@Override
	public long duration(ItemStack material) {
		return BeaconClaimService.durationFor(material);
	}

	@Override
	public long maximum(ServerLevel level) {
		// Converts hours to milliseconds at 3,600,000 per hour, so 48 hours gives 172,800,000.
		return RpgServerConfigService.current(level.getServer()).siege().maximumPrepaidMaintenanceHours() * 3_600_000L;
	}

	@Override
	public Component maintain(ServerPlayer actor, BlockPos core) {
		ServerLevel level = actor.level();
		var view = at(level, core, true);
		var stack = actor.getMainHandItem();
		long duration = duration(stack);
		long now = System.currentTimeMillis();
		// An expired claim owned by someone else is treated as absent, so the actor takes the
		// create path below instead of renewing.
		if (view != null && view.expires() <= now && !view.owner().equals(actor.getUUID())) view = null;
		// Any remaining view requires the actor's mask to pass BaseRoles.has with 4, otherwise
		// admin_required is returned.
		if (view != null && !BaseRoles.has(view.mask(actor.getUUID()), 4))
			return BasePanel.text("admin_required");
		// Checks run in order material, beacon validity, observed area; the first failure decides
		// the message and nothing is spent.
		if (duration <= 0L) return BasePanel.text("material_required");
		if (!BeaconClaimService.validBeacon(level, core)) return BasePanel.text("active_required");
		OptionalInt area = BeaconPyramidGeometry.observedArea(level, core);
		if (area.isEmpty())
			return Component.translatable("progress.braritec_rpg.claim.area_unobserved");
		var state = BeaconClaimState.get(level.getServer());
		// Creating uses the observed area and the actor as owner; renewing keeps the original
		// owner and does not pass the area.
		BeaconClaimState.Result result = view == null ? state.create(BeaconClaimService.dimension(level), core, actor.getUUID(), now, duration, area.getAsInt())
				: state.renew(view.owner(), BeaconClaimService.dimension(level), core, now, duration);
		if (!result.succeeded()) return BasePanel.text("no_spend",
				Component.translatable(BeaconProtectionNetworking.failureKey(result.status())));
		// The item is taken only after the state change succeeds, and creative players keep it.
		if (!actor.isCreative()) stack.shrink(1);
		return BasePanel.text("maintained", BasePanel.time(duration));
	}
}
