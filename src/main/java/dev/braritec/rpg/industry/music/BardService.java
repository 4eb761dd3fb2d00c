/*
 * Runs note-block performances. A writable book used on a note block becomes a score and opens the
 * composer. A baton used on a lectern holding a score opens the stage menu. Readying a lectern
 * binds a Part (lectern anchor, nearby matching note block, optional cued jukebox disc) to the
 * player in a weak per-player map. start groups every valid part with the same channel, period and
 * level within 16 blocks, giving all of them one start tick and conductor. tick then plays one
 * score step per period, and a rising redstone edge on the anchor starts automated concerts.
 */
package dev.braritec.rpg.industry.music;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.utility.UtilityCulture;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionStageEffects;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.BlockHitResult;

public final class BardService {
    /**
     * MAX_READY caps readied parts across all players, MAX_ENSEMBLE caps the members of one start,
     * and MAX_CONCERTS caps the concurrent concerts counted in start.
     */
    public static final int MAX_READY = 32, MAX_ENSEMBLE = 8, MAX_CONCERTS = 4;

    /**
     * Every message and menu label uses a key under this prefix, so "ready" becomes
     * bard.braritec_rpg.ready.
     */
    public static MutableComponent text(String key, Object... values) {
        return Component.translatable("bard.braritec_rpg." + key, values);
    }

    /**
     * Per-player performance state. start stays -1 while idle; otherwise it is the tick of the
     * first note, so playing() is already true during the count-in. nextStart is the earliest tick
     * a new start is allowed.
     */
    public static final class Part {
        public final ServerLevel level;
        public final BlockPos anchor, instrument;
        public final ItemStack source;
        public final BardScore score;
        public int channel, step, playedNotes, professionRadius;
        public long start = -1, nextStart, powerNoticeAt;
        public boolean powered, professional, automated, powerWaiting;
        public UUID conductor;
        public BlockPos jukebox;
        public ItemStack disc = ItemStack.EMPTY;
        public boolean discStarted;

        /**
         * The book is copied so that valid can detect a changed lectern book. powered is seeded
         * with the current signal so an anchor that is already powered does not count as a rising
         * edge.
         */
        Part(ServerPlayer player, BlockPos anchor, BlockPos instrument, ItemStack source) {
            this.anchor = anchor.immutable();
            this.instrument = instrument.immutable();
            this.level = player.level();
            this.source = source.copy();
            this.score = BardScore.read(source);
            this.powered = level.hasNeighborSignal(anchor);
        }

        public boolean playing() {
            return start >= 0;
        }
    }

    /**
     * Weak keys drop entries for discarded player objects, but ready and leave also purge
     * disconnected players explicitly.
     */
    private static final Map<ServerPlayer, Part> PARTS = new WeakHashMap<>();

    public static Part part(ServerPlayer player) {
        return PARTS.get(player);
    }

    /**
     * Resets only the caller's own part (disc and timing) before support play; parts this player
     * conducted keep running.
     */
    public static void prepareSupport(ServerPlayer player) {
        Part old = PARTS.remove(player);
        if (old != null) {
            stopPart(player, old);
        }
    }

    /**
     * stop must run before the removal because it looks the part up in PARTS to find the members
     * to halt.
     */
    public static void leave(ServerPlayer player) {
        CombatBard.cancel(player, false);
        stop(player, true);
        PARTS.remove(player);
    }

    public static boolean access(ServerPlayer player, BlockPos pos) {
        return player.isAlive() && !AccountRuntime.blocked(player)
                && PotteryService.allowed(player, pos)
                && CivicRuntime.allowed(player, pos, false);
    }

    /**
     * 64 is a squared distance, so the player must be within 8 blocks of the block centre; the
     * held book must still match the stack the composer was opened with.
     */
    public static boolean editable(ServerPlayer player, BlockPos pos, ItemStack expected) {
        return player.level().hasChunkAt(pos)
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64
                && access(player, pos) && player.level().getBlockState(pos).is(Blocks.NOTE_BLOCK)
                && CivicRuntime.platform().unlocked(player, player.getInventory().getSelectedSlot())
                && player.getMainHandItem().is(Items.WRITABLE_BOOK)
                && ItemStack.matches(player.getMainHandItem(), expected);
    }

    private static boolean fail(ServerPlayer player, String key) {
        player.sendSystemMessage(text(key));
        return false;
    }

