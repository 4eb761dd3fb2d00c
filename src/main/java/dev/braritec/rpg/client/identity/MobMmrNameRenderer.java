/*
 * Draws gold floating labels above mobs that have a public MMR identity, working across two render
 * phases. During level extraction it gathers the nearest visible qualifying mobs, at most 12, into
 * plain snapshots stored on the level render state under NAMES. During submit collection it reads
 * those snapshots back and submits one name tag per mob, translated relative to the camera.
 * Because position, height and name are copied into the snapshot, the submit phase reads no entity
 * state.
 */
package dev.braritec.rpg.client.identity;

import com.mojang.blaze3d.vertex.PoseStack;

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
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class MobMmrNameRenderer {
    /**
     * The limit is applied after sorting by distance, so the nearest mobs are the ones kept.
     */
    private static final int MAX_VISIBLE_NAMES = 12;
    /**
     * The render-state key that `extract` writes and `collectSubmits` reads back.
     */
    private static final RenderStateDataKey<List<NameSnapshot>> NAMES =
            RenderStateDataKey.create(() -> "braritec_rpg:mob_mmr_names");
    private static final float BASE_OFFSET = 0.0F;
    /**
     * Added height, used only when the mob's custom name differs from its generated name according
     * to `distinctManualNickname`.
     */
    private static final float MANUAL_NICKNAME_OFFSET = 0.25F;

    private MobMmrNameRenderer() {
    }

    public static void initialize() {
        LevelExtractionEvents.END_EXTRACTION.register(MobMmrNameRenderer::extract);
        LevelRenderEvents.COLLECT_SUBMITS.register(MobMmrNameRenderer::collectSubmits);
    }

    private static void extract(LevelExtractionContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.gui.hud.isHidden()) {
            // Stores an explicit empty list when there is no player or the HUD is hidden, so the
            // submit phase draws nothing.
            context.levelState().setData(NAMES, List.of());
            return;
        }
        Vec3 cameraPosition = context.camera().position();
        // One partial tick is used for both the interpolated position and the culling test, so the
        // label matches the frame being drawn.
        float partialTick = context.deltaTracker().getGameTimeDeltaPartialTick(false);

        List<NameSnapshot> snapshots = new ArrayList<>();
        for (Entity entity : context.level().entitiesForRendering()) {
            // Skips non-mobs, dead or removed mobs, and mobs invisible to the local player.
            if (!(entity instanceof Mob mob) || !mob.isAlive() || mob.isRemoved() || mob.isInvisibleTo(minecraft.player)) {
                continue;
            }
            MobMmrPublicIdentity identity = MobMmrIdentityAttachments.publicView(mob);
            if (identity == null) {
                continue;
            }
            Vec3 position = mob.getPosition(partialTick);
            double distanceSquared = position.distanceToSqr(cameraPosition);
            // Both the distance rule (on squared distance) and the level extractor's frustum
            // visibility test must pass.
            if (!MobMmrNameRules.isWithinRenderDistance(distanceSquared)
                    || !minecraft.levelExtractor.isEntityVisible(
                    mob,
                    context.camera().getCullFrustum(),
                    cameraPosition.x,
                    cameraPosition.y,
                    cameraPosition.z,
                    partialTick,
                    Util.toMillis(minecraft.options.chunkSectionFadeInTime().get())
            )) {
                continue;
            }
            // A mob with no custom name passes "" to the nickname comparison.
            String customName = mob.getCustomName() == null ? "" : mob.getCustomName().getString();
            boolean distinctNickname = MobMmrNameRules.distinctManualNickname(identity.generatedName(), customName);
            snapshots.add(new NameSnapshot(
                    position,
                    mob.getBbHeight(),
                    identity.generatedName(),
                    distinctNickname,
                    distanceSquared
            ));
        }
        // Sorted by ascending squared distance and cut to the first 12. For example, 20 qualifying
        // mobs leave the 12 nearest, stored as an unmodifiable copy.
        snapshots.sort(Comparator.comparingDouble(NameSnapshot::distanceSquared));
        context.levelState().setData(NAMES, List.copyOf(snapshots.subList(0, Math.min(MAX_VISIBLE_NAMES, snapshots.size()))));
    }

    private static void collectSubmits(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.hud.isHidden()) {
            return;
        }
        CameraRenderState camera = context.levelState().cameraRenderState;
        // Nothing is submitted until the camera state exists, is initialised and has a position.
        if (camera == null || !camera.initialized || camera.pos == null) {
            return;
        }
        PoseStack poseStack = context.poseStack();
        SubmitNodeCollector nodes = context.submitNodeCollector();
        for (NameSnapshot snapshot : context.levelState().getDataOrDefault(NAMES, List.of())) {
            // The label is lifted 0.25 above the bounding-box top when a distinct nickname exists,
            // and sits exactly at the top otherwise.
            float offset = BASE_OFFSET + (snapshot.distinctNickname() ? MANUAL_NICKNAME_OFFSET : 0.0F);
            // The push/pop pair keeps each mob's translation from leaking into the next iteration.
            poseStack.pushPose();
            // Converts the world position into camera-relative coordinates, as the submit pipeline
            // expects.
            poseStack.translate(
                    snapshot.position().x - camera.pos.x,
                    snapshot.position().y - camera.pos.y,
                    snapshot.position().z - camera.pos.z
            );
            nodes.submitNameTag(
                    poseStack,
                    new Vec3(0.0, snapshot.height() + offset, 0.0),
                    0,
                    Component.literal(snapshot.name()).withStyle(ChatFormatting.GOLD),
                    false,
                    // full-bright packed light
                    15728880,
                    camera
            );
            poseStack.popPose();
        }
    }

    /**
     * Immutable per-frame copy of what one label needs; `distanceSquared` is kept only for
     * sorting.
     */
    private record NameSnapshot(
            Vec3 position,
            float height,
            String name,
            boolean distinctNickname,
            double distanceSquared
    ) {
    }
}
