/*
 * Binds wave mobs to one challenge activation through an entity tag holding the core position, an
 * activation number and the reward identity. On expiry or before death, retire compares that tag
 * with the live challenge: a mob stays only while its run is active with the same activation and
 * identity and still lists its UUID. Otherwise marked equipment is dropped, ForestCreature cargo
 * is released, and the mob is discarded and reported to JusticeProofs. Villagers, tamed pets and
 * creatures with a caretaker lose the tags instead.
 */
package dev.braritec.rpg.industry.dungeon;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.creature.ForestCreature;
import dev.braritec.rpg.settlement.justice.JusticeProofs;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.ItemStack;

/** Ties wave mobs to one challenge activation through entity tags and retires them once that activation no longer claims them. */
public final class DungeonMobLease {
  /**
   * Per-player tick at which the next recovery notice may be sent.
   */
  private static final Map<ServerPlayer, Integer> NEXT_NOTICE = new WeakHashMap<>();

  public static void recoveryNotice(ServerPlayer p) {
    // Limits the overlay to once per 40 player ticks and skips players without an accepting
    // connection.
    if (p.connection == null || !p.connection.isAcceptingMessages() || p.tickCount < NEXT_NOTICE.getOrDefault(p, 0)) return;
    NEXT_NOTICE.put(p, p.tickCount + 40);
    p.sendOverlayMessage(Component.translatable("dungeon.braritec_rpg.core.recovery"));
  }

  private static final String PREFIX = "forest_dungeon_v1:";
  private static final String EXTERNAL = "forest_dungeon_external:";

  public static void attach(Mob mob, ChallengeGenerator run, int wave) {
    // Old lease tags are removed so a mob carries at most one; persistence keeps it from
    // despawning.
    mob.entityTags().removeIf(tag -> tag.startsWith(PREFIX));
    // Wave 1 stores the activation plus one and later waves store it unchanged, e.g. activation 40
    // gives ":41:" for wave 1 and ":40:" for wave 2.
    mob.entityTags().add(PREFIX + run.pos().asLong() + ":" + (run.activation() + (wave == 1 ? 1 : 0)) + ":" + run.rewardIdentity()); mob.setPersistenceRequired();
  }
  public static boolean managed(Mob mob) { return mob.entityTags().stream().anyMatch(tag -> tag.startsWith(PREFIX)); }

  /** Marks equipment in this slot to be dropped rather than discarded when the lease retires. */
  public static void external(Mob mob, EquipmentSlot slot) { if (managed(mob)) mob.entityTags().add(EXTERNAL + slot.getSerializedName()); }

  /** Copies the lease tags onto a mob that replaced the original. */
  public static void converted(Mob original, Mob converted) {
    // EXTERNAL slot marks are copied too, so the replacement drops the same equipment.
    for (String tag : original.entityTags()) if (tag.startsWith(PREFIX) || tag.startsWith(EXTERNAL)) converted.entityTags().add(tag);
  }

  /** True once the mob has started retiring. */
  public static boolean retiring(Mob mob) { return mob.entityTags().contains("forest_dungeon_retiring"); }

  public static boolean expired(Mob mob, ServerLevel level) {
    // A dead mob that has not started retiring needs no check; a live or already retiring one goes
    // through retire.
    if (!mob.isAlive() && !retiring(mob)) return false;
    return retire(mob, level);
  }

  /** Runs the lease check before the mob's death completes. */
  public static boolean beforeDeath(Mob mob, ServerLevel level) { return retire(mob, level); }

  /**
   * Returns false to keep the mob and true when it has been retired or retirement is pending,
   * including when the challenge data is invalid and the mob is left untouched.
   */
  private static boolean retire(Mob mob, ServerLevel level) {
    String tag = mob.entityTags().stream().filter(t -> t.startsWith(PREFIX)).findFirst().orElse(null); if (tag == null) return false;
    // Villagers, tamed pets and creatures with a caretaker are freed from the lease rather than
    // removed.
    if (mob instanceof AbstractVillager || mob instanceof TamableAnimal pet && pet.isTame()
        || mob instanceof ForestCreature creature && creature.caretaker() != null) {
      mob.entityTags().removeIf(t -> t.startsWith(PREFIX) || t.startsWith(EXTERNAL) || t.equals("forest_dungeon_retiring"));
      return false;
    }
    ChallengeGeneratorState authoritative = ChallengeGeneratorState.get(level.getServer());
    if (!authoritative.valid()) return true;
    ChallengeGenerator run = null; long activation = -1L; String identity = "";
    try {
      // Splitting with -1 keeps empty fields; any count but three leaves run null, so the mob
      // retires, while a malformed number keeps it.
      String[] parts = tag.substring(PREFIX.length()).split(":", -1);
      if (parts.length == 3) { run = authoritative.at(level.dimension().identifier().toString(), BlockPos.of(Long.parseLong(parts[0]))); activation = Long.parseLong(parts[1]); identity = parts[2]; }
    } catch (NumberFormatException invalid) { return false; }
    if (run != null && run.active() && run.activation() == activation && run.rewardIdentity().equals(identity) && run.activeMobs().contains(mob.getUUID())) return false;
    // The retiring tag makes expired() keep retrying even after death if a later step stops early.
    mob.entityTags().add("forest_dungeon_retiring");
    for (EquipmentSlot slot : EquipmentSlot.values()) if (mob.entityTags().contains(EXTERNAL + slot.getSerializedName())) {
      ItemStack stack = mob.getItemBySlot(slot);
      if (!stack.isEmpty()) {
        // When the drop fails the item stays in its slot and retirement stops here, to be retried.
        if (mob.spawnAtLocation(level, stack.copy()) == null) return true;
        // The slot is cleared only after the copy is dropped, so the item is not dropped twice.
        mob.setItemSlot(slot, ItemStack.EMPTY);
      }
    }
    if (mob instanceof ForestCreature creature && !creature.releaseDungeonCargo(level)) return true;
    mob.discard();
    // Retirement is recorded only if discard actually removed the mob.
    if (mob.isRemoved()) JusticeProofs.retired(level.getServer(), mob.getUUID(), GlobalPos.of(level.dimension(), mob.blockPosition()), level.getGameTime());
    return true;
  }

  private DungeonMobLease() {}
}
