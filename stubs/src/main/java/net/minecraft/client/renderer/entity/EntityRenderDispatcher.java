// Stand-in for Minecraft's EntityRenderDispatcher: renderers by entity type, and for players by skin model.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final Map<PlayerModelType, AvatarRenderer> playerRenderers = new EnumMap<>(PlayerModelType.class);

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Players are drawn by the renderer of their skin's model shape.
        if (entity instanceof AbstractClientPlayer player) {
            // Player renderers are built on first use, each with a fresh Context, whereas the
            // game's dispatcher builds them all on reload.
            return (EntityRenderer<? super T, ?>) playerRenderers.computeIfAbsent(player.getSkin().model(),
                    model -> new AvatarRenderer(new EntityRendererProvider.Context(), model == PlayerModelType.SLIM));
        }
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> provider = EntityRenderers.registered().get(type);
            // An unregistered type gives null, and computeIfAbsent then stores nothing, so the
            // provider is looked up again on every later call.
            return provider == null ? null : provider.create(new EntityRendererProvider.Context());
        });
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z, PoseStack poseStack, SubmitNodeCollector collector) {
        // A player's state is drawn by the renderer of its skin's model shape.
        EntityRenderer<?, ?> renderer = state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState avatar && avatar.skin != null
                ? playerRenderers.get(avatar.skin.model()) : state.entityType == null ? null : renderers.get(state.entityType);
        // This looks only in the maps that getRenderer has filled, so a type never passed through
        // getRenderer has no renderer here; unlike the game's dispatcher, no shadow, fire or
        // hitbox is drawn.
        if (renderer != null) {
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            ((EntityRenderer<?, S>) renderer).submit(state, poseStack, collector, camera);
            poseStack.popPose();
        } else {
            collector.submitted().add("entity " + state.entityType);
        }
    }

    public void onResourceManagerReload(ResourceManager resourceManager) {
        // Only empties both maps; getRenderer rebuilds each renderer lazily on its next call.
        renderers.clear();
        playerRenderers.clear();
    }
}
