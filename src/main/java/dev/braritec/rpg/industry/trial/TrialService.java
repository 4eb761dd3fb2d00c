/*
 * Runs timed trial-room attempts for players. A sneaking main-hand click with a book on a room's
 * desk lectern opens TrialMenu, and start stores an Attempt in a weak per-player map. Each game
 * tick, tick advances the attempt: it cancels on leaving the room, flying, riding, death, timeout
 * or a jump of more than four blocks, then checks the kind-specific objective. Kind 0 uses paired
 * or relay pressure plates, kind 1 uses three buttons plus a circuit, and kind 2 uses three
 * checkpoints. Once the objective is met, stepping on the finish plate calls finish, which updates
 * TrialRecord and rewards only a first completion. The pressed bits come only from button, so it
 * must be called when a button is pressed.
 */
package dev.braritec.rpg.industry.trial;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class TrialService {
    /**
     * Weak keys let a player who is dropped without cancel be collected. A player holds at most
     * one attempt, and a new start replaces the old one.
     */
    private static final Map<ServerPlayer, Attempt> ACTIVE = new WeakHashMap<>();

    public static MutableComponent text(String path, Object... values) {
        // Every trial message shares this translation prefix, and values fill its placeholders.
        return Component.translatable("trialroom.braritec_rpg." + path, values);
    }

    public static Attempt attempt(ServerPlayer player) {
        return ACTIVE.get(player);
    }

    public static TrialRecord record(ServerPlayer player) {
        return TrialRecord.get(player.level().getServer());
    }

    public static boolean access(ServerPlayer player, TrialRooms.Room room) {
        // 64.0 is a squared distance, so the player must be within 8 blocks of the desk. The
        // closing equals re-finds the room at the desk, so a room whose layout no longer matches
        // is refused.
        return room != null && room.desk().distToCenterSqr(player.position()) <= 64.0
                && PetService.access(player, room.desk()) && player.level().getBlockState(room.desk()).is(Blocks.LECTERN)
                && room.equals(TrialRooms.find(player.level(), room.desk()));
    }

    public static InteractionResult block(ServerPlayer player, ItemStack item, InteractionHand hand, BlockHitResult hit) {
        // Returning null leaves the interaction to other handlers, while FAIL below consumes it.
        if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown() || !ExcavationService.book(item)) return null;
        BlockPos pos = hit.getBlockPos();
        if (!player.level().getBlockState(pos).is(Blocks.LECTERN)) return null;
        TrialRooms.Room room = TrialRooms.find(player.level(), pos);
        // Only the room's own desk lectern opens the menu, not any other lectern inside the room.
        if (room == null || !room.desk().equals(pos)) return null;
        if (!access(player, room)) return InteractionResult.FAIL;
        player.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new TrialMenu(id, inventory, player, room), text("title")));
        return InteractionResult.SUCCESS;
    }

    public static boolean start(ServerPlayer player, TrialRooms.Room room, int mode) {
        // Modes are 0 or 1, and kind 1 rooms allow only mode 0. A refused start returns false and
        // leaves any running attempt untouched.
        if (!access(player, room) || mode < 0 || mode > 1 || room.kind() == 1 && mode != 0) return false;
        ACTIVE.put(player, new Attempt(player, room, mode));
        // Keys are built from kind and mode; for example, kind 2 mode 1 reads "mode.2.1" and
        // "instructions.2.1".
        player.sendSystemMessage(text("begin", text("kind." + room.kind()), text("mode." + room.kind() + "." + mode)));
        player.sendSystemMessage(text("instructions." + room.kind() + "." + mode));
        return true;
    }

    public static void cancel(ServerPlayer player) {
        if (ACTIVE.remove(player) != null) player.sendSystemMessage(text("cancel"));
    }

    public static void button(ServerPlayer player, BlockPos pos) {
        Attempt attempt = ACTIVE.get(player);
        // 36.0 squared limits the button to 6 blocks away. POWERED counts the button only while it
        // is actually pressed.
        if (attempt == null || attempt.room.kind() != 1 || pos.distToCenterSqr(player.position()) > 36.0
                || !PetService.access(player, pos) || !player.level().getBlockState(pos).is(Blocks.STONE_BUTTON)
                || !player.level().getBlockState(pos).getValue(ButtonBlock.POWERED)) return;
        // The three buttons sit at room x 5, 8 and 11, and each sets one bit, so all three pressed
        // gives 7. No bit is cleared for the rest of the attempt.
        for (int i = 0; i < 3; i++) if (pos.equals(attempt.room.pos(5 + i * 3, 4, 11))) attempt.pressed |= 1 << i;
    }

    public static boolean on(ServerPlayer player, BlockPos pos) {
        // Standing on a block means being grounded, within 0.65 of its centre on both horizontal
        // axes, and with feet within 0.3 of its bottom.
        return player.onGround() && Math.abs(player.getX() - pos.getX() - 0.5) < .65
                && Math.abs(player.getZ() - pos.getZ() - 0.5) < .65
                && Math.abs(player.getY() - pos.getY()) < .30;
    }

    private static boolean plate(ServerPlayer player, BlockPos pos) {
        return on(player, pos) && player.level().getBlockState(pos).is(Blocks.STONE_PRESSURE_PLATE)
                && player.level().getBlockState(pos).getValue(BlockStateProperties.POWERED);
    }

    private static boolean same(ServerPlayer player, ServerPlayer other, Attempt attempt, Attempt otherAttempt) {
        // A partner is another living player in the same level, running mode 0 in the same room,
        // with PetService access at their own position.
        return player != other && player.level() == other.level() && otherAttempt != null
                && otherAttempt.room.equals(attempt.room) && otherAttempt.mode == 0
                && other.isAlive() && PetService.access(other, other.blockPosition());
    }

    public static void tick(ServerPlayer player) {
        Attempt attempt = ACTIVE.get(player);
        if (attempt == null) return;
        long now = player.level().getGameTime();
        // Skips repeat calls within one game tick, so hold counters rise at most once per tick.
        if (attempt.lastTick == now) return;
        attempt.lastTick = now;
        // The last test cancels if the player moved more than 4 blocks (16 squared) since the
        // previous tick.
        if (player.level() != attempt.level || !player.isAlive() || player.hasDisconnected()
                || !attempt.room.bounds().isInside(player.blockPosition())
                || !PetService.access(player, player.blockPosition()) || player.isFallFlying()
                || player.isPassenger() || player.getAbilities().flying
                || player.position().distanceToSqr(attempt.previous) > 16.0) {
            cancel(player);
            return;
        }
        attempt.previous = player.position();
        // Limits are in ticks: kind 2 allows 600 in mode 1 or 2400 in mode 0, and other kinds
        // allow 6000. Kind 2 also fails when the player drops below origin Y + 2.7.
        if (now - attempt.started > (attempt.room.kind() == 2 ? (attempt.mode == 1 ? 600 : 2400) : 6000L)
                || attempt.room.kind() == 2 && player.getY() < attempt.room.origin().getY() + 2.7) {
            cancel(player);
            return;
        }

        if (attempt.room.kind() == 0 && attempt.stage == 0) {
            BlockPos first = attempt.room.pos(4, 3, 8), second = attempt.room.pos(12, 3, 8);
            if (attempt.mode == 0) {
                ServerPlayer partner = null;
                boolean firstNow = plate(player, first), secondNow = plate(player, second);
                // The partner must stand on the plate opposite this player's. If this player
                // stands on both, firstNow sends the partner check to second.
                if (firstNow || secondNow) for (ServerPlayer other : player.level().players())
                    if (same(player, other, attempt, ACTIVE.get(other))
                            && plate(other, firstNow ? second : first)) {
                        partner = other; break;
                    }
                // hold resets whenever no partner qualifies, so 60 consecutive ticks are needed.
                attempt.hold = partner == null ? 0 : attempt.hold + 1;
                if (attempt.hold >= 60) {
                    attempt.stage = 1;
                    // Both attempts advance together. The partner's attempt cannot be null here
                    // because same already required it.
                    ACTIVE.get(partner).stage = 1;
                    partner.sendSystemMessage(text("objective_ready")); player.sendSystemMessage(text("objective_ready"));
                }
            } else if (attempt.relayUntil == 0) {
                // In relay mode, 20 ticks on the first plate opens a 120-tick window for holding
                // the second plate 20 ticks. A relayUntil of 0 means no window is open.
                attempt.hold = plate(player, first) ? attempt.hold + 1 : 0;
                if (attempt.hold >= 20) { attempt.relayUntil = now + 120; attempt.hold = 0; player.sendSystemMessage(text("relay_go")); }
            } else if (now > attempt.relayUntil) {
                // When the window runs out, the player starts over from the first plate.
                attempt.relayUntil = 0; attempt.hold = 0; player.sendSystemMessage(text("relay_retry"));
            } else {
                attempt.hold = plate(player, second) ? attempt.hold + 1 : 0;
                if (attempt.hold >= 20) { attempt.stage = 1; player.sendSystemMessage(text("objective_ready")); }
            }
        }
        if (attempt.room.kind() == 1 && attempt.stage == 0) {
            // All three buttons and a matching circuit must hold together for 40 consecutive
            // ticks.
            boolean ready = attempt.pressed == 7 && TrialCircuit.matches(player.level(), attempt.room);
            attempt.hold = ready ? attempt.hold + 1 : 0;
            if (attempt.hold >= 40) { attempt.stage = 1; player.sendSystemMessage(text("objective_ready")); }
        }
        if (attempt.room.kind() == 2 && attempt.stage < 3) {
            // stage indexes the tables, so checkpoints are taken in order. Mode 0 uses (2,3,8),
            // (2,3,15) and (2,3,21); mode 1 uses (8,5,9), (8,5,15) and (8,4,18). stage < 3 keeps
            // the index in range.
            BlockPos check = attempt.mode == 0
                    ? attempt.room.pos(2, 3, new int[]{8, 15, 21}[attempt.stage])
                    : attempt.room.pos(8, new int[]{5, 5, 4}[attempt.stage], new int[]{9, 15, 18}[attempt.stage]);
            if (on(player, check)) {
                attempt.stage++;
                player.sendSystemMessage(text("checkpoint", attempt.stage, 3));
            }
        }
        // Kind 2 is ready after three checkpoints, and the other kinds after stage 1.
        boolean ready = attempt.room.kind() == 2 ? attempt.stage == 3 : attempt.stage == 1;
        BlockPos finish = attempt.room.pos(8, 3, 22);
        if (ready && on(player, finish) && player.level().getBlockState(finish).is(Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE)) {
            finish(player, attempt);
            return;
        }
        // Once a second, shows the seconds left. For example, kind 0 after 1200 ticks shows (6000
        // - 1200) / 20 = 240.
        if (now % 20 == 0) player.sendOverlayMessage(text("status", text("kind." + attempt.room.kind()),
                ready ? text("goal") : attempt.room.kind() == 1 && !TrialCircuit.supplied(player.level(), attempt.room)
                ? text("supply_missing") : text("mode." + attempt.room.kind() + "." + attempt.mode),
                (((attempt.room.kind() == 2 ? (attempt.mode == 1 ? 600 : 2400) : 6000L) - (now - attempt.started)) / 20L)));
    }

    private static void finish(ServerPlayer player, Attempt attempt) {
        // Removed first, so later ticks and cancel calls do nothing for this attempt.
        ACTIVE.remove(player);
        // complete is read before finish records this run, so repeat reflects only earlier
        // successes. Only a first success earns the certificate book, bread and torches.
        boolean repeat = record(player).complete(player.getUUID(), attempt.room.kind());
        record(player).finish(player.getUUID(), attempt.room.kind());
        player.sendSystemMessage(text(repeat ? "practice" : "complete"));
        if (repeat) return;
        String body = LibraryDocuments.plain(player, text("kind." + attempt.room.kind())) + "\n\n"
                + LibraryDocuments.plain(player, text("mode." + attempt.room.kind() + "." + attempt.mode)) + "\n\n"
                + LibraryDocuments.plain(player, text("certificate"));
        BotanyInteractions.give(player, LibraryDocuments.book(LibraryDocuments.plain(player, text("title")),
                player.getName().getString(), LibraryDocuments.pages(body), 0));
        BotanyInteractions.give(player, new ItemStack(Items.BREAD, 4));
        BotanyInteractions.give(player, new ItemStack(Items.TORCH, 8));
    }

    public static Component journal(ServerPlayer player) {
        // bits is treated as a mask, and its set-bit count is the number of trials shown.
        MutableComponent component = text("journal", Integer.bitCount(record(player).bits(player.getUUID())))
                .withStyle(ChatFormatting.GOLD);
        // Adds one done or pending line for each kind from 0 to 2.
        for (int i = 0; i < 3; i++) component.append("\n").append(text("entry", text("kind." + i),
                text(record(player).complete(player.getUUID(), i) ? "done" : "pending")));
        return component;
    }

    private TrialService() {
    }

    /**
     * Per-attempt state. The meaning of stage, hold, pressed and relayUntil depends on the room
     * kind, as read in tick.
     */
    public static final class Attempt {
        public final TrialRooms.Room room;
        public final int mode;
        public final long started;
        public final ServerLevel level;
        /**
         * MIN_VALUE means the first tick is never skipped by the same-tick guard.
         */
        public long lastTick = Long.MIN_VALUE;
        public int stage;
        public int hold;
        public int pressed;
        public long relayUntil;
        /**
         * Starts at the start position and is updated each surviving tick for the jump check.
         */
        public Vec3 previous;

        Attempt(ServerPlayer player, TrialRooms.Room room, int mode) {
            this.room = room;
            this.mode = mode;
            this.level = player.level();
            started = player.level().getGameTime();
            previous = player.position();
        }
    }
}
