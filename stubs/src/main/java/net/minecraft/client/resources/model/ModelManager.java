// Stand-in for Minecraft's ModelManager: when the client loads its resources, bakes each item's generated model, its sprite extruded through ItemModelGenerator (blank 16x16 sprites: the stand-in reads no textures).
package net.minecraft.client.resources.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.ItemModelGenerator;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public class ModelManager {
    private static final Identifier ITEM_ATLAS = Identifier.withDefaultNamespace("textures/atlas/items.png");
    private final Map<Identifier, QuadCollection> itemModels = new LinkedHashMap<>();

    /** Bakes the generated model of every item that isn't a block's: its sprite item/PATH, extruded. */
    public void onResourceManagerReload(ResourceManager resourceManager) {
        itemModels.clear();
        ModelBaker.Interner interner = new ModelBaker.Interner() { };
        ModelState state = new ModelState() { };
        int[] blank = new int[16 * 16];
        Arrays.fill(blank, 0xFFFFFFFF);
        for (Item item : BuiltInRegistries.ITEM.stream().toList()) {
            if (item instanceof BlockItem) continue;
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            SpriteContents contents = new SpriteContents(Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()), 16, 16, blank);
            QuadCollection.Builder builder = new QuadCollection.Builder();
            ItemModelGenerator.bakeExtrudedSprite(builder, interner, state, new BakedQuad.MaterialInfo(new TextureAtlasSprite(ITEM_ATLAS, contents), -1, true));
            itemModels.put(id, builder.build());
        }
    }

    /** An item's baked model, or null before the resources load. */
    public QuadCollection getItemModel(Identifier item) {
        return itemModels.get(item);
    }
}
