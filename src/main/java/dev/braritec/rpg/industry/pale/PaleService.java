/*
 * Tracks each player's pale-garden study. Spyglass use on a natural creaking heart or on landmarks
 * earns clue bits. A timed session drives the longer steps: mode 0 watches a protector, mode 1
 * walks a landmark route, and modes 2–4 run ceremonies 0–2 at a shrine. Sessions live in ACTIVE,
 * are advanced by tick and write their results into PaleState records. block routes main-hand
 * clicks to the menu, spyglass or brush logic. All four clues plus a walked route unlock
 * ceremonies, and each finished ceremony unlocks one more decor design for craft and for brush
 * form cycling.
 */
package dev.braritec.rpg.industry.pale;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.botany.GardenBlock;
import dev.braritec.rpg.industry.botany.GardenService;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CreakingHeartBlock;
import net.minecraft.world.level.block.entity.CreakingHeartBlockEntity;
import net.minecraft.world.level.block.state.properties.CreakingHeartState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PaleService {
    /**
     * Every key gets the "pale.braritec_rpg." prefix, so text("found") resolves to
     * "pale.braritec_rpg.found".
     */
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("pale.braritec_rpg." + key, args);
    }

    public static PaleState state(ServerPlayer player) {
        return PaleState.get(player.level().getServer());
    }

    /**
     * Records are immutable, so any change must be written back through state(player).put, as
     * clue, visit and tick do.
     */
    public static PaleState.Record record(ServerPlayer player) {
        return state(player).get(player.getUUID());
    }

    // Night spans ticks 13000 to 22999 of the overworld day.
    public static boolean night(ServerLevel level) {
        // floorMod keeps the value in 0..23999 even for negative or multi-day clocks, e.g. 37000
        // becomes 13000, which counts as night.
        long time = Math.floorMod(level.getOverworldClockTime(), 24000L);
        return time >= 13_000L && time < 23_000L;
    }

    public static boolean field(ServerLevel level, BlockPos position) {
        // The chunk must be loaded before the biome is read, and only the overworld counts.
        return level.dimension() == Level.OVERWORLD
                && level.hasChunkAt(position)
                && level.getBiome(position).is(Identifier.withDefaultNamespace("pale_garden"));
    }

    public static boolean access(ServerPlayer player, BlockPos position) {
        // 64.0 is a squared distance, so the player must be within 8 blocks of the block's center.
        return position.distToCenterSqr(player.position()) <= 64.0
                && PetService.access(player, position);
    }

    public static boolean heart(ServerLevel level, BlockPos position) {
        // The whole 3×3×3 neighbourhood must be loaded so the log check below only reads loaded
        // blocks.
        if (!field(level, position) || !level.hasChunksAt(position.offset(-1, -1, -1), position.offset(1, 1, 1))) return false;
        var state = level.getBlockState(position);
        // Only hearts whose NATURAL property is true and that still have their required logs
        // qualify.
        return state.is(Blocks.CREAKING_HEART)
                && state.getValue(CreakingHeartBlock.NATURAL)
                && CreakingHeartBlock.hasRequiredLogs(state, level, position);
    }

    public static boolean shrine(ServerLevel level, BlockPos position) {
        // A shrine is any PaleDecor block whose design is 0.
        return level.getBlockState(position).getBlock() instanceof PaleDecor decor && decor.design == 0;
    }

    public static boolean desk(ServerPlayer player, BlockPos position) {
        return access(player, position) && (heart(player.level(), position) || shrine(player.level(), position));
    }

    /**
     * bit is a clue index 0..3; an already set bit returns early, so the evidence and message fire
     * only once per clue.
     */
    public static void clue(ServerPlayer player, int bit) {
        var value = record(player);
        if ((value.clues() & (1 << bit)) != 0) return;
        state(player).put(player.getUUID(), value.clue(1 << bit));
        ProfessionEvidence.completed(player, Profession.INVESTIGATION, "pale_clue", String.valueOf(bit), 8);
        player.sendSystemMessage(text("found", text("clue." + bit)));
    }

    public static boolean observeHeart(ServerPlayer player, BlockPos position) {
        if (!access(player, position) || !heart(player.level(), position)) return false;
        var active = player.level().getBlockState(position).getValue(CreakingHeartBlock.STATE);
        // Day with a dormant heart gives clue 0 and night with an awake heart gives clue 1. Any
        // other pairing, such as night with a still dormant heart, only asks the player to wait.
        // The method still returns true so the click counts as handled.
        if (!night(player.level()) && active == CreakingHeartState.DORMANT) clue(player, 0);
        else if (night(player.level()) && active == CreakingHeartState.AWAKE) clue(player, 1);
        else player.sendSystemMessage(text("heart_wait"));
        return true;
    }

    // Landmark kinds: 0 log, 1 moss, 2 open eyeblossom, -1 none.
    public static int landmark(ServerLevel level, BlockPos position) {
        var state = level.getBlockState(position);
        if (state.is(Blocks.PALE_OAK_LOG)) return 0;
        if (state.is(Blocks.PALE_MOSS_BLOCK) || state.is(Blocks.PALE_MOSS_CARPET)) return 1;
        if (state.is(Blocks.OPEN_EYEBLOSSOM)) return 2;
        return -1;
    }

    public static boolean visit(ServerPlayer player, BlockPos position) {
        var session = ACTIVE.get(player);
        // Landmarks only count during a mode-1 session that still passes valid.
        if (session == null || session.mode != 1 || !valid(player, session) || !access(player, position) || !field(player.level(), position)) return false;
        int bit = landmark(player.level(), position);
        if (bit < 0) return false;
        // The squared distance from the anchor must lie between 64 and 2304, which is 8 to 48
        // blocks. No earlier landmark may be within 8 blocks, and the kind must be new. A log 5
        // blocks from the heart gives 25 < 64 and is rejected. It still returns true, so the click
        // is consumed.
        double distance = position.distSqr(session.anchor);
        if (distance < 64.0 || distance > 48.0 * 48.0 || session.landmarks.stream().anyMatch(value -> value.distSqr(position) < 64.0) || (session.mask & (1 << bit)) != 0) {
            player.sendSystemMessage(text("route_spacing"));
            return true;
        }
        session.landmarks.add(position.immutable());
        session.mask |= 1 << bit;
        player.sendSystemMessage(text("waypoint", Integer.bitCount(session.mask), text("landmark." + bit)));
        // 0b111 means one landmark of each of the three kinds, which completes the route and ends
        // the session.
        if (session.mask == 0b111) {
            state(player).put(player.getUUID(), record(player).walked());
            ACTIVE.remove(player);
            player.sendSystemMessage(text("route_done"));
        }
        return true;
    }

    public static InteractionResult block(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // null tells the caller this method did not handle the click; off-hand clicks are never
        // handled.
        if (hand != InteractionHand.MAIN_HAND) return null;
        var position = hit.getBlockPos();
        if (player.isShiftKeyDown() && ExcavationService.book(stack) && desk(player, position)) {
            player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) ->
                    new PaleMenu(id, inventory, player, position), text("title")));
            return InteractionResult.SUCCESS;
        }
        // visit is tried only when observeHeart returned false, i.e. the target is not an
        // accessible natural heart.
        if (stack.is(Items.SPYGLASS) && (observeHeart(player, position) || visit(player, position))) return InteractionResult.SUCCESS;
        if (stack.is(Items.BRUSH) && shrine(player.level(), position) && player.isShiftKeyDown()) {
            if (!GardenService.allowed(player, position)) return InteractionResult.FAIL;
            // Form 0 is always allowed, plus form design+1 for each finished ceremony. With
            // ceremonies 0b101 the list is [0, 1, 3]: current 1 moves to 3, and 3 wraps to 0. A
            // form missing from the list gives indexOf -1, so it moves to the first entry, 0.
            var allowed = new java.util.ArrayList<Integer>();
            allowed.add(0);
            for (int design = 0; design < 3; design++) if ((record(player).ceremonies() & (1 << design)) != 0) allowed.add(design + 1);
            int current = player.level().getBlockState(position).getValue(PaleDecor.FORM);
            int next = allowed.get((allowed.indexOf(current) + 1) % allowed.size());
            player.level().setBlockAndUpdate(position, player.level().getBlockState(position).setValue(PaleDecor.FORM, next));
            player.sendSystemMessage(text("form", text("form." + next)));
            return InteractionResult.SUCCESS;
        }
        return null;
    }

    /**
     * Mutable state of one timed activity, anchored at the heart or shrine that started it. mode 0
     * watches a protector, mode 1 walks the route, and modes 2–4 are ceremonies 0–2. progress,
     * frozen and moving count ticks in steps of 20 per once-a-second check.
     */
    public static final class Session {
        public final ServerLevel level;
        public final BlockPos anchor;
        public final int mode;
        public final long started;
        public final List<BlockPos> landmarks = new java.util.ArrayList<>();
        public int mask;
        public int progress;
        public int frozen;
        public int moving;
        /**
         * Long.MIN_VALUE never equals a real game time, so the first tick always runs.
         */
        public long lastTick = Long.MIN_VALUE;
        public UUID guardian;
        public Vec3 previousMob;
        public Vec3 previousPlayer;

        Session(ServerPlayer player, BlockPos anchor, int mode) {
            this.level = player.level();
            // The anchor is copied as immutable so a mutable position passed in cannot shift it
            // later.
            this.anchor = anchor.immutable();
            this.mode = mode;
            started = level.getGameTime();
            previousPlayer = player.position();
        }
    }

    /**
     * Holds at most one session per player; start overwrites any existing one.
     */
    private static final Map<ServerPlayer, Session> ACTIVE = new WeakHashMap<>();

    public static Session session(ServerPlayer player) { return ACTIVE.get(player); }

    /**
     * Returns the key of the first unmet requirement, or "ready". It scans a 7×4×7 box (x and z
     * ±3, y −1..+2, 196 blocks), and any unloaded block aborts with "loaded". It needs at least 2
     * pale logs, 4 moss and 1 flower or non-log garden plant. Ceremony 1 also needs water in the
     * box, and ceremony 2 needs open sky above the shrine.
     */
    public static String environment(ServerPlayer player, BlockPos origin, int ceremony) {
        if (!shrine(player.level(), origin) || !night(player.level()) || player.level().dimension() != Level.OVERWORLD) return "night_shrine";
        int logs = 0, moss = 0, plants = 0; boolean water = false;
        for (var position : BlockPos.betweenClosed(origin.offset(-3, -1, -3), origin.offset(3, 2, 3))) {
            if (!player.level().hasChunkAt(position)) return "loaded";
            var state = player.level().getBlockState(position);
            if (state.is(Blocks.PALE_OAK_LOG)) logs++;
            if (state.is(Blocks.PALE_MOSS_BLOCK) || state.is(Blocks.PALE_MOSS_CARPET)) moss++;
            if (state.is(BlockTags.FLOWERS) || (state.getBlock() instanceof GardenBlock garden && !garden.variety.log())) plants++;
            if (player.level().getFluidState(position).is(FluidTags.WATER)) water = true;
        }
        if (logs < 2 || moss < 4 || plants < 1) return "garden";
        if (ceremony == 1 && !water) return "water";
        if (ceremony == 2 && !player.level().canSeeSky(origin.above())) return "sky";
        return "ready";
    }

    /**
     * Every ceremony costs 4 resin clumps plus one item: a honeycomb for ceremony 0, a glass
     * bottle for 1, an amethyst shard otherwise.
     */
    public static Map<Item, Integer> offering(int ceremony) {
        return Map.of(Items.RESIN_CLUMP, 4,
                ceremony == 0 ? Items.HONEYCOMB : ceremony == 1 ? Items.GLASS_BOTTLE : Items.AMETHYST_SHARD, 1);
    }

    public static boolean start(ServerPlayer player, BlockPos origin, int mode) {
        // Modes 0 and 1 need an awake natural heart at night. Modes 2–4 need completed research
        // and a ready environment for ceremony mode−2.
        if (mode < 0 || mode > 4 || !desk(player, origin)) return false;
        if (mode <= 1) {
            if (!heart(player.level(), origin) || !night(player.level())
                    || player.level().getBlockState(origin).getValue(CreakingHeartBlock.STATE) != CreakingHeartState.AWAKE) {
                player.sendSystemMessage(text("need_night_heart"));
                return false;
            }
        } else {
            if (!record(player).studied()) { player.sendSystemMessage(text("need_research")); return false; }
            var reason = environment(player, origin, mode - 2);
            if (!reason.equals("ready")) { player.sendSystemMessage(text("need." + reason)); return false; }
        }
        // Replaces any running session silently, without the "ended" message.
        ACTIVE.put(player, new Session(player, origin, mode));
        player.sendSystemMessage(text("instructions." + mode));
        return true;
    }

    public static void cancel(ServerPlayer player) {
        // The message is sent only if a session actually existed.
        if (ACTIVE.remove(player) != null) player.sendSystemMessage(text("ended"));
    }

    // A session stays valid while the player remains in range, at night, within the time limit.
    private static boolean valid(ServerPlayer player, Session session) {
        // The allowed radius depends on mode: 56 blocks for the route, 24 for protector watching
        // and 8 (64 squared) for ceremonies. The limit is 300 s × 20 = 6000 ticks from start.
        // Heart modes also need the player standing in the pale garden; ceremonies need the shrine
        // to still exist.
        return player.level() == session.level && player.isAlive() && !player.hasDisconnected()
                && PetService.access(player, session.anchor)
                && player.position().distanceToSqr(Vec3.atCenterOf(session.anchor)) <= (session.mode == 1 ? 56.0 * 56.0 : session.mode == 0 ? 24.0 * 24.0 : 64.0)
                && session.level.getGameTime() - session.started <= 300L * 20L
                && night(session.level)
                && (session.mode <= 1 ? heart(session.level, session.anchor) && field(session.level, player.blockPosition()) : shrine(session.level, session.anchor));
    }

    public static void tick(ServerPlayer player) {
        var session = ACTIVE.get(player);
        if (session == null) return;
        long time = player.level().getGameTime();
        // lastTick stops a second call within the same game tick from double-counting progress.
        if (session.lastTick == time) return;
        session.lastTick = time;
        if (!valid(player, session)) { cancel(player); return; }
        // Validity is checked every tick, but the real work runs only once per second (every 20
        // ticks).
        if (time % 20L != 0L) return;
        if (session.mode == 0) { observeProtector(player, session); return; }
        if (session.mode == 1) { player.sendOverlayMessage(text("walking", Integer.bitCount(session.mask))); return; }
        int ceremony = session.mode - 2;
        var reason = environment(player, session.anchor, ceremony);
        if (!reason.equals("ready")) { cancel(player); player.sendSystemMessage(text("need." + reason)); return; }
        // Ceremony 0 needs the player sneaking and moving less than 0.2 blocks (0.04 squared)
        // since the last check. Ceremony 1 needs the player in water. Ceremony 2 needs the player
        // looking steeply upward (view y > 0.7) under open sky.
        boolean matching = ceremony == 0
                ? player.isShiftKeyDown() && player.position().distanceToSqr(session.previousPlayer) < 0.04
                : ceremony == 1 ? player.isInWater() : player.getViewVector(1).y > 0.7 && player.level().canSeeSky(player.blockPosition());
        session.previousPlayer = player.position();
        // Any failed check resets progress to 0, so 10 matching seconds in a row are needed (200
        // ticks); the overlay shows whole seconds.
        session.progress = matching ? session.progress + 20 : 0;
        player.sendOverlayMessage(text("ceremony_progress", text("ceremony." + ceremony), session.progress / 20));
        if (session.progress < 10 * 20) return;
        // The session is removed before payment, so a failed payment ends it without recording the
        // ceremony.
        ACTIVE.remove(player);
        if (ArtService.payBlank(player, offering(ceremony))) {
            state(player).put(player.getUUID(), record(player).ceremony(ceremony));
            ProfessionEvidence.completed(player, Profession.INVESTIGATION, "pale_ceremony", String.valueOf(ceremony), 24);
            player.sendSystemMessage(text("ceremony_done", text("ceremony." + ceremony)));
            player.level().sendParticles(player, ParticleTypes.END_ROD, false, false,
                    session.anchor.getX() + 0.5, session.anchor.getY() + 1.4, session.anchor.getZ() + 0.5,
                    18, 0.4, 0.5, 0.4, 0.01);
        }
    }

    /**
     * Runs once per second for mode 0. It picks the nearest live, active protector of this heart
     * that is within 24 blocks and in line of sight. frozen counts seconds where the creaking
     * cannot move while the player looks at it. moving counts seconds where the same creaking
     * moved while the player looked away. Dropping the spyglass or losing the target resets both
     * counters.
     */
    private static void observeProtector(ServerPlayer player, Session session) {
        if (!player.getMainHandItem().is(Items.SPYGLASS)) {
            session.moving = 0; session.frozen = 0;
            player.sendOverlayMessage(text("hold_spyglass"));
            return;
        }
        if (!(player.level().getBlockEntity(session.anchor) instanceof CreakingHeartBlockEntity heart)) return;
        // The search box spans 32 blocks around the anchor, and each candidate must also be within
        // 24 blocks of the player.
        var creaking = player.level().getEntitiesOfClass(Creaking.class, new AABB(session.anchor).inflate(32),
                        value -> value.isAlive() && value.isActive() && !value.isTearingDown()
                                && heart.isProtector(value) && player.hasLineOfSight(value)
                                && player.distanceToSqr(value) <= 24.0 * 24.0)
                .stream().min(java.util.Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (creaking == null) {
            session.moving = 0; session.frozen = 0; session.guardian = null; session.previousMob = null;
            player.sendOverlayMessage(text("protector_wait"));
            return;
        }
        // alignment is the cosine between the view direction and the direction to the creaking's
        // mid-height: 1 means straight at it, 0 means perpendicular.
        double alignment = player.getViewVector(1).dot(creaking.position().add(0, creaking.getBbHeight() / 2, 0).subtract(player.getEyePosition()).normalize());
        // Movement only counts for the same creaking as last second, and it must have moved more
        // than 0.1 blocks (0.01 squared).
        boolean sameMoved = creaking.getUUID().equals(session.guardian) && session.previousMob != null
                && session.previousMob.distanceToSqr(creaking.position()) > 0.01;
        session.frozen = !creaking.canMove() && alignment > 0.9 ? session.frozen + 20 : 0;
        session.moving = creaking.canMove() && alignment < 0.3 && sameMoved ? session.moving + 20 : 0;
        session.guardian = creaking.getUUID();
        session.previousMob = creaking.position();
        // 40 means two consecutive qualifying seconds; later calls do nothing because clue skips
        // bits already set.
        if (session.frozen >= 40) clue(player, 2);
        if (session.moving >= 40) clue(player, 3);
        player.sendOverlayMessage(text("watching", Integer.bitCount(record(player).clues())));
    }

    public static Map<Item, Integer> price(int design) {
        return switch (design) {
            case 0 -> Map.of(Items.RESIN_CLUMP, 12, Items.PALE_OAK_PLANKS, 4, Items.AMETHYST_SHARD, 2);
            case 1 -> Map.of(Items.RESIN_CLUMP, 8, Items.PALE_OAK_PLANKS, 2);
            case 2 -> Map.of(Items.RESIN_CLUMP, 6, Items.CALCITE, 2);
            default -> Map.of(Items.RESIN_CLUMP, 8, Items.AMETHYST_SHARD, 2);
        };
    }

    /**
     * Design 0 needs only completed research. Design d > 0 also needs ceremony bit d−1, e.g.
     * design 2 needs ceremonies & 0b010. A failed payment returns false without sending a message
     * here.
     */
    public static boolean craft(ServerPlayer player, BlockPos position, int design) {
        if (design < 0 || design > 3 || !desk(player, position) || !record(player).studied()
                || (design > 0 && (record(player).ceremonies() & (1 << (design - 1))) == 0)) {
            player.sendSystemMessage(text("craft_locked"));
            return false;
        }
        if (!ArtService.payBlank(player, price(design))) return false;
        BotanyInteractions.give(player, new ItemStack(PaleDecor.item(design)));
        return true;
    }

    public static Component journal(ServerPlayer player) {
        var value = record(player);
        // The hint names the first unmet stage: research, then all three ceremonies, then art.
        String next = !value.studied() ? "next_research" : value.ceremonies() != 0b111 ? "next_sanctuary" : "next_art";
        return text("journal", Integer.bitCount(value.clues()), value.route() ? 1 : 0, Integer.bitCount(value.ceremonies()))
                .append("\n").append(text(next));
    }

    private PaleService() { }
}
