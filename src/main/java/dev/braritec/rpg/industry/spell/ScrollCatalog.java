/*
 * Builds the recipe catalog rows for scroll inscription. Each base formula is tried in every mode,
 * and invalid combinations are skipped. Each valid pairing becomes a row with its paper, ink,
 * stone and lapis costs, the finished scroll as the result and the cartography table as the
 * station. When scroll settings are missing or disabled the list is empty.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.recipecatalog.CatalogProtocol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** Recipe catalog rows for every valid scroll formula and mode. */
public final class ScrollCatalog {
  /**
   * Shows one ingredient as a stack holding the given count.
   */
  private static SlotDisplay dose(Item item, int count) {
    return new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(new ItemStack(item, count)));
  }

  public static List<CatalogProtocol.Entry> entries(MinecraftServer server) {
    var cfg = ScrollConfig.get(server).filter(ScrollConfig::enabled).orElse(null);
    if (cfg == null) return List.of();
    var rows = new ArrayList<CatalogProtocol.Entry>();
    for (var base : SpellFormula.all()) for (var mode : SpellFormula.Mode.values()) {
      var formula = new SpellFormula(base.form(), base.affinity(), base.effect(), mode);
      if (!formula.valid()) continue;
      rows.add(new CatalogProtocol.Entry(
          "braritec_rpg:scroll_inscription/" + formula.key() + "/" + SpellFormula.id(mode), 2,
          List.of(dose(Items.PAPER, cfg.paper()), dose(Items.INK_SAC, cfg.ink()),
              dose(ScrollInscription.stone(), cfg.stoneMultiplier() * formula.stones()),
              dose(Items.LAPIS_LAZULI, SpellConfig.get(server).lapis(formula))),
          new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(ScrollInscription.result(formula))),
          new SlotDisplay.ItemSlotDisplay(Items.CARTOGRAPHY_TABLE), 0,
          "scroll:" + formula.grade() + ":" + formula.recovery() / 20D));
    }
    // Returned as an unmodifiable copy, so callers cannot change the rows.
    return List.copyOf(rows);
  }

  private ScrollCatalog() {}
}
