/*
 * Runs a three-phase study of a dragon egg that a player watches through a spyglass while the egg
 * sits on a built incubator. Right-clicking the egg with the book accepted by ExcavationService
 * begins the study and opens the workshop menu. Field notes on outer-End chorus and End City
 * pillars unlock phases 1 and 2. start puts a Session into the shared map, tick advances it each
 * tick, and a finished phase is written to DraconicState as a bit. With all three bits set,
 * interpret stores a theory, chronicle spends a book to produce a written book, and journal
 * renders progress.
 */
package dev.braritec.rpg.industry.draconic;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.archaeology.FossilService;
import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class DraconicStudy {
  /**
   * 400 ticks is 20 seconds at 20 ticks per second; it is the base watching time that
   * ProfessionBenefits.duration may adjust.
   */
  public static final int OBSERVATION_TICKS = 20 * 20;
  /**
   * 2400 ticks is a hard cap counted from start, whether or not the player was aiming at the egg.
   */
  public static final int TIMEOUT_TICKS = 120 * 20;
  /**
   * Shared by start, tick, progress and cancel, with at most one session per player; start also
   * prunes disconnected or removed players, since weak keys alone do not drop them while they are
   * referenced.
   */
  private static final Map<ServerPlayer, Session> active = new WeakHashMap<>();

  private DraconicStudy() {}

  /**
   * ticks counts every tick since start, for the timeout and the once-per-second update; watching
   * counts only consecutive aimed ticks.
   */
  private static final class Session {
    private final BlockPos egg;
    private final ResourceKey<Level> dimension;
    private final int phase;
    private int ticks;
    private int watching;

    private Session(ServerPlayer player, BlockPos egg, int phase) {
      // Stored immutable so a mutable position passed in cannot move the session's egg later.
      this.egg = egg.immutable();
      // Captured at start; tick cancels the session if the player's dimension differs.
      this.dimension = player.level().dimension();
      this.phase = phase;
    }
  }

  public static MutableComponent text(String key, Object... arguments) {
    return Component.translatable("draconic.braritec_rpg." + key, arguments);
  }

  private static void say(ServerPlayer player, String key, Object... arguments) {
    player.sendSystemMessage(text(key, arguments));
  }

  public static DraconicState state(ServerPlayer player) {
    return DraconicState.get(player.level().getServer());
  }

  public static boolean allowed(ServerPlayer player, BlockPos pos) {
    return player.isAlive() && PotteryService.allowed(player, pos);
  }

  /**
   * Throws for anything outside 0..2, so callers range-check first, as incubator and phaseUnlocked
   * do.
   */
  public static Block ring(int phase) {
    return switch (phase) {
      case 0 -> Blocks.END_STONE_BRICKS;
      case 1 -> Blocks.PURPUR_BLOCK;
      case 2 -> Blocks.OBSIDIAN;
      default -> throw new IllegalArgumentException("Unknown observation");
    };
  }

  /**
   * Any value other than 1 or 2 falls to the amethyst shard, the phase 0 reagent, which tick never
   * consumes.
   */
  public static Item reagent(int phase) {
    return phase == 1 ? Items.CHORUS_FRUIT : phase == 2 ? Items.DRAGON_BREATH : Items.AMETHYST_SHARD;
  }

  // Egg on an unpowered enchanting table, ringed by the phase block with amethyst corners
  // and free space above.
  public static boolean incubator(ServerLevel level, BlockPos egg, int phase) {
    // Returns false for an unloaded egg chunk rather than reading its state.
    if (phase < 0 || phase > 2 || !level.hasChunkAt(egg)
        || !level.getBlockState(egg).is(Blocks.DRAGON_EGG)) return false;
    BlockPos base = egg.below();
    if (!level.getBlockState(base).is(Blocks.ENCHANTING_TABLE) || level.hasNeighborSignal(base))
      return false;
    // Scans the 3x3 around the table: the centre (the table) is skipped, corners such as (1,-1)
    // need amethyst, and edges such as (1,0) need the phase ring block.
    for (int x = -1; x <= 1; x++)
      for (int z = -1; z <= 1; z++) {
        BlockPos position = base.offset(x, 0, z);
        // An unloaded neighbouring chunk fails the check instead of being loaded.
        if (!level.hasChunkAt(position)) return false;
        if ((x != 0 || z != 0) && !level.getBlockState(position).is(x != 0 && z != 0
            ? Blocks.AMETHYST_BLOCK : ring(phase))) return false;
        // All nine blocks in the layer above the egg, including the one directly over it, must
        // have an empty collision shape.
        if (!level.getBlockState(egg.above().offset(x, 0, z))
                .getCollisionShape(level, egg.above().offset(x, 0, z)).isEmpty())
          return false;
      }
    return true;
  }

  // A phase opens once all earlier phases are done and, past the first, its field note exists.
  public static boolean phaseUnlocked(DraconicState.Entry entry, int phase) {
    // Bit k of observations marks phase k as done. For phase 2 the mask is (1<<2)-1 = 3, so bits 0
    // and 1 must both be set and the city note present; for phase 1 the mask is 1 and the chorus
    // note is needed.
    return phase >= 0 && phase < 3 && entry.begun() && (entry.observations() & 1 << phase) == 0
        && (phase == 0 || ((entry.observations() & ((1 << phase) - 1)) == (1 << phase) - 1
            && (phase == 1 ? entry.chorus() : entry.city()).isPresent()));
  }

  /**
   * Checks run in this order: permission, unlock, structure, capacity, then items; nothing is
   * consumed here.
   */
  public static boolean start(ServerPlayer player, BlockPos egg, int phase) {
    if (!allowed(player, egg)) return false;
    DraconicState.Entry entry = state(player).entry(player.getUUID());
    if (!phaseUnlocked(entry, phase)) {
      say(player, "locked");
      return false;
    }
    if (!incubator(player.level(), egg, phase)) {
      say(player, "pattern", ring(phase).getName());
      return false;
    }
    // Stale players are pruned first so they do not count toward the limit below.
    active.entrySet().removeIf(row -> row.getKey().hasDisconnected() || row.getKey().isRemoved());
    // Refuses when the player already has a session, when another player on the same server
    // watches this egg in this dimension, or when that server already has four sessions.
    if (active.containsKey(player)
        || active.entrySet().stream()
            .anyMatch(
                row ->
                    row.getKey().level().getServer() == player.level().getServer()
                        && row.getValue().dimension.equals(player.level().dimension())
                        && row.getValue().egg.equals(egg))
        || active.keySet().stream()
                .filter(who -> who.level().getServer() == player.level().getServer())
                .count()
            >= 4) {
      say(player, "busy");
      return false;
    }
    if (player.getInventory().countItem(Items.SPYGLASS) < 1) {
      say(player, "spyglass");
      return false;
    }
    // The reagent only has to be present now; it is checked again and paid for on completion.
    if (player.getInventory().countItem(reagent(phase)) < 1) {
      say(player, "reagent", reagent(phase).getDefaultInstance().getHoverName());
      return false;
    }
    active.put(player, new Session(player, egg, phase));
    say(player, "started", text("phase." + phase));
    return true;
  }

  /**
   * Returns -1 without a session, otherwise the current run of consecutive aimed ticks.
   */
  public static int progress(ServerPlayer player) {
    Session session = active.get(player);
    return session == null ? -1 : session.watching;
  }

  /**
   * The message is sent only when a session was actually removed.
   */
  public static void cancel(ServerPlayer player) {
    if (active.remove(player) != null) say(player, "cancelled");
  }

  /**
   * Requires an active spyglass, a view direction within a cosine of 0.96 of the egg (roughly 16
   * degrees), and a ray from the eyes whose first outlined block is the egg itself. The
   * zero-length check keeps normalize from running on a zero vector.
   */
  private static boolean watching(ServerPlayer player, BlockPos egg) {
    Vec3 aim = Vec3.atCenterOf(egg).subtract(player.getEyePosition());
    return player.isUsingItem()
        && player.getUseItem().is(Items.SPYGLASS)
        && aim.lengthSqr() > 0
        && player.getViewVector(1F).dot(aim.normalize()) > 0.96
        && player
            .level()
            .clip(
                new ClipContext(
                    player.getEyePosition(),
                    Vec3.atCenterOf(egg),
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    player))
            .getBlockPos()
            .equals(egg);
  }

  /**
   * Takes one item from the first matching slot in container order and reports whether any was
   * found.
   */
  private static boolean pay(ServerPlayer player, Item item) {
    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
      ItemStack stack = player.getInventory().getItem(i);
      if (stack.is(item)) {
        stack.shrink(1);
        player.getInventory().setChanged();
        return true;
      }
    }
    return false;
  }

  public static void tick(ServerPlayer player) {
    Session session = active.get(player);
    if (session == null) return;
    // Because of short-circuiting, ticks is incremented only after every other check passes; the
    // 2401st tick times out. The incubator is re-checked each tick, so breaking a ring block
    // cancels the session.
    if (player.hasDisconnected()
        || player.isRemoved()
        || player.level().dimension() != session.dimension
        || !allowed(player, session.egg)
        || !incubator(player.level(), session.egg, session.phase)
        || ++session.ticks > TIMEOUT_TICKS) {
      cancel(player);
      return;
    }
    // Any lapse in aim resets the count, so the required time must be watched without a break.
    if (!watching(player, session.egg)) session.watching = 0;
    else session.watching++;
    // Every 20 ticks the overlay message shows whole seconds watched, for example 45 watched ticks
    // shows 2.
    if (session.ticks % 20 == 0) {
      player.sendSystemMessage(
          text(
              "progress",
              text("phase." + session.phase),
              session.watching / 20,
              ProfessionBenefits.duration(player, Profession.ASTRONOMY, OBSERVATION_TICKS) / 20),
          true);
      if (session.watching > 0) {
        // Twelve particles are placed 30 degrees apart (π·n/6) and rotate 0.025 radians per
        // watched tick on a 0.8 radius, bobbing vertically by sin(2·angle)·0.22.
        for (int n = 0; n < 12; n++) {
          double angle = Math.PI * n / 6 + session.watching * 0.025;
          double radius = 0.8;
          SimpleParticleType type =
              session.phase == 0
                  ? ParticleTypes.END_ROD
                  : session.phase == 1 ? ParticleTypes.ENCHANT : ParticleTypes.REVERSE_PORTAL;
          player
              .level()
              .sendParticles(
                  type,
                  session.egg.getX() + 0.5 + Math.cos(angle) * radius,
                  session.egg.getY() + 0.5 + Math.sin(angle * 2) * 0.22,
                  session.egg.getZ() + 0.5 + Math.sin(angle) * radius,
                  1,
                  0,
                  0,
                  0,
                  0);
        }
      }
    }
    if (session.watching < ProfessionBenefits.duration(player, Profession.ASTRONOMY, OBSERVATION_TICKS))
      return;
    // The session is removed before the final checks, so any failure here ends it with no retry.
    DraconicState.Entry entry = state(player).entry(player.getUUID());
    active.remove(player);
    // State and inventory may have changed during the watch, so unlock and reagent are checked
    // again.
    if (!phaseUnlocked(entry, session.phase)
        || player.getInventory().countItem(reagent(session.phase)) < 1) {
      say(player, "cancelled");
      return;
    }
    // Only phases 1 and 2 consume their reagent; the amethyst shard for phase 0 is kept.
    if (session.phase > 0 && !pay(player, reagent(session.phase))) {
      say(player, "cancelled");
      return;
    }
    // Phase 2 hands back a glass bottle for the dragon's breath it used.
    if (session.phase == 2) BotanyInteractions.give(player, new ItemStack(Items.GLASS_BOTTLE));
    state(player).update(player.getUUID(), entry.complete(session.phase));
    ProfessionEvidence.completed(
        player, Profession.ASTRONOMY, "draconic_observation", String.valueOf(session.phase), 40);
    say(player, "completed", text("phase." + session.phase));
    say(player, "evidence." + session.phase);
  }

  /**
   * kind 0 is the chorus note and kind 1 the city note; each can be recorded once and only after
   * the egg study has begun.
   */
  public static boolean fieldNote(ServerPlayer player, BlockPos pos, int kind) {
    if (!allowed(player, pos) || kind < 0 || kind > 1) return false;
    DraconicState.Entry entry = state(player).entry(player.getUUID());
    if (!entry.begun()) {
      say(player, "egg_first");
      return false;
    }
    Optional<Long> noted = kind == 0 ? entry.chorus() : entry.city();
    if (noted.isPresent()) {
      say(player, "noted");
      return false;
    }
    ServerLevel level = player.level();
    boolean valid = level.dimension() == Level.END;
    if (kind == 0) {
      // Chorus must be at least 1024 blocks horizontally from the origin; for example x=800, z=700
      // gives about 1063 and passes. A flower counts only while its age is below 5.
      valid =
          valid
              && Math.hypot(pos.getX(), pos.getZ()) >= 1024
              && (level.getBlockState(pos).is(Blocks.CHORUS_PLANT)
                  || level.getBlockState(pos).is(Blocks.CHORUS_FLOWER)
                      && level.getBlockState(pos).getValue(ChorusFlowerBlock.AGE) < 5);
    } else
      valid =
          valid
              && level.getBlockState(pos).is(Blocks.PURPUR_PILLAR)
              && level
                  .structureManager()
                  .getStructureWithPieceAt(pos, h -> h.is(BuiltinStructures.END_CITY))
                  .isValid();
    if (!valid) {
      say(player, "field_need." + kind);
      return false;
    }
    // The position is stored packed as a long and later shown via FossilService.coordinates.
    state(player).update(player.getUUID(), entry.note(kind, pos.asLong()));
    say(player, "field_done", text("field." + kind), FossilService.coordinates(pos.asLong()));
    return true;
  }

  public static boolean interpret(ServerPlayer player, int theory) {
    DraconicState.Entry entry = state(player).entry(player.getUUID());
    // 7 means all three phase bits are set; no check stops a later call from replacing the stored
    // theory.
    if (entry.observations() != 7 || theory < 0 || theory > 2) return false;
    state(player).update(player.getUUID(), entry.interpret(theory));
    say(player, "interpreted", text("theory." + theory));
    return true;
  }

  public static ItemStack chronicle(ServerPlayer player) {
    DraconicState.Entry entry = state(player).entry(player.getUUID());
    // Both notes must exist here, because phases 1 and 2 could only be completed with them, so the
    // orElseThrow calls below have values.
    if (entry.observations() != 7 || entry.interpretation() < 0) {
      say(player, "chronicle_locked");
      return ItemStack.EMPTY;
    }
    // The book is spent before the pages are built, and nothing after this point returns empty.
    if (!pay(player, Items.BOOK)) {
      say(player, "book_cost");
      return ItemStack.EMPTY;
    }
    // Pages are ordered as intro, then a phase page and a history page for each of the three
    // phases, then sources, theory and end, giving ten pages.
    ArrayList<Component> pages = new ArrayList<>();
    pages.add(text("book_intro"));
    for (int k = 0; k < 3; k++) {
      pages.add(text("phase." + k).append("\n\n").append(text("evidence." + k)));
      pages.add(text("history." + k));
    }
    pages.add(
        text(
            "sources",
            FossilService.coordinates(entry.chorus().orElseThrow()),
            FossilService.coordinates(entry.city().orElseThrow())));
    pages.add(
        text("theory." + entry.interpretation())
            .append("\n\n")
            .append(text("interpretation." + entry.interpretation())));
    pages.add(text("book_end"));
    ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
    book.set(
        DataComponents.WRITTEN_BOOK_CONTENT,
        new WrittenBookContent(
            Filterable.passThrough("Forest · Ecos del End"),
            player.getName().getString(),
            0,
            pages.stream().map(Filterable::passThrough).toList(),
            true));
    return book;
  }

  /**
   * Returns null to mean the interaction is not handled here: an off-hand use, the wrong item, or
   * an unrelated block.
   */
  public static InteractionResult use(
      ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
    if (hand != InteractionHand.MAIN_HAND || !ExcavationService.book(stack)) return null;
    BlockPos pos = hit.getBlockPos();
    BlockState block = player.level().getBlockState(pos);
    if (block.is(Blocks.DRAGON_EGG)) {
      if (!allowed(player, pos)) return InteractionResult.FAIL;
      DraconicState data = state(player);
      // Every click on an egg records it as the latest egg with its dimension, which also begins
      // the study.
      data.update(
          player.getUUID(),
          data.entry(player.getUUID())
              .begin(player.level().dimension().identifier().toString(), pos.asLong()));
      player.openMenu(
          new SimpleMenuProvider(
              (id, inventory, who) -> new DraconicMenu(id, inventory, player, pos),
              text("workshop")));
      return InteractionResult.SUCCESS;
    }
    // Chorus and purpur clicks always return SUCCESS once permitted; fieldNote itself messages the
    // player if the note fails.
    if (!block.is(Blocks.CHORUS_PLANT)
        && !block.is(Blocks.CHORUS_FLOWER)
        && !block.is(Blocks.PURPUR_PILLAR)) return null;
    if (!allowed(player, pos)) return InteractionResult.FAIL;
    fieldNote(player, pos, block.is(Blocks.PURPUR_PILLAR) ? 1 : 0);
    return InteractionResult.SUCCESS;
  }

  public static Component journal(ServerPlayer player) {
    DraconicState.Entry entry = state(player).entry(player.getUUID());
    MutableComponent out =
        text("intro").append("\n\n").append(text("layout")).append("\n\n").append(text("controls")).append("\n\n");
    if (!entry.begun()) return out.append(text("egg_first"));
    out.append(
            text(
                "last_egg",
                FossilService.coordinates(entry.lastEgg()),
                FossilService.dimension(entry.dimension())))
        .append("\n\n");
    // For each phase the journal shows evidence if it is done, otherwise a missing field note if
    // that is what blocks it, otherwise the ring block and reagent, marked reusable for phase 0
    // and consumed for phases 1 and 2.
    for (int k = 0; k < 3; k++) {
      out.append(text("phase_status", text("phase." + k), text((entry.observations() & 1 << k) != 0 ? "done" : "pending")))
          .append("\n");
      if ((entry.observations() & 1 << k) != 0) out.append(text("evidence." + k));
      else if (k == 1 && entry.chorus().isEmpty()) out.append(text("field_need.0"));
      else if (k == 2 && entry.city().isEmpty()) out.append(text("field_need.1"));
      else
        out.append(text("requirements", ring(k).getName(), reagent(k).getDefaultInstance().getHoverName()))
            .append("\n")
            .append(text(k == 0 ? "reusable" : "consumed"));
      out.append("\n\n");
    }
    // Once all three phases are done, it prompts for a theory, or for the book if a theory is
    // already stored.
    if (entry.observations() == 7)
      out.append(text(entry.interpretation() < 0 ? "next_theory" : "next_book"));
    for (int k = 0; k < 2; k++) {
      Optional<Long> note = k == 0 ? entry.chorus() : entry.city();
      if (note.isPresent())
        out.append("\n")
            .append(
                text(
                    "field_done",
                    text("field." + k),
                    FossilService.coordinates(note.get())));
    }
    return out;
  }
}
