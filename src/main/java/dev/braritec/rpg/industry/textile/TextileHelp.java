/*
 * Builds a help message that suggests the player's next textile step from what they carry. It
 * points to a tunic when they hold enough fabric and to weaving fabric from yarn otherwise, then
 * ends with the mill drive's work numbers.
 */
package dev.braritec.rpg.industry.textile;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.mill.MillConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class TextileHelp {
    /**
     * Counts only accessible main-inventory slots 0 to 35 that hold plain stacks with no component
     * changes.
     */
    private static int count(ServerPlayer p,Item item){int n=0;for(int i=0;i<36;i++){var s=p.getInventory().getItem(i);if(!LivingTools.inventoryAccess(p,i)||!s.is(item)||!s.getComponentsPatch().isEmpty())continue;n+=s.getCount();}return n;}
    /**
     * With the defaults, 1 fabric is below tunicFabric 2, so the fabric step is shown, with yarn
     * as the stock measured against fabricYarn 4.
     */
    public static Component document(ServerPlayer p){var body=TextileService.text("help_intro");var cfg=TextileConfig.get(p.level().getServer()).filter(TextileConfig::enabled).orElse(null);var drive=MillConfig.get(p.level().getServer()).filter(MillConfig::enabled).orElse(null);if(cfg==null||drive==null)return body.append("\n\n").append(TextileService.text("paused"));var fabric=MillCatalog.item("woven_fabric");var thread=MillCatalog.item("spindle_yarn");boolean garment=count(p,fabric)>=cfg.tunicFabric();var item=garment?fabric:thread;var need=garment?cfg.tunicFabric():cfg.fabricYarn();
        body.append("\n\n").append(TextileService.text("help_next",garment?TextileService.text("pattern_tunic"):Component.translatable("item.braritec_rpg.woven_fabric")));
        body.append("\n").append(TextileService.text("help_stock",item.getDefaultInstance().getHoverName(),count(p,item),need));
        // The raw-material hint on wool yield and string cost appears only on the fabric step, and
        // only when yarn is below fabricYarn, for example 3 of 4.
        if(garment){body.append("\n").append(TextileService.text("help_stock",thread.getDefaultInstance().getHoverName(),count(p,thread),cfg.tunicYarn()));body.append("\n").append(TextileService.text("help_stock",Items.LEATHER.getDefaultInstance().getHoverName(),count(p,Items.LEATHER),cfg.leather()));}else if(count(p,thread)<cfg.fabricYarn())body.append("\n").append(TextileService.text("help_raw",cfg.woolYield(),cfg.stringCost()));
        body.append("\n\n").append(TextileService.text("help_work",drive.steps(),drive.manualEffort(),drive.driveCost()));return body.append("\n\n").append(TextileService.text("help_end"));}
    private TextileHelp(){}
}
