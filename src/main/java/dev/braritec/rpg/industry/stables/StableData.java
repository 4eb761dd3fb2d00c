/*
 * Holds per-horse stable settings, reached through the horse's Carrier interface and saved under
 * the child "forest_stable_expedition". Saving writes nothing without a keeper, and loading
 * restores the saved fields with checks. activity and lastChecked live only in memory and reset on
 * every load.
 */
package dev.braritec.rpg.industry.stables;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class StableData {
  public UUID keeper;
  public GlobalPos post;
  public String mode = "none";
  public String activity = "none";
  public ItemStack sample = ItemStack.EMPTY;
  public int stacks = 1;
  public boolean installed;
  public BlockPos lastChecked;

  public interface Carrier {
    StableData forest$stable();
  }

  public static StableData of(Object horse) {
    return ((Carrier) horse).forest$stable();
  }

  public static boolean validMode(String m) {
    return m.equals("none") || m.equals("wait") || m.equals("post") || m.equals("caravan");
  }

  public void save(ValueOutput out) {
    // With no keeper nothing is written, so a later load reads an empty child and falls back to
    // defaults.
    if (keeper == null) return;
    ValueOutput v = out.child("forest_stable_expedition");
    v.store("keeper", UUIDUtil.CODEC, keeper);
    if (post != null) v.store("post", GlobalPos.CODEC, post);
    v.putString("mode", mode);
    v.putInt("stacks", stacks);
    // Stored as a single item: the sample fixes which item is meant, while `stacks` sets the
    // amount.
    if (!sample.isEmpty()) v.store("sample", ItemStack.CODEC, sample.copyWithCount(1));
  }

  public void load(ValueInput in) {
    ValueInput v = in.childOrEmpty("forest_stable_expedition");
    keeper = v.read("keeper", UUIDUtil.CODEC).orElse(null);
    post = v.read("post", GlobalPos.CODEC).orElse(null);
    String m = v.getStringOr("mode", "none");
    // Falls back to none when there is no keeper or the stored mode is unknown.
    mode = keeper != null && validMode(m) ? m : "none";
    // Clamped to 1..16, so a stored 40 becomes 16 and 0 becomes 1.
    stacks = Math.clamp(v.getIntOr("stacks", 1), 1, 16);
    sample = v.read("sample", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    if (!sample.isEmpty()) sample = sample.copyWithCount(1);
    activity = "unobserved";
    lastChecked = null;
  }
}
