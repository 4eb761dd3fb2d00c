// Stand-in for Minecraft's BlockEntityRenderers: a map from block entity type to renderer provider.
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new LinkedHashMap<>();

    // The game's own renderers the stand-in has, for the vanilla block entities they draw.
    static {
        register(net.minecraft.world.level.block.entity.BlockEntityTypes.DECORATED_POT, DecoratedPotRenderer::new);
    }

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> registered() {
        return PROVIDERS;
    }
}
