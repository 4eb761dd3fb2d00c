// Stand-in for Minecraft's EntityRenderers: a map from entity type to renderer provider.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    // The game's own renderers the stand-in has, for the vanilla mobs they draw.
    static {
        // Only these nineteen types get a renderer here; the game registers one for every entity
        // type it draws.
        register(net.minecraft.world.entity.EntityTypes.CAVE_SPIDER, CaveSpiderRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.CREEPER, CreeperRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.ENDERMAN, EndermanRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.ENDERMITE, EndermiteRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.EVOKER, EvokerRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.GUARDIAN, GuardianRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.HUSK, HuskRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.MAGMA_CUBE, MagmaCubeRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.PHANTOM, PhantomRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.PIGLIN, PiglinRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.RAVAGER, RavagerRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.SHULKER, ShulkerRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.SILVERFISH, SilverfishRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.SPIDER, SpiderRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.STRAY, StrayRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.VEX, VexRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.VILLAGER, VillagerRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.WITCH, WitchRenderer::new);
        register(net.minecraft.world.entity.EntityTypes.WITHER_SKELETON, WitherSkeletonRenderer::new);
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<EntityType<?>, EntityRendererProvider<?>> registered() {
        return PROVIDERS;
    }
}
