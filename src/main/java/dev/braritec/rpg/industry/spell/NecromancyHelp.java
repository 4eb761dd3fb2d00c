/*
 * Builds the necromancy help text for one player. It starts with an intro, and if the server
 * settings are missing or disabled it ends there with a paused notice. Otherwise it adds the
 * active lease's order and seconds left, then the bones and stones the player carries against the
 * configured costs. A ready or knowledge line and a recovery note close it, with tick values
 * divided by 20 to show seconds.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.ProfessionQuality;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Player-facing necromancy help: active lease status, material costs and readiness. */
public final class NecromancyHelp {
  public static Component document(ServerPlayer p) {
    MutableComponent body = Necromancy.text("help_intro");
    var ownerConfig = NecromancyConfig.get(p.level().getServer()).orElse(null);
    // Returning here lets every later line read ownerConfig without a null check.
    if (ownerConfig == null || !ownerConfig.enabled())
      return body.append("\n\n").append(Necromancy.text("paused"));
    var spell = Necromancy.lease(p);
    if (spell != null)
      body.append("\n").append(Necromancy.text("help_status",
          Necromancy.text(spell.order.name().toLowerCase(Locale.ROOT)),
          Math.max(0L, spell.until - p.level().getServer().getTickCount()) / 20D));
    var bones = 0;
    var stones = 0;
    // Only slots 0 to 35 are scanned, and a slot counts only when LivingTools.inventoryAccess
    // allows it.
    for (var slot = 0; slot < 36; slot++) {
      ItemStack stack = p.getInventory().getItem(slot);
      if (LivingTools.inventoryAccess(p, slot)) {
        if (ProfessionQuality.ordinaryCommissionItem(stack, Items.BONE))
          bones += stack.getCount();
        if (ProfessionQuality.ordinaryCommissionItem(stack, ScrollInscription.stone()))
          stones += stack.getCount();
      }
    }
    // Each count is capped at its cost, so 10 bones against a cost of 4 shows as 4 of 4.
    return body.append("\n\n").append(Necromancy.text("help_cost", Math.min(bones, ownerConfig.bones()), ownerConfig.bones(),
            Math.min(stones, ownerConfig.stones()), ownerConfig.stones(), ownerConfig.duration() / 20D,
            ownerConfig.cooldown() / 20D))
        .append("\n\n").append(SpellForgeMenu.knowledge(p) >= 2
            ? Necromancy.text("help_ready", ownerConfig.draw() / 20D) : Necromancy.text("knowledge"))
        .append("\n\n").append(Necromancy.text("help_recovery"));
  }

  private NecromancyHelp() {}
}