    /**
     * Handles two cases: a writable book on a note block opens the composer, and a baton on a
     * lectern holding a readable score opens the stage. Off-hand uses and anything else return
     * null.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) return null;
        BlockPos pos = hit.getBlockPos();
        BlockState state = player.level().getBlockState(pos);
        if (state.is(Blocks.NOTE_BLOCK) && held.is(Items.WRITABLE_BOOK)) {
            if (!access(player, pos) || !CivicRuntime.platform().unlocked(player, player.getInventory().getSelectedSlot())) {
                return InteractionResult.FAIL;
            }
            // A book without a score gets an empty score for the clicked block's instrument, but
            // only when it has no pages, so existing writing is never replaced; non-tunable
            // instruments are refused.
            if (BardScore.read(held) == null) {
                WritableBookContent content = held.getOrDefault(DataComponents.WRITABLE_BOOK_CONTENT, WritableBookContent.EMPTY);
                if (!content.pages().isEmpty()) return fail(player, "blank") ? InteractionResult.SUCCESS : InteractionResult.SUCCESS;
                NoteBlockInstrument instrument = state.getValue(NoteBlock.INSTRUMENT);
                if (!BardScore.INSTRUMENTS.contains(instrument)) return fail(player, "tunable") ? InteractionResult.SUCCESS : InteractionResult.SUCCESS;
                BardScore.empty(instrument).write(held);
            }
            // Bridged players are opened through BardForms with container id 0; everyone else gets
            // a normal menu provider.
            if (FunctionMenus.bridged(player)) {
                BardForms.open(player, new BardComposerMenu(0, player.getInventory(), player, pos));
            } else {
                player.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new BardComposerMenu(id, inventory, player, pos), text("composer")));
            }
            return InteractionResult.SUCCESS;
        }
        if (BardScore.baton(held) && player.level().getBlockEntity(pos) instanceof LecternBlockEntity desk
                && BardScore.read(desk.getBook()) != null) {
            if (!access(player, pos)) return InteractionResult.FAIL;
            if (FunctionMenus.bridged(player)) {
                BardForms.open(player, new BardStageMenu(0, player.getInventory(), player, pos));
            } else {
                player.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new BardStageMenu(id, inventory, player, pos), text("stage")));
            }
            return InteractionResult.SUCCESS;
        }
        return null;
    }

    /**
     * Checks the four horizontal directions at distance 1, then 2, and returns the first
     * accessible note block that matches the score's instrument and has air above it; null when
     * none is found.
     */
    public static BlockPos instrument(ServerPlayer player, BlockPos anchor, BardScore score) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 2; distance++) {
                BlockPos pos = anchor.relative(direction, distance);
                if (!access(player, pos)) continue;
                BlockState state = player.level().getBlockState(pos);
                if (state.is(Blocks.NOTE_BLOCK) && state.getValue(NoteBlock.INSTRUMENT).getSerializedName().equals(score.instrument())
                        && player.level().getBlockState(pos.above()).isAir()) return pos;
            }
        }
        return null;
    }

    /**
     * Acts as a toggle: readying the same lectern again in the same level leaves. Only written
     * books count, so a book still being composed cannot be readied.
     */
    public static boolean ready(ServerPlayer player, BlockPos pos) {
        if (!access(player, pos) || !(player.level().getBlockEntity(pos) instanceof LecternBlockEntity desk)
                || !desk.getBook().is(Items.WRITTEN_BOOK)) return false;
        BardScore score = BardScore.read(desk.getBook());
        if (score == null) return false;
        // The key set is copied because leave removes entries while the loop runs; purging first
        // keeps dead entries from using capacity or holding a lectern.
        new ArrayList<>(PARTS.keySet()).stream().filter(ServerPlayer::hasDisconnected).forEach(BardService::leave);
        if (PARTS.containsKey(player) && part(player).anchor.equals(pos) && part(player).level == player.level()) {
            leave(player);
            return true;
        }
        // A player who already holds a part may move it even at the cap, because their old part is
        // replaced rather than added.
        if (PARTS.size() >= MAX_READY && !PARTS.containsKey(player)) {
            return fail(player, "capacity");
        }
        if (PARTS.entrySet().stream().anyMatch(entry -> entry.getKey() != player && entry.getValue().level == player.level()
                && entry.getValue().anchor.equals(pos))) {
            return fail(player, "occupied");
        }
        BlockPos instrument = instrument(player, pos, score);
        if (instrument == null) return fail(player, "instrument_needed");
        // Stops the previous part and the parts it conducted, so its jukebox disc is halted before
        // the part is replaced.
        stop(player, true);
        PARTS.put(player, new Part(player, pos, instrument, desk.getBook()));
        player.sendSystemMessage(text("ready"));
        return true;
    }

    /**
     * Checked every tick and for every ensemble member. The part needs the same level, both chunks
     * loaded, the player within 8 blocks of the lectern, access to both blocks, the lectern book
     * unchanged from the readied copy, and the note block still matching with air above.
     */
    private static boolean valid(ServerPlayer player, Part part) {
        if (player.hasDisconnected() || player.level() != part.level || !part.level.hasChunkAt(part.anchor)
                || !part.level.hasChunkAt(part.instrument) || player.distanceToSqr(part.anchor.getX() + .5D,
                part.anchor.getY() + .5D, part.anchor.getZ() + .5D) > 64 || !access(player, part.anchor)
                || !access(player, part.instrument) || !(player.level().getBlockEntity(part.anchor) instanceof LecternBlockEntity desk)) {
            return false;
        }
        return ItemStack.matches(desk.getBook(), part.source) && player.level().getBlockState(part.instrument)
                .is(Blocks.NOTE_BLOCK) && player.level().getBlockState(part.instrument).getValue(NoteBlock.INSTRUMENT)
                .getSerializedName().equals(part.score.instrument()) && player.level().getBlockState(part.instrument.above()).isAir();
    }

    /**
     * The caller's own part passes eligible too, so a lone readied player counts 1; the result is
     * 0 when not readied.
     */
    public static int ensemble(ServerPlayer player) {
        Part part = part(player);
        if (part == null) return 0;
        return (int) PARTS.entrySet().stream().filter(entry -> eligible(player, part, entry.getKey(), entry.getValue())).count();
    }

    /**
     * Anchors must be within 16 blocks (256 squared). For example, offsets of 10 and 12 on x and z
     * give 100 + 144 = 244, which qualifies.
     */
    private static boolean eligible(ServerPlayer leader, Part own, ServerPlayer player, Part other) {
        return other.level == own.level && other.channel == own.channel
                && other.score.period() == own.score.period()
                && other.anchor.distSqr(own.anchor) <= 256
                && valid(player, other);
    }

    public static boolean start(ServerPlayer player) {
        return start(player, false);
    }

    /**
     * Manual starts tell the player the reason; automated starts report through
     * BardRedstone.notice instead.
     */
    private static boolean startFailure(ServerPlayer player, Part source, String reason, boolean automated) {
        if (!automated) return fail(player, reason);
        if (source != null) BardRedstone.notice(player, source, reason);
        return false;
    }

    private static boolean start(ServerPlayer player, boolean automated) {
        Part source = part(player);
        if (source == null || !valid(player, source)) return fail(player, "not_ready");
        long now = source.level.getGameTime();
        if (source.playing() || now < source.nextStart) return startFailure(player, source, "busy", automated);
        // Concerts are counted by conductor and start tick
        long active = PARTS.values().stream()
                .filter(part -> part.level.getServer() == player.level().getServer() && part.playing())
                .map(part -> part.conductor + ":" + part.start)
                .distinct()
                .count();
        // Each concert contributes one conductor:start pair however many members it has, so three
        // ensembles count 3. The count spans the whole server, not one level.
        if (active >= MAX_CONCERTS) return startFailure(player, source, "capacity", automated);
        // The source part itself is included. Sorting by UUID string gives a stable order, and an
        // oversized group is refused rather than trimmed.
        List<Map.Entry<ServerPlayer, Part>> members = PARTS.entrySet().stream()
                .filter(entry -> eligible(player, source, entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(entry -> entry.getKey().getStringUUID()))
                .toList();
        if (members.size() > MAX_ENSEMBLE) return startFailure(player, source, "capacity", automated);
        if (members.stream().anyMatch(entry -> entry.getValue().playing() || now < entry.getValue().nextStart)) {
            return startFailure(player, source, "busy", automated);
        }
        // Every member's redstone readiness is checked before any state changes, so a refused
        // start leaves no part half-started.
        if (automated) {
            for (var entry : members) {
                if (!BardRedstone.ready(entry.getValue())) {
                    BardRedstone.notice(player, source);
                    return false;
                }
            }
        }
        // The shared start tick and conductor keep members in sync and let stop(conductor, true)
        // find them. professional is set only on manual starts, so redstone concerts never earn
        // rewards at the end.
        for (Map.Entry<ServerPlayer, Part> entry : members) {
            Part part = entry.getValue();
            part.automated = automated;
            part.professional = !automated;
            part.powerWaiting = false;
            part.professionRadius = automated
                    ? 0 : ProfessionWork.bonus(entry.getKey(), Profession.MUSIC);
            // Four beats of count-in before the first note
            part.start = now + 4L * source.score.period();
            part.step = 0;
            part.playedNotes = 0;
            part.conductor = player.getUUID();
            // 1200 / period is beats per minute at 20 ticks a second; for example, a period of 10
            // shows 120.
            entry.getKey().sendSystemMessage(text("count_in", 4, members.size(),
                    1200 / source.score.period()));
        }
        return true;
    }

    /**
     * While a goat horn is in use, a support score in the off-hand switches to combat support and
     * drops any stage part; the horn use is cancelled if that cannot begin. Otherwise the horn
     * starts a readied part.
     */
    public static void horn(ServerPlayer player) {
        if (!player.isUsingItem() || !player.getUseItem().is(Items.GOAT_HORN)) return;
        if (BardScore.support(player.getOffhandItem())) {
            prepareSupport(player);
            if (!CombatBard.begin(player)) player.stopUsingItem();
        } else if (part(player) != null) {
            start(player);
        }
    }

    /**
     * Notes run from 1 to 25 and map to vanilla pitches 0 to 24. The multiplier grows only while
     * the part plays: a professionRadius of 500 gives 1.05, capped at 1.1.
     */
    public static void sound(ServerPlayer player, BlockPos pos, BardScore score, int note) {
        if (note < 1 || note > 25 || !access(player, pos)) return;
        NoteBlockInstrument instrument = BardScore.instrument(score.instrument());
        float multiplier = 1 + Math.min(1000, part(player) != null
                        && part(player).playing() ? part(player).professionRadius : 0) / 10_000F;
        ProfessionStageEffects.sound(player, pos, instrument.getSoundEvent(),
                multiplier, NoteBlock.getPitchFromNote(note - 1));
    }

    /**
     * The jukebox is stopped only if this part started it and the same disc is still inside. Every
     * stop sets a 40-tick cooldown through nextStart.
     */
    private static void stopPart(ServerPlayer player, Part part) {
        if (part.discStarted && part.jukebox != null && part.level.hasChunkAt(part.jukebox)
                && part.level.getBlockEntity(part.jukebox) instanceof JukeboxBlockEntity jukebox
                && ItemStack.matches(jukebox.getTheItem(), part.disc)) {
            jukebox.getSongPlayer().stop(part.level, jukebox.getBlockState());
            jukebox.setChanged();
        }
        part.discStarted = false;
        part.start = -1;
        part.nextStart = part.level.getGameTime() + 40;
    }

    /**
     * With synchronize, every playing part whose conductor is this player also stops; idle parts
     * are left as they are.
     */
    public static void stop(ServerPlayer conductor, boolean synchronize) {
        Part owner = part(conductor);
        if (owner == null) return;
        stopPart(conductor, owner);
        if (!synchronize) return;
        for (Map.Entry<ServerPlayer, Part> entry : PARTS.entrySet()) {
            if (entry.getKey() != conductor && entry.getValue().playing()
                    && conductor.getUUID().equals(entry.getValue().conductor)) {
                stopPart(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Refused while playing. It scans the same ring as instrument(), and the first accessible
     * jukebox with a playable disc is claimed unless another part in this level owns it. Its song
     * is halted so tick can restart it in sync at step 0.
     */
    public static boolean cueDisc(ServerPlayer player) {
        Part part = part(player);
        if (part == null || part.playing() || !valid(player, part)) return false;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 2; distance++) {
                BlockPos pos = part.anchor.relative(direction, distance);
                if (!access(player, pos) || !(player.level().getBlockEntity(pos) instanceof JukeboxBlockEntity jukebox)
                        || jukebox.getTheItem().isEmpty() || !jukebox.getTheItem().has(DataComponents.JUKEBOX_PLAYABLE)) continue;
                if (PARTS.entrySet().stream().anyMatch(entry -> entry.getKey() != player
                        && entry.getValue().level == player.level() && pos.equals(entry.getValue().jukebox))) {
                    return fail(player, "disc_owned");
                }
                jukebox.getSongPlayer().stop(player.level(), jukebox.getBlockState());
                jukebox.setChanged();
                part.jukebox = pos.immutable();
                part.disc = jukebox.getTheItem().copy();
                player.sendSystemMessage(text("disc_ready"));
                return true;
            }
        }
        return fail(player, "disc_needed");
    }

    /**
     * Runs per player per tick. An invalid part is stopped with its ensemble and removed before
     * anything else happens.
     */
    public static void tick(ServerPlayer player) {
        CombatBard.tick(player);
        Part part = part(player);
        if (part == null) return;
        if (!valid(player, part)) { stop(player, true); PARTS.remove(player); return; }
        // floorMod keeps negative hash codes in 0..19; an anchor hashing to 47 prepares on ticks
        // where now mod 20 is 7.
        long now = part.level.getGameTime();
        // Spread redstone preparation over the second by anchor position
        if (Math.floorMod(now, 20) == Math.floorMod(part.anchor.hashCode(), 20)) BardRedstone.prepare(part);
        boolean power = part.level.hasNeighborSignal(part.anchor);
        // Only a rising edge triggers an automated start, so a signal left on does not restart the
        // concert after it ends.
        boolean rising = power && !part.powered;
        part.powered = power;
        if (rising && !part.playing()) start(player, true);
        if (!part.playing()) return;
        long elapsed = now - part.start;
        // During the count-in, elapsed is negative. With a period of 10 and start 40 ticks away,
        // the beats shown are 4, 3, 2 and 1.
        if (elapsed < 0) {
            if ((-elapsed) % part.score.period() == 0) {
                player.sendSystemMessage(text("beat_in", (-elapsed) / part.score.period()), true);
            }
            return;
        }
        // Steps advance only on beat boundaries, one step per period.
        if (elapsed % part.score.period() != 0) return;
        // Each member judges its own ending. A manual concert with at least 16 played notes and at
        // least 4 distinct pitches records a culture performance, and also music evidence when the
        // interval check for that instrument passes (3-minute window). The part then stops alone.
        if (part.step >= part.score.length()) {
            if (part.professional && part.playedNotes >= 16
                    && part.score.notes().stream().limit(part.score.length()).filter(value -> value > 0).distinct().count()
                    >= 4L) {
                UtilityCulture.performed(player, part.score, part.disc);
            }
            if (part.professional && part.playedNotes >= 16
                    && part.score.notes().stream().limit(part.score.length()).filter(value -> value > 0).distinct().count()
                    >= 4L && ProfessionEvidence.interval(player,
                    "concert:" + part.score.instrument(), java.time.Duration.ofMinutes(3).toMillis())) {
                ProfessionEvidence.event(player, Profession.MUSIC, "performance", 60, 1);
            }
            stopPart(player, part); return;
        }
        // At step 0 a cued disc that is present but silent is force-played through
        // BardRedstone.operation. If the operation fails, the whole ensemble stops; discStarted
        // records whether playback really began.
        if (part.step == 0 && part.jukebox != null && access(player, part.jukebox)
                && part.level.getBlockEntity(part.jukebox) instanceof JukeboxBlockEntity jukebox
                && ItemStack.matches(jukebox.getTheItem(), part.disc) && !jukebox.getSongPlayer().isPlaying()
                && !BardRedstone.operation(part, () -> {
                    jukebox.tryForcePlaySong();
                    part.discStarted = jukebox.getSongPlayer().isPlaying();
                    return part.discStarted;
                })) {
            stop(player, true);
            BardRedstone.notice(player, part);
            return;
        }
        // Once the disc has started, removing it, swapping it or losing access to the jukebox
        // stops the whole ensemble.
        if (part.discStarted && (!access(player, part.jukebox) || !(part.level.getBlockEntity(part.jukebox)
                instanceof JukeboxBlockEntity jukebox) || !ItemStack.matches(jukebox.getTheItem(), part.disc))) {
            stop(player, true); return;
        }
        // Entries of zero or less are rests, which still use up a step.
        int note = part.score.notes().get(part.step);
        if (note > 0 && !BardRedstone.operation(part, () -> {
            sound(player, part.instrument, part.score, note);
            part.playedNotes++;
            // Effect 3 turns particles off; 1 and 2 select end-rod and wax particles, and any
            // other value gives note particles.
            if (part.score.effect() != 3) {
                SimpleParticleType effect = switch (part.score.effect()) {
                    case 1 -> ParticleTypes.END_ROD;
                    case 2 -> ParticleTypes.WAX_ON;
                    default -> ParticleTypes.NOTE;
                };
                ProfessionStageEffects.particles(player, part.instrument, effect, part.professionRadius);
            }
            return true;
        })) {
            stop(player, true);
            BardRedstone.notice(player, part);
            return;
        }
        part.step++;
    }

    private BardService() {}
}
