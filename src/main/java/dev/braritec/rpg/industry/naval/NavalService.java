/*
 * Keeps each player's sea chart of up to eight marks, their voyage progress along it, and one
 * documented salvage per voyage. A chart is built mark by mark with add, a voyage is begun or
 * resumed with start, and tick advances it when the piloted vessel settles near the current
 * destination, ending at the final port. Every change builds a new immutable NavalState.Log and
 * stores it through put, so no method mutates a log in place. SAMPLES holds the last position
 * sample per player and is cleared whenever a voyage starts, pauses, is edited or ends. survey and
 * recovered attach a salvage to a running voyage, and tick marks it returned on arrival if the
 * cargo is carried.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.voyage.VoyageEnvironment;
import dev.braritec.rpg.industry.voyage.VoyageService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sea charts, voyage observation and salvage.
 */
public final class NavalService {
    /**
     * Until tiers(reader) installs a reader, every boat reads as tier 0.
     */
    private static ToIntFunction<AbstractBoat> tiers = boat -> 0;

    /**
     * Replaces the reader used by tier(AbstractBoat); a null reader is rejected by requireNonNull.
     */
    public static void tiers(ToIntFunction<AbstractBoat> reader) {
        tiers = Objects.requireNonNull(reader);
    }

    /**
     * Clamps whatever the reader returns into 0..3, so 5 becomes 3 and -1 becomes 0.
     */
    public static int tier(AbstractBoat boat) {
        return Math.clamp(tiers.applyAsInt(boat), 0, 3);
    }

