/*
 * Publishes each screw_press mill recipe as a recipe catalog entry. An entry shows both inputs
 * with their counts, the result with its yield, and the screw press as the station, and is tagged
 * with the mill's step, effort and drive cost settings. When the mill config is absent or
 * disabled, no press entries are produced.
 */
package dev.braritec.rpg.industry.mill;

import dev.braritec.rpg.industry.electric.ElectricCatalog;
import dev.braritec.rpg.recipecatalog.CatalogProtocol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** Turns screw press recipes into recipe catalog entries. */
public final class PressRecipeCatalog {
    private static SlotDisplay stack(Item item, int count) {
        return new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(new ItemStack(item, count)));
    }

    public static List<CatalogProtocol.Entry> entries(MinecraftServer server) {
        MillConfig drive = MillConfig.get(server).filter(MillConfig::enabled).orElse(null);
        if (drive == null) return List.of();
        ArrayList<CatalogProtocol.Entry> out = new ArrayList<>();
        for (MillRecipes.Recipe recipe : MillRecipes.all(server, "screw_press")) {
            // The id prefix keeps press recipes apart from other catalog entries. The final string
            // packs the drive numbers as press:steps:effort:cost, so 4 steps, effort 2 and cost 1
            // give press:4:2:1.
            out.add(new CatalogProtocol.Entry("braritec_rpg:pressing/" + recipe.id(), 3,
                    List.of(stack(recipe.first(), recipe.count()), stack(recipe.second(), recipe.secondCount())), stack(recipe.result(), recipe.yield()),
                    new SlotDisplay.ItemSlotDisplay(ElectricCatalog.item("screw_press")), 0,
                    "press:" + drive.steps() + ":" + drive.manualEffort() + ":" + drive.driveCost()));
        }
        // Returns an immutable copy, so callers cannot alter the built list.
        return List.copyOf(out);
    }

    private PressRecipeCatalog() {}
}
