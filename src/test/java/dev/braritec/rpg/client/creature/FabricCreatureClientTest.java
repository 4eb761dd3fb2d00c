/*
 * Checks what the creature client registers: every mod entity type gets a renderer that builds
 * (JSON meshes and box models load), and the workbench tooltip adds the rope line to leads and a
 * durability line to damageable tools.
 */
package dev.braritec.rpg.client.creature;

import standin.host.Printed;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

class FabricCreatureClientTest {
    /**
     * The result of `client()` is unused; the call is there so the client is set up before the
     * tooltip event is invoked. Each listener appends its lines to the list, and `Printed::text`
     * turns each component into its key with arguments in brackets.
     */
    private static List<String> tooltip(ItemStack stack) {
        client();
        List<Component> lines = new ArrayList<>();
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines.stream().map(Printed::text).toList();
    }

    @Test
    void everyModEntityGetsARendererThatBuilds() {
        client();
        int built = 0;
        // Renderer providers of other namespaces are skipped. A type with no registry key is
        // skipped too.
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> entry : EntityRenderers.registered().entrySet()) {
            var key = BuiltInRegistries.ENTITY_TYPE.getKey(entry.getKey());
            if (key == null || !key.getNamespace().equals("braritec_rpg")) continue;
            assertNotNull(entry.getValue().create(new EntityRendererProvider.Context()), key::toString);
            built++;
        }
        // Requiring more than ten stops the test from passing when the loop finds no mod renderers
        // at all.
        assertTrue(built > 10, "only " + built + " mod renderers");
    }

    @Test
    void leadsAndWornToolsGetBenchLines() {
        assertTrue(tooltip(new ItemStack(Items.LEAD)).contains("rope.braritec_rpg.tooltip"));
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        // Maximum damage 100 and damage 76 leave 100 − 76 = 24 uses, so the line reads `[24,
        // 100]`.
        pick.set(DataComponents.MAX_DAMAGE, 100);
        pick.setDamageValue(76);
        assertTrue(tooltip(pick).contains("infrastructure.braritec_rpg.durability[24, 100]"), () -> tooltip(pick).toString());
        // A stick is neither a lead nor damageable, so it must get neither the rope line nor a
        // durability line.
        assertTrue(tooltip(new ItemStack(Items.STICK)).stream().noneMatch(line -> line.startsWith("rope.") || line.startsWith("infrastructure.braritec_rpg.durability")));
    }
}
