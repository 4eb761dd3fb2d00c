/*
 * Splits each frame's health-bar work between two Fabric callbacks. The extraction callback scans
 * the entities being rendered and filters them through EnemyHealthBarPolicy and the frustum check.
 * For each one that passes, it records position, height, health and name-row count, keeps the
 * nearest twelve, and stores them on the level render state under BARS. The submit callback reads
 * that list back and translates the pose stack to each entity relative to the camera before
 * passing it to EnemyHealthBarPainter. The stored snapshot is the only state the two phases share.
 */
package dev.braritec.rpg.client.healthbar;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.enemy.healthbar.EnemyHealthBarPolicy;
import dev.braritec.rpg.hud.StatusValue;
import dev.braritec.rpg.identity.MobMmrIdentityAttachments;
import dev.braritec.rpg.identity.MobMmrNameRules;
import dev.braritec.rpg.identity.MobMmrPublicIdentity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Extracts a bounded enemy-status snapshot and submits it during level rendering. */
public final class EnemyHealthBarRenderer {
	/**
	 * This is the limit on bars per frame; when more qualify, the nearest by squared distance are
	 * kept.
	 */
	private static final int MAX_VISIBLE_BARS = 12;

	private static final RenderStateDataKey<List<EnemyHealthBarSnapshot>> BARS =
			RenderStateDataKey.create(() -> "braritec_rpg:enemy_health_bars");

	private EnemyHealthBarRenderer() {}

	public static void initialize() {
		// Both callbacks are needed, because collectSubmits draws only what extract stored for the
		// frame.
		LevelExtractionEvents.END_EXTRACTION.register(EnemyHealthBarRenderer::extract);
		LevelRenderEvents.COLLECT_SUBMITS.register(EnemyHealthBarRenderer::collectSubmits);
	}

	private static void extract(LevelExtractionContext context) {
		Minecraft minecraft = Minecraft.getInstance();
		// When there is no player, the HUD is hidden or a container screen is open, an empty list
		// is stored so the render phase submits nothing.
		if (minecraft.player == null || minecraft.gui.hud.isHidden() || minecraft.gui.screen() instanceof AbstractContainerScreen) {
			context.levelState().setData(BARS, List.of());
			return;
		}

		Vec3 camera = context.camera().position();
		// The partial tick interpolates both positions and the visibility test, so bars follow the
		// models as they are drawn between ticks.
		float delta = context.deltaTracker().getGameTimeDeltaPartialTick(false);
		List<EnemyHealthBarSnapshot> candidates = new ArrayList<>();
		for (Entity entity : context.level().entitiesForRendering()) {
			if (!(entity instanceof LivingEntity living) || !EnemyHealthBarPolicy.supportsEntityClass(entity.getClass())) {
				continue;
			}

			Vec3 position = living.getPosition(delta);
			double distanceSquared = position.distanceToSqr(camera);
			double health = living.getHealth();
			double maximumHealth = living.getMaxHealth();
			// The policy weighs liveness, removal, invisibility to the local player, whether the
			// entity carries a passenger, distance and health; the first argument is always false
			// at this call.
			if (!EnemyHealthBarPolicy.shouldExtract(
					false,
					living.isAlive(),
					living.isRemoved(),
					living.isInvisibleTo(minecraft.player),
					living.isVehicle(),
					distanceSquared,
					health,
					maximumHealth)) {
				continue;
			}
			// Entities outside the camera's cull frustum are skipped, using the same visibility
			// test the level extractor applies.
			if (!minecraft.levelExtractor.isEntityVisible(
					entity,
					context.camera().getCullFrustum(),
					camera.x,
					camera.y,
					camera.z,
					delta,
					Util.toMillis(minecraft.options.chunkSectionFadeInTime().get()))) {
				continue;
			}

			MobMmrPublicIdentity publicIdentity =
					MobMmrIdentityAttachments.publicView(living);
			String vanillaName = living.getCustomName() == null ? "" : living.getCustomName().getString();
			// One row is counted when a public identity exists. A second counts when the vanilla
			// custom name is a distinct manual nickname, or, with no identity, when the entity has
			// a custom name or shows its name. An identity plus a distinct nickname gives 2, which
			// lifts the bar 0.9 blocks in the painter.
			int occupiedRows = publicIdentity == null ? 0 : 1;
			boolean manualRowVisible = publicIdentity == null
					? living.hasCustomName() || living.shouldShowName()
					: MobMmrNameRules.distinctManualNickname(publicIdentity.generatedName(), vanillaName);
			if (manualRowVisible) {
				occupiedRows++;
			}
			candidates.add(new EnemyHealthBarSnapshot(
					position,
					living.getBbHeight(),
					new StatusValue(health, maximumHealth),
					occupiedRows,
					distanceSquared));
		}
		// Candidates are sorted nearest first and cut to MAX_VISIBLE_BARS; List.copyOf stores an
		// unmodifiable list rather than the working ArrayList.
		candidates.sort(Comparator.comparingDouble(EnemyHealthBarSnapshot::distanceSquared));
		context.levelState().setData(BARS, List.copyOf(candidates.subList(0, Math.min(MAX_VISIBLE_BARS, candidates.size()))));
	}

	private static void collectSubmits(LevelRenderContext context) {
		Minecraft minecraft = Minecraft.getInstance();
		// The HUD and container-screen check is repeated at draw time.
		if (minecraft.gui.hud.isHidden() || minecraft.gui.screen() instanceof AbstractContainerScreen) {
			return;
		}
		CameraRenderState camera = context.levelState().cameraRenderState;
		// A camera position is required because each bar is placed relative to camera.pos.
		if (camera == null || !camera.initialized || camera.pos == null) {
			return;
		}
		// An empty default covers frames where extract stored nothing.
		List<EnemyHealthBarSnapshot> bars = context.levelState().getDataOrDefault(BARS, List.of());
		if (bars.isEmpty()) {
			return;
		}

		Vec3 cameraPosition = camera.pos;
		PoseStack poseStack = context.poseStack();
		SubmitNodeCollector nodes = context.submitNodeCollector();
		for (EnemyHealthBarSnapshot bar : bars) {
			poseStack.pushPose();
			try {
				// Subtracting the camera position gives the camera-relative origin the painter
				// builds on; push and pop keep each bar's translation separate.
				poseStack.translate(
						bar.position().x - cameraPosition.x,
						bar.position().y - cameraPosition.y,
						bar.position().z - cameraPosition.z);
				EnemyHealthBarPainter.submit(
						poseStack, nodes, camera, minecraft.font, bar.health(), bar.height(), bar.nameLines());
			} finally {
				poseStack.popPose();
			}
		}
	}

	/**
	 * height is the entity's bounding-box height, used as the painter's nametagHeight;
	 * distanceSquared is used only for sorting.
	 */
	private record EnemyHealthBarSnapshot(
			Vec3 position, float height, StatusValue health, int nameLines, double distanceSquared) {}
}
