/*
 * An item for one kind of cut gem that stacks to 16. Its tooltip adds a line for its kind and a
 * hint to use the station, whatever the stack holds.
 */
package dev.braritec.rpg.industry.lapidary;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public final class FacetItem extends Item {
    public final FacetKind kind;

    public FacetItem(FacetKind kind) {
        // The registration properties are looked up by the kind's id, the same id stored in
        // bindings.
        super(IndustryCatalog.properties(kind.id).stacksTo(16));
        this.kind = kind;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flags) {
        out.accept(FacetService.text("gem." + kind.id));
        out.accept(FacetService.text("station_hint"));
    }
}