    /**
     * Every key is namespaced, so text("title") resolves the translation key
     * "naval.braritec_rpg.title".
     */
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("naval.braritec_rpg." + key, args);
    }

    /**
     * One NavalState serves the whole server, whichever level the player stands in.
     */
    public static NavalState state(ServerPlayer player) {
        return NavalState.get(player.level().getServer());
    }

    public static NavalState.Log log(ServerPlayer player) {
        return state(player).log(player.getUUID());
    }

    /**
     * Stores the log only when it differs from the current one, via NavalState.put.
     */
    public static void put(ServerPlayer player, NavalState.Log log) {
        state(player).put(player.getUUID(), log);
    }

    /**
     * A boat counts only while the player is its controlling passenger, it is in water and
     * PetService.access allows the boat's position; any other vehicle yields null.
     */
    public static AbstractBoat boat(ServerPlayer player) {
        return player.getVehicle() instanceof AbstractBoat b
            && b.getControllingPassenger() == player
            && b.isInWater()
            && PetService.access(player, b.blockPosition())
            ? b : null;
    }

    /** The player's current vessel: a ship, or else a boat they pilot; null if neither. */
    public static Entity vessel(ServerPlayer player) {
        // A ship reported by ShipService takes precedence over a boat the player may also be
        // piloting.
        Entity ship = ShipService.vessel(player);
        return ship != null ? ship : boat(player);
    }

    /**
     * A live ship counts as afloat without any water check; a boat must be in water.
     */
    public static boolean afloat(Entity entity) {
        return ShipService.live(entity) != null
            || entity instanceof AbstractBoat b && b.isInWater();
    }

    /**
     * A ship's own tier is returned as stored, without the 0..3 clamp applied to boat tiers; any
     * other entity is tier 0.
     */
    public static int tier(Entity entity) {
        ShipService.Live ship = ShipService.live(entity);
        return ship != null ? ship.ship.tier
            : entity instanceof AbstractBoat b ? tier(b) : 0;
    }

    /**
     * Bridged players get the navigation form instead of the container menu, and the early return
     * keeps both from opening.
     */
    public static void open(ServerPlayer player) {
        if (FunctionMenus.bridged(player)) {
            if (PetService.access(player, player.blockPosition())) {
                NavalForms.navigation(player);
            }
            return;
        }
        if (PetService.access(player, player.blockPosition())) {
            player.openMenu(new SimpleMenuProvider((id, inv, who) -> new NavalMenu(id, inv, player),
                text("title")));
        }
    }

    /**
     * Returns true for any non-sneaking main-hand brush click on a boat, consuming the interaction
     * even when the 6-block range (36 squared), line of sight or access check fails.
     */
    public static boolean interact(ServerPlayer player, Entity entity, InteractionHand hand) {
        if (entity instanceof AbstractBoat boat && hand == InteractionHand.MAIN_HAND
            && player.getMainHandItem().is(Items.BRUSH) && !player.isShiftKeyDown()) {
            if (player.distanceToSqr(entity) <= 36.0 && player.hasLineOfSight(boat)
                    && PetService.access(player, boat.blockPosition())) {
                open(player);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks run cheapest first: a valid place kind, the 8-block reach (64 squared) and
     * permission, then place readiness, then chart state, then spacing.
     */
    public static boolean add(ServerPlayer player, BlockPos pos) {
        NavalState.Log log = log(player);
        int kind = NavalPlaces.kind(player.level(), pos);
        if (kind < 0 || pos.distToCenterSqr(player.position()) > 64.0
                || !NavalPlaces.permitted(player, pos)) {
            return fail(player, "denied");
        }
        String missing = NavalPlaces.missing(player.level(), pos, kind);
        if (!missing.equals("ready")) return fail(player, "missing." + missing);
        // No mark can be added during an active voyage, and eight marks is the limit the chart
        // codec accepts.
        if (log.active() || log.chart().size() >= 8) return fail(player, "editing");
        var dimension = player.level().dimension();
        GlobalPos mark = GlobalPos.of(dimension, pos.immutable());
        // A chart must open with a kind 0 mark, the same kind start requires at both ends.
        if (log.chart().isEmpty() && kind != 0) return fail(player, "first_port");
        for (NavalState.Mark placed : log.chart()) {
            // every mark of a chart lies in one dimension, at least 24 blocks apart
            if (!placed.at().dimension().equals(dimension)
                    || placed.at().pos().distSqr(pos) < 24.0 * 24.0) {
                return fail(player, "spacing");
            }
        }
        // Only the distance to the last mark is capped, at 4096 blocks, so each leg stays within
        // that length while the chart as a whole can stretch further.
        if (!log.chart().isEmpty()
                && log.chart().getLast().at().pos().distSqr(pos) > 4096.0 * 4096.0) {
            return fail(player, "spacing");
        }
        // Adding a mark resets progress to 0, deactivates the voyage, unbinds the boat and drops
        // any salvage, keeping only the voyage count.
        List<NavalState.Mark> chart = new ArrayList<>(log.chart());
        chart.add(new NavalState.Mark(mark, kind));
        put(player, new NavalState.Log(
            chart, 0, false, NavalState.NONE, Optional.empty(), log.voyages()));
        player.sendSystemMessage(text("registered", text("kind." + kind), chart.size()));
        return true;
    }

    /**
     * Brush in the main hand and compass in the off hand while sneaking: registers a chart mark
     * or surveys a salvage chest. Null leaves the interaction untouched.
     */
    public static InteractionResult block(
            ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        if (hand != InteractionHand.MAIN_HAND || !held.is(Items.BRUSH)
                || !player.level().hasChunkAt(pos)) {
            return null;
        }
        // Blocks that are neither a chart place nor a chest return null before the sneak and
        // compass test, so ordinary brushing elsewhere is untouched.
        int kind = NavalPlaces.kind(player.level(), pos);
        boolean chest = player.level().getBlockEntity(pos) instanceof ChestBlockEntity;
        if (kind < 0 && !chest) return null;
        // Without sneaking and a compass in the off hand the click is left to normal brush
        // handling.
        if (!player.isShiftKeyDown() || !player.getOffhandItem().is(Items.COMPASS)) return null;
        if (pos.distToCenterSqr(player.position()) > 64.0
                || !PetService.access(player, pos)) {
            // Once the gesture matches, a failed reach or access check returns FAIL rather than
            // null, so the click is consumed.
            return InteractionResult.FAIL;
        }
        // A block that is a chart place is registered even if it is also a chest; survey runs only
        // for plain chests.
        if (kind >= 0) add(player, pos);
        else survey(player, pos);
        return InteractionResult.SUCCESS;
    }

    /**
     * Always returns false so callers can write return fail(player, key).
     */
    private static boolean fail(ServerPlayer player, String key) {
        player.sendSystemMessage(text(key));
        return false;
    }

    /**
     * A voyage needs a vessel and a chart of at least two marks that begins and ends with kind 0.
     */
    public static boolean start(ServerPlayer player) {
        NavalState.Log log = log(player);
        Entity boat = vessel(player);
        if (boat == null) return fail(player, "pilot");
        if (log.chart().size() < 2 || log.chart().getFirst().kind() != 0
                || log.chart().getLast().kind() != 0) {
            return fail(player, "two_ports");
        }
        if (log.active()) return fail(player, "observed.already_active");
        // Resumes only a voyage stopped partway on the same vessel: with four marks, next 2 and a
        // matching boat id it continues at mark 2 and keeps its salvage.
        boolean resume = log.next() > 0 && log.next() < log.chart().size()
            && log.boat().equals(boat.getUUID());
        // A fresh voyage must begin within 12 blocks of the origin; next starts at 1 because mark
        // 0 counts as already left, and any salvage is dropped.
        if (!resume) {
            NavalState.Mark origin = log.chart().getFirst();
            if (!near(player, boat, origin, 12)) return fail(player, "at_port");
            put(player, new NavalState.Log(
                log.chart(), 1, true, boat.getUUID(), Optional.empty(), log.voyages()));
        } else {
            put(player, new NavalState.Log(
                log.chart(), log.next(), true, boat.getUUID(), log.salvage(), log.voyages()));
        }
        // Dropping the old sample keeps the first tick after departure from pairing with a stale
        // position.
        SAMPLES.remove(player);
        player.closeContainer();
        player.sendSystemMessage(text("departed"));
        return true;
    }

    /**
     * Compares squared distances, so radius 12 allows a distSqr up to 144; the mark must also
     * share the player's dimension, be permitted and still be ready.
     */
    private static boolean near(
            ServerPlayer player, Entity boat, NavalState.Mark mark, int radius) {
        return mark.at().dimension().equals(player.level().dimension())
            && mark.at().pos().distSqr(boat.blockPosition()) <= radius * radius
            && NavalPlaces.permitted(player, mark.at().pos())
            && NavalPlaces.missing(player.level(), mark.at().pos(), mark.kind()).equals("ready");
    }

    /**
     * Keeps next, the bound boat and the salvage so a later start can resume from the same leg.
     */
    public static void pause(ServerPlayer player) {
        NavalState.Log log = log(player);
        put(player, new NavalState.Log(
            log.chart(), log.next(), false, log.boat(), log.salvage(), log.voyages()));
        SAMPLES.remove(player);
    }

    /**
     * Reversing turns the chart around for the trip back, otherwise the chart is cleared; either
     * way progress, boat and salvage reset, and nothing changes while a voyage is active.
     */
    public static void edit(ServerPlayer player, boolean reverse) {
        NavalState.Log log = log(player);
        if (log.active()) {
            fail(player, "editing");
            return;
        }
        put(player, new NavalState.Log(
            reverse ? log.chart().reversed() : List.of(), 0, false,
            NavalState.NONE, Optional.empty(), log.voyages()));
        SAMPLES.remove(player);
    }

    public static boolean survey(ServerPlayer player, BlockPos pos) {
        NavalState.Log log = log(player);
        // Salvage can be documented only once per voyage, and only after leaving the origin.
        if (!log.active() || log.next() == 0 || log.salvage().isPresent()) {
            return fail(player, "salvage_plan");
        }
        // The chest must be in the chart's dimension, within 8 blocks, and the first block hit by
        // a ray from the player's eyes.
        if (!log.chart().getFirst().at().dimension().equals(player.level().dimension())
                || pos.distToCenterSqr(player.position()) > 64.0
                || !player.level().clip(new ClipContext(
                    player.getEyePosition(), Vec3.atCenterOf(pos),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player))
                    .getBlockPos().equals(pos)
                || !PetService.access(player, pos)) {
            return fail(player, "denied");
        }
        // The vessel is found by the id bound at departure and must be afloat within 48 blocks of
        // the player.
        Entity boat = player.level().getEntity(log.boat());
        if (boat == null || !afloat(boat)
                || player.distanceToSqr(boat) > 48.0 * 48.0
                || !PetService.access(player, boat.blockPosition())) {
            return fail(player, "near_boat");
        }
        // A chest with no loot table reference is refused, like any chest whose table is not a
        // shipwreck or underwater ruin table.
        if (!(player.level().getBlockEntity(pos) instanceof ChestBlockEntity chest)
                || chest.getLootTable() == null) {
            return fail(player, "original_chest");
        }
        String table = chest.getLootTable().identifier().toString();
        boolean wreck = table.startsWith("minecraft:chests/shipwreck_");
        boolean ruin = table.startsWith("minecraft:chests/underwater_ruin_");
        if (!wreck && !ruin) return fail(player, "original_chest");
        // The block must lie in a structure piece, and that structure's registry path must match
        // the loot table's family: shipwreck for wreck tables, ocean_ruin for ruin tables.
        StructureStart start = player.level().structureManager().getStructureWithPieceAt(pos, s -> true);
        if (start == null || !start.isValid()) return fail(player, "original_chest");
        Identifier id = player.level().registryAccess()
            .lookupOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
        if (id == null || (wreck ? !id.getPath().startsWith("shipwreck")
                : !id.getPath().startsWith("ocean_ruin"))) {
            return fail(player, "original_chest");
        }
        // Ruin salvage needs a tier 2 vessel, wreck salvage tier 1; each failure has its own
        // message.
        if (tier(boat) < (ruin ? 2 : 1)) return fail(player, ruin ? "hull" : "keel");
        // The salvage starts with no item, a count of 0 and returned false; recovered fills in the
        // cargo later.
        put(player, log.recovered(new NavalState.Salvage(
            GlobalPos.of(player.level().dimension(), pos.immutable()), table, "", 0, false)));
        player.sendSystemMessage(text("documented"));
        return true;
    }

    /** Records the recovered cargo item for a documented salvage that has none yet. */
    public static void recovered(ServerPlayer player, ItemStack item, int count) {
        // Cargo is recorded once: calls are ignored while inactive, with no salvage, with cargo
        // already recorded, or with a count below 1.
        NavalState.Log log = log(player);
        if (!log.active() || log.salvage().isEmpty() || log.salvage().get().count() > 0
                || count < 1) {
            return;
        }
        NavalState.Salvage s = log.salvage().get();
        // The count is capped at 64 to match the Salvage codec's range, so a count of 100 is
        // stored and reported as 64.
        put(player, log.recovered(new NavalState.Salvage(s.chest(), s.table(),
            BuiltInRegistries.ITEM.getKey(item.getItem()).toString(),
            Math.min(64, count), false)));
        player.sendSystemMessage(text("recovered", item.getHoverName(), Math.min(64, count)));
    }

    /**
     * Status of the player's current voyage.
     */
    public static ActionStatus observation(ServerPlayer player) {
        // Checks run in order: access, paused, no destination, wrong vessel, destination unloaded
        // or in another dimension, permission there, place readiness; only then is the voyage
        // working.
        if (!PetService.access(player, player.blockPosition())) {
            return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission");
        }
        NavalState.Log log = log(player);
        if (!log.active()) {
            return new ActionStatus(
                ActionStatus.Category.WAITING, "paused", text("observed.paused"));
        }
        NavalState.Mark goal = log.destination();
        // Null once next reaches the chart's size.
        if (goal == null) {
            return new ActionStatus(
                ActionStatus.Category.INTERVENTION, "destination", text("two_ports"));
        }
        Entity boat = vessel(player);
        if (boat == null || !boat.getUUID().equals(log.boat())) {
            return new ActionStatus(
                ActionStatus.Category.INTERVENTION, "board_vessel", text("observed.board"));
        }
        if (!goal.at().dimension().equals(player.level().dimension())
                || !VoyageEnvironment.loaded(player.level(), goal.at().pos(), 5, -2, 3)) {
            return new ActionStatus(
                ActionStatus.Category.UNKNOWN, "unobserved", text("observed.pending"));
        }
        if (!NavalPlaces.permitted(player, goal.at().pos())) {
            return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission");
        }
        String missing = NavalPlaces.missing(player.level(), goal.at().pos(), goal.kind());
        if (!missing.equals("ready")) {
            return new ActionStatus(ActionStatus.Category.INTERVENTION, "destination",
                text("missing." + missing));
        }
        // next is a zero-based index, so adding 1 shows the leg being sailed in one-based terms.
        return new ActionStatus(ActionStatus.Category.WORKING, "working",
            text("observed.manual", log.next() + 1, log.chart().size()));
    }

    /** Journal text: status, progress, chart marks, salvage, rules and the ocean archive. */
    public static Component journal(ServerPlayer player) {
        NavalState.Log log = log(player);
        // The status line comes from observation, so the journal always reflects the same checks
        // as the live status.
        var out = text("title").append("\n").append(observation(player).document()).append("\n").append(text("upgrades"))
            .append("\n")
            .append(text("progress", log.next(), log.chart().size(), log.voyages()))
            .append("\n");
        for (int i = 0; i < log.chart().size(); i++) {
            NavalState.Mark mark = log.chart().get(i);
            // Marks are numbered from 1 in chart order.
            out.append(text("mark", i + 1, text("kind." + mark.kind()),
                VoyageService.place(mark.at()))).append("\n");
        }
        out.append(salvageText(player)).append("\n").append(text("rules")).append("\n")
            .append(OceanArchiveService.journal(player));
        return out;
    }

    /**
     * The message is chosen as returned, then cargo recorded (count above 0), then merely
     * documented; the item name is empty while no item id is stored.
     */
    public static Component salvageText(ServerPlayer player) {
        Optional<NavalState.Salvage> s = log(player).salvage();
        if (s.isEmpty()) return text("salvage_help");
        NavalState.Salvage x = s.get();
        return text(x.returned() ? "salvage_returned"
                : x.count() > 0 ? "salvage_cargo" : "salvage_open",
            x.item().isEmpty() ? Component.empty()
                : BuiltInRegistries.ITEM.getValue(Identifier.parse(x.item()))
                    .getDefaultInstance().getHoverName(),
            x.count(), VoyageService.place(x.chest()));
    }

    /** Writes the journal into a blank book taken from the inventory or the off hand. */
    public static boolean export(ServerPlayer player) {
        // Export needs access at the player's position and at least one chart mark.
        if (!PetService.access(player, player.blockPosition()) || log(player).chart().isEmpty()) {
            return false;
        }
        // Slots 0 to 35 are the main inventory and index 36 stands for the off hand.
        for (int slot = 0; slot <= 36; slot++) {
            ItemStack stack = slot == 36 ? player.getOffhandItem() : player.getInventory().getItem(slot);
            if (!stack.is(Items.BOOK) || !ArtService.blank(stack)) continue;
            ItemStack book = LibraryDocuments.book(
                LibraryDocuments.plain(player, text("title")),
                player.getName().getString(),
                LibraryDocuments.pages(LibraryDocuments.plain(player, journal(player))), 0);
            // One blank book is consumed only after the written book is built, and the loop stops
            // at the first usable book.
            stack.shrink(1);
            BotanyInteractions.give(player, book);
            return true;
        }
        return fail(player, "book");
    }

    /**
     * Every 20 ticks samples the vessel's position. A waypoint is passed only when two
     * consecutive samples of the same vessel lie close together and the vessel is near it.
     */
    public static void tick(ServerPlayer player) {
        // Ship polling runs on every tick, ahead of the 20-tick sampling gate.
        ShipService.poll(player);
        if (player.tickCount % 20 != 0) return;
        NavalState.Log log = log(player);
        Entity boat = vessel(player);
        // Any break in the voyage clears the sample, so sampling restarts from scratch once
        // conditions hold again.
        if (!log.active() || boat == null || !boat.getUUID().equals(log.boat())
                || log.destination() == null
                || !log.destination().at().dimension().equals(player.level().dimension())) {
            SAMPLES.remove(player);
            return;
        }
        long now = player.level().getGameTime();
        // put returns the previous sample, which is compared against the new one.
        Sample previous = SAMPLES.put(player, new Sample(boat.getUUID(), boat.position(), now));
        NavalState.Mark destination = log.destination();
        // Samples pair only when from the same vessel, exactly 20 ticks apart and no more than 24
        // blocks apart, e.g. samples at game time 100 and 120, 10 blocks apart, qualify.
        boolean consecutive = previous != null && previous.boat().equals(boat.getUUID())
            && now - previous.tick() == 20L
            && previous.at().distanceTo(boat.position()) <= 24.0;
        // Kind 2 marks are reached within 20 blocks, others within 12.
        if (consecutive && near(player, boat, destination,
                destination.kind() == 2 ? 20 : 12)) {
            int next = log.next() + 1;
            // With three marks, passing next 2 makes next 3, equal to the size, so the voyage
            // ends.
            boolean done = next == log.chart().size();
            Optional<NavalState.Salvage> salvage = log.salvage();
            if (done && salvage.isPresent() && salvage.get().count() > 0) {
                NavalState.Salvage s = salvage.get();
                var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(s.item()));
                // Cargo counts as returned when the inventory count or the off-hand stack holds at
                // least the recorded number.
                if (player.getInventory().countItem(item) >= s.count()
                        || (player.getOffhandItem().is(item)
                            && player.getOffhandItem().getCount() >= s.count())) {
                    salvage = Optional.of(new NavalState.Salvage(s.chest(), s.table(), s.item(), s.count(), true));
                }
            }
            // Arrival deactivates the voyage and adds one voyage, capped at 1,000,000 to match the
            // codec.
            log = new NavalState.Log(log.chart(), next, !done, log.boat(), salvage,
                Math.min(1_000_000, log.voyages() + (done ? 1 : 0)));
            put(player, log);
            player.sendSystemMessage(text(done ? "arrived" : "passed", next, log.chart().size()));
            if (done) {
                SAMPLES.remove(player);
                // The haul sums straight-line distances between consecutive marks; marks at (0,0),
                // (300,0) and (300,400) give 300 + 400 = 700, enough to clear the 512 threshold.
                double haul = 0;
                GlobalPos start = log.chart().getFirst().at(), finish = log.chart().getLast().at();
                for (int i = 1; i < log.chart().size(); i++) {
                    haul += Math.sqrt(log.chart().get(i).at().pos()
                        .distSqr(log.chart().get(i - 1).at().pos()));
                }
                if (haul >= 512) {
                    // Each mark is reduced to dimension and 256-block cell, e.g. x = -1 falls in
                    // cell -1 via floorDiv, so small shifts of a route hash the same and
                    // ProfessionEvidence.interval limits how often it earns credit.
                    var chain = log.chart().stream().map(mark -> mark.at().dimension().identifier()
                        + ":" + Math.floorDiv(mark.at().pos().getX(), 256)
                        + ":" + Math.floorDiv(mark.at().pos().getZ(), 256)).toList().toString();
                    if (ProfessionEvidence.interval(player, "voyage:" + ProfessionEvidence.hash(chain), 86_400_000L)) {
                        ProfessionEvidence.event(player, Profession.NAVIGATION, "sea_journey", 24, 1);
                    }
                }
                // Salvage credit is keyed by the chest's position text.
                if (salvage.isPresent() && salvage.get().returned()) {
                    ProfessionEvidence.completed(player, Profession.NAVIGATION,
                        "salvage", salvage.get().chest().toString(), 24);
                }
            }
        }
        if (player.getMainHandItem().is(Items.COMPASS)
                || player.getOffhandItem().is(Items.COMPASS)) {
            // This is the updated log, so the bearing points at the next leg, and nothing is shown
            // after arrival because the destination is then null.
            NavalState.Mark d = log.destination();
            if (d != null) {
                var delta = Vec3.atCenterOf(d.at().pos()).subtract(boat.position());
                // atan2(dx, -dz) measures clockwise from north (-Z): due east gives 90, due south
                // 180, and due west gives -90, which floorMod turns into 270.
                int bearing = Math.floorMod(
                    (int) Math.round(Math.toDegrees(Math.atan2(delta.x, -delta.z))), 360);
                player.sendSystemMessage(text(d.kind() == 2 ? "warning" : "bearing",
                    bearing, (int) delta.horizontalDistance(),
                    d.at().pos().getX(), d.at().pos().getZ()), true);
            }
        }
    }

    /**
     * One position sample of a vessel, with the game time it was taken.
     */
    private record Sample(UUID boat, Vec3 at, long tick) {}
    /**
     * Weak keys let samples for discarded player objects be collected without explicit removal.
     */
    private static final Map<ServerPlayer, Sample> SAMPLES = new WeakHashMap<>();

    private NavalService() {}
}
