/*
 * Runs mounted voyages, in which a player rides a mount of one of three kinds (0–2) along a route
 * of waypoints that they marked by brushing blocks. Players reach it through commands, brushing an
 * entity or brushing a block, and each path opens the voyage menu, adds a waypoint or exports a
 * journal. Routes and progress live in the server-wide VoyageState. Once a run has started, tick
 * samples the mount every 10 ticks, adds the distance that qualifies, marks waypoints as reached
 * and ends the run when its finish rule holds. SAMPLES keeps only the previous sample, so clearing
 * it makes the next tick a fresh baseline.
 */
package dev.braritec.rpg.industry.voyage;

import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.industry.air.AerialService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.atlas.AtlasExpedition;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.camp.CampService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.naval.NavalService;
import dev.braritec.rpg.industry.naval.ShipService;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.rail.StationService;
import dev.braritec.rpg.industry.sky.SkyService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Mounted environment voyages: route planning, progress tracking and journal export. */
public final class VoyageService {
    /**
     * The previous movement sample for each player. The weak keys let an entry go once its player
     * object is no longer referenced. Start, pause, reverse and every failed tick check remove the
     * entry, so distance is never measured across a gap or a change of mount.
     */
    private static final Map<ServerPlayer, Sample> SAMPLES = new WeakHashMap<>();

