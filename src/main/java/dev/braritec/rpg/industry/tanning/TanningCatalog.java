/*
 * Names the drying rack block and the two leather finishes, and defines the hide item whose stored
 * finish id marks which finish it applies at an anvil.
 */
package dev.braritec.rpg.industry.tanning;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public final class TanningCatalog {
    public static final String RACK = "drying_rack";
    public static final List<String> ITEMS = List.of("lined_leather", "ventilated_leather");

    /**
     * finish holds the registry id given to the constructor, which TanningService writes into the
     * chestplate tag and compares against the existing finish.
     */
    public static final class Hide extends Item {
        public final String finish;
        public Hide(String id) {
            super(IndustryCatalog.properties(id).stacksTo(16));
            finish = id;
        }
        /**
         * The tooltip shows the finish name and an anvil hint, both looked up through tanning
         * translation keys.
         */
        @Override public void appendHoverText(ItemStack stack, TooltipContext c, TooltipDisplay display, Consumer<Component> out, TooltipFlag flags) {
            out.accept(TanningService.text("finish." + finish));
            out.accept(TanningService.text("anvil_hint"));
        }
    }

    private TanningCatalog() {}
}
