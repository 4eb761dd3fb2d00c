/*
 * Credits trading evidence when goods pass between two players under different controllers, at
 * most once per partner, item id and day. Empty stacks, stacks already flagged in their custom
 * data, containers, bundles and written or writable books are not eligible. mark() sets that flag,
 * so a marked stack stops counting in later trades.
 */
package dev.braritec.rpg.profession;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Evidência de comércio entre jogadores, contada por família de item. */
public final class ProfessionTrade {
  public static final String CREDIT = "forest_profession_traded";

  public static boolean eligible(ItemStack stack) {
    return !stack.isEmpty()
        && !stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getBooleanOr(CREDIT, false)
        && !stack.has(DataComponents.CONTAINER)
        && !stack.has(DataComponents.BUNDLE_CONTENTS)
        && !stack.is(Items.WRITTEN_BOOK) && !stack.is(Items.WRITABLE_BOOK);
  }

  public static void mark(ItemStack stack) {
    if (!stack.isEmpty()) CustomData.update(DataComponents.CUSTOM_DATA, stack,
        tag -> tag.putBoolean(CREDIT, true));
  }

  public static void exchanged(ServerPlayer player, ServerPlayer other, List<ItemStack> goods) {
    if (ProfessionConfig.sameController(player, other)
        || !ProfessionWork.ready() || ProfessionWork.invalid(player)) return;
    TreeSet<String> families = new TreeSet<>();
    // Families are item registry ids in a set, so three stacks of the same item give only one
    // credit.
    for (ItemStack stack : goods) if (eligible(stack))
      families.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    for (String family : families) {
      // 86,400,000 ms is 24 hours, tracked separately for each partner UUID and item id.
      if (!ProfessionEvidence.interval(player, "trade:" + other.getStringUUID()
          + ":" + family, 86_400_000L)) continue;
      ProfessionEvidence.event(player, Profession.TRADING, "player_trade:" + family, 4, 1);
    }
  }

  private ProfessionTrade() {}
}