    /**
     * Every voyage message is a translation key under the "voyage.braritec_rpg." prefix, with
     * the arguments passed through.
     */
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("voyage.braritec_rpg." + key, args);
    }

    public static VoyageState state(ServerPlayer player) {
        return VoyageState.get(player.level().getServer());
    }

    /**
     * Formats a waypoint as its dimension id and block coordinates.
     */
    public static Component place(GlobalPos pos) {
        return text("place", pos.dimension().identifier().toString(), pos.pos().getX(), pos.pos().getY(), pos.pos().getZ());
    }

    /**
     * Registers the ship, sky and atlas commands, then "travesias". Its subcommands open the camp,
     * train, sea and air screens, and the bare command opens the voyage menu for kind 0. The
     * requires check applies to the whole literal, so only player sources can use it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        ShipService.register(dispatcher);
        SkyService.register(dispatcher);
        AtlasExpedition.register(dispatcher);
        dispatcher.register(Commands.literal("travesias")
                .then(Commands.literal("campamento").executes(ctx -> { CampService.open(ctx.getSource().getPlayerOrException(), null); return 1; }))
                .then(Commands.literal("tren").executes(ctx -> { StationService.open(ctx.getSource().getPlayerOrException(), null); return 1; }))
                .then(Commands.literal("mar").executes(ctx -> { NavalService.open(ctx.getSource().getPlayerOrException()); return 1; }))
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("aire").executes(ctx -> { AerialService.open(ctx.getSource().getPlayerOrException(), null); return 1; }))
                .executes(ctx -> { open(ctx.getSource().getPlayerOrException(), 0); return 1; }));
    }

    public static void open(ServerPlayer player, int kind) {
        // Opening the menu is refused when PetService.access denies the player's own block
        // position.
        if (!PetService.access(player, player.blockPosition())) return;
        player.openMenu(new SimpleMenuProvider((id, inv, who) -> new VoyageMenu(id, inv, player, kind), text("title")));
    }

    /**
     * Returns false when the click is not a main-hand brush click on a voyage mount, or the player
     * is sneaking, so other handlers still get it. Otherwise it returns true even when denied. The
     * limit of 36 is a squared distance of 6 blocks.
     */
    public static boolean interact(ServerPlayer player, Entity entity, InteractionHand hand) {
        int kind = VoyageMounts.kind(entity);
        if (kind < 0 || hand != InteractionHand.MAIN_HAND || !player.getMainHandItem().is(Items.BRUSH) || player.isShiftKeyDown()) return false;
        if (!(entity instanceof Mob mob) || player.distanceToSqr(mob) > 36 || !player.hasLineOfSight(mob)
                || !VoyageMounts.accessible(player, mob)) {
            player.sendSystemMessage(text("denied"));
            return true;
        }
        open(player, kind);
        return true;
    }

    /**
     * Checks run in order: permission, the environment readiness check, the route limit of six or
     * an active run, duplicates, then spacing. The journey is read before the waypoint is stored,
     * so size() + 1 in the message is the new waypoint count.
     */
    public static boolean add(ServerPlayer player, int kind, BlockPos pos) {
        var journey = state(player).entry(player.getUUID()).journey(kind);
        if (!VoyageEnvironment.permitted(player, pos)) { player.sendSystemMessage(text("denied")); return false; }
        String missing = VoyageEnvironment.missing(player.level(), pos, kind);
        if (!missing.equals("ready")) { player.sendSystemMessage(text("missing." + missing)); return false; }
        if (journey.active() || journey.route().size() >= 6) { player.sendSystemMessage(text("route_limit")); return false; }
        GlobalPos global = GlobalPos.of(player.level().dimension(), pos.immutable());
        if (journey.route().contains(global)) return false;
        // Every waypoint must share the dimension and keep its distance from earlier ones
        for (GlobalPos prior : journey.route()) {
            // 2_304 is 48 squared, so each new waypoint must be at least 48 blocks from every
            // earlier one and in the same dimension.
            if (!prior.dimension().equals(global.dimension()) || prior.pos().distSqr(pos) < 2_304) {
                player.sendSystemMessage(text("spacing")); return false;
            }
        }
        // 262_144 is 512 squared, so a waypoint may be at most 512 blocks from the last one.
        if (!journey.route().isEmpty() && journey.route().getLast().pos().distSqr(pos) > 262_144) {
            player.sendSystemMessage(text("spacing")); return false;
        }
        // VoyageState.add repeats the active, size and duplicate checks and resets the run's
        // progress.
        state(player).add(player.getUUID(), kind, global);
        player.sendSystemMessage(text("added", text("kind." + kind), journey.route().size() + 1));
        return true;
    }

    /**
     * A null result leaves the click unhandled, and FAIL blocks it when the block is more than 8
     * blocks away (64 squared) or access is denied. Sneaking with a compass in the off hand adds a
     * waypoint. Not sneaking with a book in the off hand exports the journal. Any other
     * non-sneaking click reports what is missing and opens the menu. Sneaking without a compass
     * falls through to null.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        if (hand != InteractionHand.MAIN_HAND || !held.is(Items.BRUSH) || !player.level().hasChunkAt(pos)) return null;
        int kind = VoyageEnvironment.kind(player.level().getBlockState(pos).getBlock());
        if (kind < 0) return null;
        if (pos.distToCenterSqr(player.position()) > 64 || !PetService.access(player, pos)) return InteractionResult.FAIL;
        if (player.isShiftKeyDown() && player.getOffhandItem().is(Items.COMPASS)) {
            add(player, kind, pos);
            return InteractionResult.SUCCESS;
        }
        if (!player.isShiftKeyDown() && player.getOffhandItem().is(Items.BOOK)) {
            export(player, kind);
            return InteractionResult.SUCCESS;
        }
        if (!player.isShiftKeyDown()) {
            String missing = VoyageEnvironment.missing(player.level(), pos, kind);
            player.sendSystemMessage(text("missing." + missing));
            open(player, kind);
            return InteractionResult.SUCCESS;
        }
        return null;
    }

    public static boolean start(ServerPlayer player, int kind) {
        var journey = state(player).entry(player.getUUID()).journey(kind);
        // The player must be riding a mount of this kind that VoyageMounts.riding accepts.
        if (!(player.getVehicle() instanceof Mob mob) || VoyageMounts.kind(mob) != kind || !VoyageMounts.riding(player, mob)) {
            player.sendSystemMessage(text("ride." + kind)); return false;
        }
        if (journey.route().size() < 3) { player.sendSystemMessage(text("need_route")); return false; }
        // A run that has never reached a waypoint, or has already finished, starts over from zero.
        // Any other run resumes with its saved progress.
        boolean fresh = journey.next() == 0 || journey.finished(kind);
        if (fresh) {
            GlobalPos first = journey.route().getFirst();
            // A fresh run must begin within 8 blocks of the first waypoint, which must still be
            // permitted and ready. A resumed run needs the same mount and the route's dimension.
            if (!first.dimension().equals(player.level().dimension()) || first.pos().distSqr(mob.blockPosition()) > 64
                    || !VoyageEnvironment.permitted(player, first.pos())
                    || !VoyageEnvironment.missing(player.level(), first.pos(), kind).equals("ready")) {
                player.sendSystemMessage(text("at_start")); return false;
            }
        } else if (!journey.mount().equals(mob.getUUID())
                || !journey.route().getFirst().dimension().equals(player.level().dimension())) {
            player.sendSystemMessage(text("same_mount")); return false;
        }
        // Pausing the other two kinds keeps at most one journey active, which tick relies on when
        // it takes the first active one.
        for (int other = 0; other < 3; other++) if (other != kind) state(player).pause(player.getUUID(), other);
        state(player).set(player.getUUID(), kind, new VoyageState.Journey(journey.route(), fresh ? 0 : journey.next(),
                fresh ? 0 : journey.centimeters(), fresh ? 0 : journey.notes(), true, mob.getUUID()));
        // Dropping the old sample stops movement from before departure from counting.
        SAMPLES.remove(player);
        player.closeContainer();
        player.sendSystemMessage(text("departed", text("kind." + kind)));
        return true;
    }

    public static void pause(ServerPlayer player, int kind) {
        state(player).pause(player.getUUID(), kind);
        SAMPLES.remove(player);
    }

    public static void reverse(ServerPlayer player, int kind) {
        var journey = state(player).entry(player.getUUID()).journey(kind);
        // Reversing also clears progress, notes, the active flag and the mount, so the reversed
        // route always starts fresh.
        state(player).set(player.getUUID(), kind, new VoyageState.Journey(journey.route().reversed(), 0, 0, 0, false, VoyageState.NONE));
        SAMPLES.remove(player);
    }

    public static Component journal(ServerPlayer player, int kind) {
        var entry = state(player).entry(player.getUUID());
        var journey = entry.journey(kind);
        // Distance is shown in whole blocks (centimeters / 100) against 96, the same threshold
        // that finished uses. The seal bit for this kind comes from the player's entry.
        MutableComponent out = text("kind." + kind).append("\n").append(text("specialty." + kind)).append("\n")
                .append(text("progress", journey.next(), journey.route().size(), journey.centimeters() / 100, 96)).append("\n")
                .append(text((entry.seals() & (1 << kind)) != 0 ? "sealed" : "unsealed")).append("\n");
        // One line for each of the four observation bits in notes.
        for (int note = 0; note < 4; note++) {
            out.append(text((journey.notes() & (1 << note)) != 0 ? "yes" : "no")).append(" · ")
                    .append(text("note." + kind + "." + note)).append("\n");
        }
        for (int index = 0; index < journey.route().size(); index++) {
            // Waypoints before next are visited, the one at next is the target, and later ones are
            // pending.
            out.append(text("waypoint", index + 1, place(journey.route().get(index)),
                    text(index < journey.next() ? "visited" : index == journey.next() ? "next" : "pending"))).append("\n");
        }
        return out.append(text("prepare." + kind)).append("\n").append(text("rules"));
    }

    public static boolean export(ServerPlayer player, int kind) {
        if (!PetService.access(player, player.blockPosition())) return false;
        // Slots 0–35 are the main inventory, and index 36 stands for the off hand. The first blank
        // book found is used up.
        for (int i = 0; i <= 36; i++) {
            ItemStack stack = i == 36 ? player.getOffhandItem() : player.getInventory().getItem(i);
            if (stack.is(Items.BOOK) && ArtService.blank(stack)) {
                ItemStack book = LibraryDocuments.book(LibraryDocuments.plain(player, text("kind." + kind)),
                        player.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(player, journal(player, kind))), 0);
                stack.shrink(1);
                BotanyInteractions.give(player, book);
                return true;
            }
        }
        player.sendSystemMessage(text("need_book"));
        return false;
    }

    public static void tick(ServerPlayer player) {
        // Runs on every tenth player tick only, which is why a valid previous sample is exactly 10
        // game ticks old.
        if (player.tickCount % 10 != 0) return;
        var entry = state(player).entry(player.getUUID());
        int kind = -1;
        // Only the first active kind is advanced. start keeps the others paused.
        for (int index = 0; index < 3; index++) if (entry.journey(index).active()) { kind = index; break; }
        if (kind < 0) { SAMPLES.remove(player); return; }
        var journey = entry.journey(kind);
        // Riding a different mount, a mount of another kind, or a mount that is hurt or targeting
        // something drops the sample and saves nothing this tick.
        if (!(player.getVehicle() instanceof Mob mob) || !journey.mount().equals(mob.getUUID())
                || VoyageMounts.kind(mob) != kind || !VoyageMounts.riding(player, mob) || mob.hurtTime > 0 || mob.getTarget() != null) {
            SAMPLES.remove(player); return;
        }
        long now = player.level().getGameTime();
        Sample current = new Sample(mob.getUUID(), GlobalPos.of(player.level().dimension(), mob.blockPosition()), mob.position(), now);
        Sample old = SAMPLES.put(player, current);
        int centimeters = journey.centimeters();
        // Observation bits only accumulate. VoyageEnvironment.observations can add bits but never
        // clear them.
        int notes = journey.notes() | VoyageEnvironment.observations(player, mob, kind);
        int next = journey.next();
        // Distance counts only between two consecutive samples of the same mount in the same
        // dimension.
        if (old != null && old.mount().equals(mob.getUUID())
                && old.block().dimension().equals(player.level().dimension()) && now - old.tick() == 10) {
            double distance = old.position().distanceTo(mob.position());
            // A step must move between 0.05 and 16 blocks in 10 ticks.
            boolean valid = distance >= .05 && distance <= 16;
            // Nine points along the segment (n/8 for n = 0..8) must all pass access and the medium
            // check for this kind.
            for (int n = 0; n <= 8 && valid; n++) {
                BlockPos pos = BlockPos.containing(old.position().lerp(mob.position(), n / 8.0));
                valid = PetService.access(player, pos) && VoyageEnvironment.medium(player.level(), pos, kind);
            }
            // Stored in centimeters and capped at 10_000_000, the codec's upper bound.
            if (valid) centimeters = Math.min(10_000_000, centimeters + (int) Math.round(distance * 100));
        }
        GlobalPos target = journey.destination();
        // The target is reached within 6 blocks, after at least 32 blocks of qualifying travel per
        // waypoint already reached. For example, reaching index 2 needs 6_400 cm, while the first
        // waypoint needs none.
        if (target != null && target.dimension().equals(player.level().dimension())
                && target.pos().distSqr(mob.blockPosition()) <= 36 && (next == 0 || centimeters >= 3_200 * next)
                && VoyageEnvironment.permitted(player, target.pos())
                && VoyageEnvironment.missing(player.level(), target.pos(), kind).equals("ready")) {
            next++;
            // Reaching a waypoint sets observation bit 1.
            notes |= 2;
            player.sendSystemMessage(text("arrived", next, journey.route().size()));
        }
        var updated = new VoyageState.Journey(journey.route(), next, centimeters, notes, true, journey.mount());
        // A finished run is stored inactive, and VoyageState.set records its seal.
        if (updated.finished(kind)) {
            updated = new VoyageState.Journey(updated.route(), next, centimeters, notes, false, journey.mount());
            SAMPLES.remove(player);
            ProfessionEvidence.completed(player, Profession.NAVIGATION, "environment_voyage", kind + ":" + updated.route(), 24);
            player.sendSystemMessage(text("complete", text("kind." + kind)));
        }
        state(player).set(player.getUUID(), kind, updated);
        // Because ticks arrive in steps of 10, this bearing line appears every fourth sample, as
        // an overlay, while a compass is held.
        if (player.tickCount % 40 == 0 && (player.getMainHandItem().is(Items.COMPASS) || player.getOffhandItem().is(Items.COMPASS))) {
            var dest = updated.destination();
            player.sendSystemMessage(dest == null ? text("finish_observations")
                    : text("bearing", next + 1, dest.pos().getX(), dest.pos().getY(), dest.pos().getZ(),
                    (int) Math.sqrt(dest.pos().distSqr(mob.blockPosition()))), true);
        }
    }

    private VoyageService() {}
    private record Sample(UUID mount, GlobalPos block, Vec3 position, long tick) {}
}
