/*
 * Holds, per thread, the enchantment whose effect is being evaluated. enter returns the prior
 * value so that callers can pass it to restore, which nests scopes and clears the slot when
 * nothing was active before.
 */
package dev.braritec.rpg.enchanting;

import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

/** Thread-local marker for the enchantment currently in scope. */
public final class RunicGradeScope {
  private static final ThreadLocal<Holder<Enchantment>> ACTIVE = new ThreadLocal<>();

  public static Holder<Enchantment> current() {
    return ACTIVE.get();
  }

  public static boolean active() {
    return current() != null && RunicGrades.vanilla(current());
  }

  public static Holder<Enchantment> enter(Holder<Enchantment> enchantment) {
    Holder<Enchantment> before = ACTIVE.get();
    ACTIVE.set(enchantment);
    return before;
  }

  public static void restore(Holder<Enchantment> before) {
    if (before == null) ACTIVE.remove();
    else ACTIVE.set(before);
  }

  private RunicGradeScope() {}
}
