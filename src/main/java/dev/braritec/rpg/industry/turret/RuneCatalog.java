/*
 * Lists one recipe-catalog entry per TurretRune for runic inscription. Every entry shares the
 * input list built from RuneInscription.costs and uses the enchanting table as its station. When
 * the turret configuration is missing or disabled, nothing is listed.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.recipecatalog.CatalogProtocol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class RuneCatalog {
    public static List<CatalogProtocol.Entry> entries(MinecraftServer server) {
        TurretConfig configuration = TurretConfig.get(server)
                .filter(TurretConfig::enabled).orElse(null);
        if (configuration == null) return List.of();
        // Each cost becomes an item display carrying its amount, in the insertion order of costs,
        // which starts with the book.
        List<SlotDisplay> inputs = RuneInscription.costs(configuration).entrySet().stream()
                .map(entry -> (SlotDisplay) new SlotDisplay.ItemStackSlotDisplay(
                        ItemStackTemplate.fromNonEmptyStack(
                                new ItemStack(entry.getKey(), entry.getValue()))))
                .toList();
        List<CatalogProtocol.Entry> entries = new ArrayList<>();
        // Ids take the form "braritec_rpg:runic_inscription/" plus the rune id. The tag carries
        // the grade, so WATCH gives "runic:2" and every other rune "runic:3".
        for (TurretRune rune : TurretRune.values())
            entries.add(new CatalogProtocol.Entry(
                    "braritec_rpg:runic_inscription/" + rune.id, 2, inputs,
                    new SlotDisplay.ItemStackSlotDisplay(
                            ItemStackTemplate.fromNonEmptyStack(new ItemStack(rune.item()))),
                    new SlotDisplay.ItemSlotDisplay(Items.ENCHANTING_TABLE), 0,
                    "runic:" + RuneInscription.grade(rune)));
        // Returns an unmodifiable copy of the built list.
        return List.copyOf(entries);
    }

    private RuneCatalog() {
    }
}
