/*
 * Checks that the client's item models, baked when it loads its resources, go through the game's
 * item model generator where the HD cutout policy hooks: an HD item's sides sample the centre of
 * their texel, while an ordinary item keeps the vanilla sides spanning the texel.
 */
package dev.braritec.rpg.client;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class ItemModelBakeTest {
    private static List<BakedQuad> sides(String item) {
        Minecraft mc = client();
        return mc.getModelManager().getItemModel(Identifier.parse(item)).getAll().stream()
                .filter(quad -> quad.direction() != Direction.NORTH && quad.direction() != Direction.SOUTH).toList();
    }

    @Test
    void anHdItemsSidesSampleTheTexelCentre() {
        Minecraft mc = client();
        mc.getModelManager().onResourceManagerReload(mc.getResourceManager());
        List<BakedQuad> hd = sides("braritec_rpg:copper_tuning_fork");
        List<BakedQuad> plain = sides("minecraft:apple");
        assertEquals(64, hd.size());
        assertTrue(hd.stream().allMatch(quad -> quad.uvs().minU() == quad.uvs().maxU() && quad.uvs().minV() == quad.uvs().maxV()), hd::toString);
        assertTrue(plain.stream().anyMatch(quad -> quad.uvs().minU() != quad.uvs().maxU()), plain::toString);
    }
}
