/*
 * Item form of a TurretRune. It is limited to stacks of one, matching TurretRune.of.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public final class TurretRuneItem extends Item {
    private final TurretRune rune;

    public TurretRuneItem(TurretRune rune) {
        super(IndustryCatalog.properties(rune.id).stacksTo(1));
        this.rune = rune;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> lines,
            TooltipFlag flag
    ) {
        // Keeps the base tooltip lines, then adds the rune's own text, keyed by its lower-cased
        // enum name, and the rune_no_power line.
        super.appendHoverText(stack, context, display, lines, flag);
        lines.accept(TurretRuntime.text("rune." + rune.name().toLowerCase(Locale.ROOT)));
        lines.accept(TurretRuntime.text("rune_no_power"));
    }
}
