/*
 * Converts one copy of the item in the player's selected hotbar slot into a projector, and accepts
 * only items that ArtService reads as a scene or FossilService reads as a catalogued species. Both
 * lookups run before any change, so a rejected item is left untouched.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.archaeology.FossilService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.artisan.ArtisanService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Turns one catalogued art or fossil item in the selected slot into an artisan projector. */
public final class ProfessionCalibration {
    /** Returns an identifier of the projected art or fossil, or null when the item cannot be prepared. */
    public static String prepare(ServerPlayer p,List<ItemStack>inventory){
        int slot=p.getInventory().getSelectedSlot();ItemStack original=inventory.get(slot);
        int[]art=ArtService.scene(original);int fossil=FossilService.catalogueSpecies(original);
        if(art==null&&fossil<0){p.sendOverlayMessage(ArtisanService.text("catalogue"));return null;}
        // Items whose projection ticks are already above 400 are refused with the "already"
        // message, so they are not prepared twice.
        if(ArtisanService.projectionTicks(original)>400){p.sendOverlayMessage(ArtisanService.text("already"));return null;}
        // Only one item is prepared. The flag and lore line go on this single copy, never on the
        // rest of the stack.
        ItemStack prepared=original.copyWithCount(1);
        CustomData.update(DataComponents.CUSTOM_DATA,prepared,tag->tag.putBoolean("forest_artisan_projector",true));
        ArrayList<Component>lore=new ArrayList<>(prepared.getOrDefault(DataComponents.LORE,ItemLore.EMPTY).lines());
        lore.add(ArtisanService.text("projector_lore"));prepared.set(DataComponents.LORE,new ItemLore(lore));
        // From a larger stack, one item is split off and handed over through
        // ProfessionTransaction.give. A single item is replaced in its slot.
        if(original.getCount()>1){original.shrink(1);if(!ProfessionTransaction.give(p,inventory,prepared)){ProfessionWork.tell(p,"space");return null;}}
        else inventory.set(slot,prepared);
        // Art wins when both lookups succeed. For example, scene [2, 5] gives "art:[2, 5]", and
        // species 3 with no scene gives "fossil:3".
        return art==null?"fossil:"+fossil:"art:"+java.util.Arrays.toString(art);
    }
    private ProfessionCalibration(){}
}
