/*
 * Builds the recipe catalog entries for textiles, or an empty list when either the textile or the
 * mill config is disabled or unreadable.
 */
package dev.braritec.rpg.industry.textile;

import dev.braritec.rpg.industry.electric.ElectricCatalog;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.mill.MillConfig;
import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.recipecatalog.CatalogProtocol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class TextileCatalog {
    private static SlotDisplay stack(Item item,int count){return new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(new ItemStack(item,count)));}
    public static List<CatalogProtocol.Entry> entries(MinecraftServer server){var cfg=TextileConfig.get(server).filter(TextileConfig::enabled).orElse(null);var drive=MillConfig.get(server).filter(MillConfig::enabled).orElse(null);if(cfg==null||drive==null)return List.of();var list=new ArrayList<CatalogProtocol.Entry>();
        // One spinning entry per spinning_wheel mill recipe; the trailing tag packs the mill
        // drive's steps, manual effort and drive cost, separated by colons.
        for(var r:MillRecipes.all(server,"spinning_wheel"))list.add(new CatalogProtocol.Entry("braritec_rpg:spinning/"+r.id(),3,List.of(stack(r.first(),r.count())),stack(r.result(),r.yield()),new SlotDisplay.ItemSlotDisplay(ElectricCatalog.item("spinning_wheel")),0,"textile:spinning:"+drive.steps()+":"+drive.manualEffort()+":"+drive.driveCost()));
        // Pattern 0 is the tunic and 1 the trousers, each made from fabric, yarn and leather at
        // the loom. With the defaults the tunic needs 2 fabric, 2 yarn and 1 leather, and the
        // trousers 2, 1 and 1.
        for(int p=0;p<2;p++)list.add(new CatalogProtocol.Entry("braritec_rpg:tailoring/"+TextileService.garment(p),3,List.of(stack(MillCatalog.item("woven_fabric"),p==0?cfg.tunicFabric():cfg.trousersFabric()),stack(MillCatalog.item("spindle_yarn"),p==0?cfg.tunicYarn():cfg.trousersYarn()),stack(Items.LEATHER,cfg.leather())),stack(MillCatalog.item(TextileService.garment(p)),1),new SlotDisplay.ItemSlotDisplay(Items.LOOM),0,"textile:loom"));
        // Returned as an unmodifiable copy.
        return List.copyOf(list);}
    private TextileCatalog(){}
}
