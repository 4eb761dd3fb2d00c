/*
 * Runs a multi-phase lesson between a player and one nearby tamed pet, moved forward by repeated
 * tick() calls. In phase 0 the player walks 16 blocks from the start with the pet close. In phase
 * 1 the pet sits, and the player goes 12 blocks away and then returns. In phase 2 the pet follows
 * for another 16 blocks. Lessons live in a weak map per player, and the pet's original mode and
 * sit flag are saved so that cancel() or completion can restore them. Any check that fails in
 * tick() cancels the lesson.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.industry.pets.PetData;
import dev.braritec.rpg.industry.pets.PetService;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

/** Aula prolongada e cancelável com um animal; a recompensa por animal é limitada por intervalo. */
public final class ProfessionTraining {
  /**
   * station is where the pet sits in phase 1, and later where the player stood on return. began
   * and wait are game times in ticks. away latches once the player has gone far enough.
   */
  private static final class Lesson {
    final UUID pet;
    final String dimension;
    final String mode;
    final boolean sit;
    final Vec3 start;
    int phase;
    Vec3 station;
    long began, wait;
    boolean away;

    Lesson(ServerPlayer player, TamableAnimal animal) {
      pet = animal.getUUID();
      dimension = player.level().dimension().identifier().toString();
      mode = PetData.of(animal).mode;
      sit = animal.isOrderedToSit();
      start = player.position();
      began = player.level().getGameTime();
    }
  }

  private static final Map<ServerPlayer, Lesson> LESSONS = new WeakHashMap<>();

  public static boolean active(TamableAnimal animal) {
    // A linear scan over all lessons that compares pet UUIDs, so it costs one check per active
    // lesson.
    return LESSONS.values().stream().anyMatch(lesson -> lesson.pet.equals(animal.getUUID()));
  }

  public static boolean busy(ServerPlayer player) { return LESSONS.containsKey(player); }

  public static boolean start(ServerPlayer player) {
    if (!ProfessionWork.safe(player)) return false;
    TamableAnimal pet = PetService.nearby(player).stream()
        .filter(animal -> !BondService.selected(animal)).findFirst().orElse(null);
    if (pet == null) {
      ProfessionWork.tell(player, "training_pet");
      return false;
    }
    Lesson lesson = new Lesson(player, pet);
    LESSONS.put(player, lesson);
    PetData household = PetData.of(pet);
    // The original mode and sit flag are also stored on the pet's data, alongside the lesson's
    // copy.
    household.trainingMode = lesson.mode;
    household.trainingSit = lesson.sit;
    PetService.install(pet);
    PetData.of(pet).keeper = player.getUUID();
    PetData.of(pet).mode = "follow";
    pet.setOrderedToSit(false);
    player.closeContainer();
    ProfessionWork.tell(player, "training_follow");
    return true;
  }

  public static void cancel(ServerPlayer player) {
    Lesson lesson = LESSONS.remove(player);
    if (lesson == null) return;
    // Resolves the dimension the lesson started in, not the player's current one. If that level or
    // the pet is not found, the pet's data is left as it is, but the lesson is still removed and
    // the player is told.
    ServerLevel original = player.level().getServer().getLevel(
        ResourceKey.create(Registries.DIMENSION, Identifier.parse(lesson.dimension)));
    Entity entity = original == null ? null : original.getEntity(lesson.pet);
    if (entity instanceof TamableAnimal animal && animal.isOwnedBy(player)) {
      PetData.of(animal).mode = lesson.mode;
      PetData.of(animal).trainingMode = null;
      animal.setOrderedToSit(lesson.sit);
      animal.getNavigation().stop();
    }
    ProfessionWork.tell(player, "work_interrupted");
  }

  public static void tick(ServerPlayer player) {
    Lesson lesson = LESSONS.get(player);
    if (lesson == null) return;
    Entity entity = player.level().getEntity(lesson.pet);
    // Cancels if the pet is missing, in another dimension, dead, hurt, disowned or bond-selected;
    // if the player is dead, gone or invalid; if more than 12,000 ticks have passed since the
    // start; or if pet access is denied at either position.
    if (!(entity instanceof TamableAnimal animal)
        || !lesson.dimension.equals(player.level().dimension().identifier().toString())
        || !player.isAlive() || player.hasDisconnected()
        || ProfessionWork.invalid(player)
        || !animal.isAlive() || !animal.isOwnedBy(player)
        || BondService.selected(animal) || animal.hurtTime > 0
        || player.level().getGameTime() - lesson.began > 12_000L
        || !PetService.access(player, animal.blockPosition())
        || !PetService.access(player, player.blockPosition())) {
      cancel(player);
      return;
    }
    long now = player.level().getGameTime();
    if (lesson.phase == 0) {
      // 256 is 16 blocks squared and 9 is 3 blocks squared, so the player must be 16 blocks from
      // the start with the pet within 3.
      if (player.position().distanceToSqr(lesson.start) >= 256
          && player.distanceToSqr(animal) <= 9) {
        lesson.station = animal.position();
        lesson.phase = 1;
        lesson.wait = now;
        PetData.of(animal).mode = "wait";
        animal.setOrderedToSit(true);
        animal.getNavigation().stop();
        ProfessionWork.tell(player, "training_wait");
      }
    } else if (lesson.phase == 1) {
      // The sitting pet must stay within 2 blocks (4.0 squared) of where it sat, or the lesson is
      // cancelled.
      if (animal.position().distanceToSqr(lesson.station) > 4.0) { cancel(player); return; }
      if (player.position().distanceToSqr(lesson.station) >= 144) lesson.away = true;
      // Besides having gone 12 blocks away (144 squared), the player must be back within 3 blocks
      // of the pet at least 40 ticks after it sat.
      if (lesson.away && player.distanceToSqr(animal) <= 9 && now - lesson.wait >= 40) {
        lesson.phase = 2;
        lesson.station = player.position();
        PetData.of(animal).mode = "follow";
        animal.setOrderedToSit(false);
        ProfessionWork.tell(player, "training_return");
      }
    } else if (player.position().distanceToSqr(lesson.station) >= 256
        && player.distanceToSqr(animal) <= 9 && now - lesson.began >= 1_200) {
      // Completion needs 16 blocks from the return point, the pet within 3 blocks, and at least
      // 1,200 ticks since the start. The lesson is removed before the pet is restored, and unlike
      // cancel() no interruption message is sent.
      LESSONS.remove(player);
      PetData.of(animal).mode = lesson.mode;
      PetData.of(animal).trainingMode = null;
      animal.setOrderedToSit(lesson.sit);
      // Rewarded at most once every 180,000 ms (3 minutes) per pet, while the completion message
      // is sent in every case.
      if (ProfessionEvidence.interval(player, "companion_lesson:" + animal.getStringUUID(), 180_000L))
        ProfessionEvidence.event(player, Profession.TAMING, "completed_training", 60, 1);
      ProfessionWork.tell(player, "training_done");
    }
  }

  private ProfessionTraining() {}
}
