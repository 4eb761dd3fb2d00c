/*
 * Runs instanced challenge halls that players reach through a purpur-and-amethyst frame around a
 * lodestone. It checks the frame and the player's eligibility, charges the entry materials, claims
 * one of eight room slots and moves players in and out. The per-server tick moves each run through
 * BUILDING, READY, FIRST, CHOICE, SECOND and FINAL to COMPLETE, or to CANCELLED or RECOVERY,
 * spawning waves through a shared ChallengeGenerator and queueing rewards in DungeonAwardOutbox.
 * Call install first: until then the platform supplier yields null and every spawned mob is
 * refused. The static maps hold per-process state, which clear drops for one server.
 */
package dev.braritec.rpg.industry.spirit;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.endgame.EndPlatform;
import dev.braritec.rpg.endgame.EndgameRuntime;
import dev.braritec.rpg.industry.dungeon.DungeonAwardOutbox;
import dev.braritec.rpg.industry.dungeon.DungeonMobLease;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.profession.ProfessionQuality;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpiritRuntime {

    /** Translatable message under the {@code forest.spirit.} key prefix. */
    public static Component text(String key, Object... args) {
        return Component.translatable("forest.spirit." + key, args);
    }

    /** Decides whether a freshly spawned mob of the halls may stay in the world. */
    @FunctionalInterface
    public interface Admission {
        /**
         * encounter is a seed built by spawn from the run id, the spawn block and the wave.
         * Returning false makes spawn discard the mob, so it never joins the wave.
         */
        boolean admit(Mob candidate, long encounter, int knightRank);
    }

    // ─────────────────────────────── contract seams ───────────────────────────────

    private static Supplier<EndgameRuntime> platform = () -> null;

    /** Admits nothing until {@link #install} provides the real check. */
    private static Admission admission = (mob, seed, rating) -> false;

    // ─────────────────────────────── process state ───────────────────────────────

    private static final Map<MinecraftServer, Map<UUID, SpiritBuildJob>> BUILD = new WeakHashMap<>();
    /**
     * Per player, the overworld game time before which tick will not try to resume them again.
     * Entries are pruned to online players every 20 ticks.
     */
    private static final Map<UUID, Long> RETRY = new HashMap<>();
    /**
     * Run id mapped to the exact game time at which the warned damage pulse may fire. pulse
     * removes the entry when it fires, and tick drops entries of runs that no longer exist.
     */
    private static final Map<UUID, Long> PULSE_WARN = new HashMap<>();

    /** Marks block writes made by this class so room protections can tell them apart. */
    private static final ThreadLocal<Boolean> WRITING = ThreadLocal.withInitial(() -> false);

    /**
     * Set only while teleport is running, so travelAllowed lets this class's own moves into or out
     * of the spirit dimension through.
     */
    private static final ThreadLocal<Boolean> TRAVELLING = ThreadLocal.withInitial(() -> false);

    /**
     * Both arguments are required non-null. Awards whose structure id starts with the spirit_halls
     * prefix are delivered through deliver.
     */
    public static void install(Supplier<EndgameRuntime> value, Admission spawns) {
        platform = Objects.requireNonNull(value);
        admission = Objects.requireNonNull(spawns);
        DungeonAwardOutbox.installFor("spirit_halls",
                award -> award.structure().startsWith("braritec_rpg:spirit_halls/"),
                SpiritRuntime::deliver);
    }

    public static boolean writing() { return WRITING.get(); }

    /**
     * Restores the previous flag instead of clearing it, so a nested write keeps the outer call
     * marked.
     */
    private static void write(Runnable job) {
        boolean old = WRITING.get();
        WRITING.set(true);
        try { job.run(); } finally { WRITING.set(old); }
    }

    /**
     * Cooldowns and retry times are always read from overworld time, so stored values compare the
     * same in any dimension.
     */
    private static long clock(ServerPlayer p) {
        return p.level().getServer().overworld().getGameTime();
    }

    /**
     * Resolves the player's travel record to its stored run. Returns null when there is no record,
     * no state for this server, or no run with that id.
     */
    public static SpiritRun run(ServerPlayer p) {
        return SpiritTravel.read(p)
                .flatMap(t -> SpiritState.get(p.level().getServer()).map(s -> s.find(t.run())))
                .orElse(null);
    }

    // ─────────────────────────────── portal ───────────────────────────────

    /**
     * Checks a 5x5 frame standing on the lodestone at its bottom center: purpur rows at the bottom
     * and top, amethyst columns at both sides and open air inside. Either the east or the south
     * orientation is accepted.
     */
    public static boolean frame(ServerPlayer p, BlockPos base) {
        // Rejects frames inside the spirit dimension, unloaded or non-lodestone bases, bases
        // farther than 6 blocks (36 squared), and bases the player may not access or cannot see at
        // the lodestone's top face.
        ServerLevel l = p.level();
        if (SpiritWorld.managed(l) || !l.hasChunkAt(base) || !l.getBlockState(base).is(net.minecraft.world.level.block.Blocks.LODESTONE)
                || p.distanceToSqr(Vec3.atCenterOf(base)) > 36.0 || !LivingTools.access(p, base, false)
                || !LivingTools.visible(p, Vec3.atCenterOf(base).add(0, .51, 0))) return false;
        return frameSide(p, base, Direction.EAST) || frameSide(p, base, Direction.SOUTH);
    }

    private static boolean frameSide(ServerPlayer p, BlockPos base, Direction side) {
        ServerLevel l = p.level();
        // Walks x from -2 to 2 along the chosen side and y from 0 to 4 upward. The base itself is
        // skipped because it holds the lodestone.
        for (int x = -2; x <= 2; x++) for (int y = 0; y <= 4; y++) {
            if (x == 0 && y == 0) continue;
            BlockPos at = base.relative(side, x).above(y);
            if (!l.hasChunkAt(at) || !LivingTools.access(p, at, false)) return false;
            BlockState s = l.getBlockState(at);
            // Rows are checked before columns, so the corners must be purpur. For example,
            // x=-2,y=4 needs purpur, x=2,y=2 needs amethyst and x=1,y=3 needs air.
            if (y == 0 || y == 4) { if (!s.is(Blocks.PURPUR_BLOCK)) return false; }
            else if (Math.abs(x) == 2) { if (!s.is(Blocks.AMETHYST_BLOCK)) return false; }
            else if (!s.isAir()) return false;
        }
        return true;
    }

    /**
     * Returns null when this class does not handle the click, so the caller's normal interaction
     * goes ahead. Off-hand clicks are always ignored.
     */
    public static InteractionResult block(ServerPlayer p, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) return null;
        if (SpiritWorld.managed(p.level())) {
            SpiritRun run = run(p);
            // An amethyst shard on the south node tries a seal. The click counts as handled even
            // when disrupt refuses.
            if (run != null && hit.getBlockPos().equals(SpiritRoomLayout.Room.SOUTH.center(run.slot()))
                    && held.is(Items.AMETHYST_SHARD)) { disrupt(p, run, held); return InteractionResult.SUCCESS_SERVER; }
            // Inside the dimension, a player with a readable travel record can open the menu from
            // blackstone or a lodestone within 6 blocks. A null portal marks the in-run menu.
            if (SpiritTravel.read(p).isPresent()
                    && (p.level().getBlockState(hit.getBlockPos()).is(Blocks.CHISELED_POLISHED_BLACKSTONE)
                            || p.level().getBlockState(hit.getBlockPos()).is(Blocks.LODESTONE))
                    && p.distanceToSqr(Vec3.atCenterOf(hit.getBlockPos())) <= 36.0) {
                SpiritMenu.open(p, null);
                return InteractionResult.SUCCESS_SERVER;
            }
            return null;
        }
        // Outside the dimension, the lens on a lodestone opens the entry menu for that exact
        // position. A bad frame shows a message and fails the click.
        if (held.is(BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:amethyst_lens")))
                && p.level().getBlockState(hit.getBlockPos()).is(net.minecraft.world.level.block.Blocks.LODESTONE)) {
            if (!frame(p, hit.getBlockPos())) { p.sendOverlayMessage(text("frame")); return InteractionResult.FAIL; }
            SpiritMenu.open(p, GlobalPos.of(p.level().dimension(), hit.getBlockPos()));
            return InteractionResult.SUCCESS_SERVER;
        }
        return null;
    }

    /**
     * Takes one amethyst shard at the south node to seal the risk route's boon. A seal already
     * recorded for this run is not charged again.
     */
    private static boolean disrupt(ServerPlayer p, SpiritRun r, ItemStack held) {
        // All guards come before any charge: the risk route's boon 2 in phase SECOND, a live wave
        // per canDisrupt, the plain inventory open, within 4 blocks of the south node, and a plain
        // shard in an accessible selected slot.
        if (!canDisrupt(p, r.id()) || !context(p) || p.containerMenu != p.inventoryMenu
                || !r.phase().equals("SECOND") || !r.route().equals("risk") || r.boon() != 2
                || p.distanceToSqr(Vec3.atCenterOf(SpiritRoomLayout.Room.SOUTH.center(r.slot()))) > 16.0
                || !ProfessionQuality.ordinaryCommissionItem(held, Items.AMETHYST_SHARD)
                || !LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot())) return false;
        // Works on a copy, so the seal marker only lands in player data through the same commit
        // that removes the shard.
        CompoundTag activity = ProfessionWork.activity(p).copy();
        // The marker holds the run id. A retry after a later failure in this method finds the
        // marker set and takes no second shard.
        if (!activity.getStringOr("forest_spirit_seal", "").equals(r.id().toString())) {
            List<ItemStack> slots = ProfessionTransaction.inventory(p);
            if (!ProfessionTransaction.take(p, slots, Items.AMETHYST_SHARD, 1)) return false;
            activity.putString("forest_spirit_seal", r.id().toString());
            ProfessionTransaction.commit(p, slots, ProfessionWork.data(p), activity);
        }
        SpiritSealProof.paid(p, r.id());
        SpiritState state = SpiritState.get(p.level().getServer()).orElse(null);
        // Clears the boon by swapping the exact run read earlier. It returns false if state is
        // missing or the run changed in between, though the payment stays recorded.
        if (state == null || !state.put(r, r.change(r.phase(), r.route(), r.ticks(), r.generator(), 0))) return false;
        p.sendOverlayMessage(text("seal_quiet"));
        return true;
    }

    public static Optional<Vec3> manifestation(ServerPlayer p) {
        SpiritRun r = run(p);
        // The point sits 1.05 above the south node's center and exists only while a seal is still
        // possible for this run.
        return r != null && canDisrupt(p, r.id())
                ? Optional.of(Vec3.atCenterOf(SpiritRoomLayout.Room.SOUTH.center(r.slot())).add(0, 1.05, 0))
                : Optional.empty();
    }

    public static boolean canDisrupt(ServerPlayer p, UUID id) {
        SpiritRun r = run(p);
        // Membership and phase checks come first. The generator is consulted only for a run in
        // SECOND on the risk route with boon 2.
        if (AstralRuntime.reservedForOther(p, id) || r == null || !r.id().equals(id)
                || !SpiritWorld.managed(p.level()) || !r.members().contains(p.getUUID())
                || !r.phase().equals("SECOND") || !r.route().equals("risk")
                || r.boon() != 2) return false;
        ChallengeGenerator core = ChallengeGeneratorState.get(p.level().getServer()).at(
                SpiritWorld.LEVEL.identifier().toString(), SpiritWorld.core(r.slot()));
        // Needs the core active on wave 2 with at least one living mob, and no seal paid yet for
        // the run.
        if (core == null || !core.active() || core.currentWave() != 2
                || core.activeMobs().stream().noneMatch(member -> p.level().getEntity(member) instanceof Mob mob
                        && mob.isAlive())) return false;
        return !SpiritSealProof.paid(p.level().getServer(), r);
    }

    /** Records a seal the player already paid for this run and clears the boon. */
    public static boolean counterDisrupt(ServerPlayer p, UUID id) {
        // Relies only on the seal marker stored in player data, not on phase or route. It returns
        // true even when state is missing and the boon could not be cleared.
        SpiritRun r = run(p);
        if (r == null || !r.id().equals(id)
                || !ProfessionWork.activity(p).getStringOr("forest_spirit_seal", "").equals(id.toString())) return false;
        SpiritSealProof.paid(p, id);
        SpiritState state = SpiritState.get(p.level().getServer()).orElse(null);
        if (state != null) state.put(r, r.change(r.phase(), r.route(), r.ticks(), r.generator(), 0));
        return true;
    }

    /** Credits the seal payer to the first living mob of the active core. */
    private static void creditSeal(ServerLevel l, SpiritRun r, ChallengeGenerator core) {
        // Nothing happens unless a payer is recorded, the core is active and the payer is still a
        // member.
        UUID payer = SpiritSealProof.payer(l.getServer(), r).orElse(null);
        if (payer == null || !core.active() || !r.members().contains(payer)) return;
        for (UUID id : core.activeMobs()) {
            if (!(l.getEntity(id) instanceof Mob mob) || !mob.isAlive()) continue;
            // Only the first living mob gets the contribution; the method returns right after it.
            ChallengeGeneratorState.get(l.getServer()).contribute(core.dimensionId(), id, payer);
            return;
        }
    }

    private static void pulse(ServerLevel l, SpiritRun r, List<ServerPlayer> party, SpiritConfig cfg) {
        if (!r.phase().equals("SECOND") || !r.route().equals("risk") || r.boon() != 2) return;
        BlockPos node = SpiritRoomLayout.Room.SOUTH.center(r.slot());
        Vec3 source = Vec3.atCenterOf(node).add(0, 1.05, 0);
        // The warning fires 20 ticks before each cycle ends and the hit fires at ticks that are
        // multiples of pulseTicks. With pulseTicks 100, r.ticks 80 warns and 100 hits.
        int phase = r.ticks() % r.budget().pulseTicks();
        if (phase != r.budget().pulseTicks() - 20 && phase != 0) return;
        if (phase != 0) {
            // Stores the game time 20 ticks ahead. tick calls this only every 20 ticks, so the
            // next call normally matches it exactly.
            PULSE_WARN.put(r.id(), l.getGameTime() + 20L);
            l.sendParticles(ParticleTypes.END_ROD, source.x, source.y, source.z, 12, .65, .2, .65, .01);
            l.playSound(null, node, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, .8f, .7f);
            return;
        }
        // Fires only if the warning was recorded for this very game time, so a pulse never lands
        // without its warning. A skipped or late call just drops the cycle.
        if (!Objects.equals(PULSE_WARN.remove(r.id()), l.getGameTime())) return;
        // Only party members within 6 blocks (36 squared) can be hit.
        for (ServerPlayer p : party) if (p.distanceToSqr(source) <= 36.0) {
            BlockHitResult hit = l.clip(new ClipContext(source, p.getEyePosition(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // A ray from the source to the eyes that hits a block short of the eyes shields the
            // player. The .01 margin keeps a hit at the eye itself from counting as cover.
            if (hit.getType() != HitResult.Type.MISS
                    && hit.getLocation().distanceToSqr(source) + .01 < p.getEyePosition().distanceToSqr(source)) continue;
            p.hurtServer(l, p.damageSources().magic(), r.budget().pulseDamage());
        }
    }

    // ─────────────────────────────── ingress / resume / return ───────────────────────────────

    public static boolean context(ServerPlayer p) {
        // Uses the inventory menu as the expected screen, so callers must check the player has no
        // other container open.
        return context(p, p.inventoryMenu);
    }

    /** Common eligibility checks; {@code expected} is the menu the arena journal has to accept. */
    private static boolean context(ServerPlayer p, AbstractContainerMenu expected) {
        // Every condition must hold. The last one refuses players who hold an item on the cursor.
        return !AstralRuntime.active(p) && p.isAlive() && !p.isSpectator() && !p.isPassenger() && !p.isVehicle()
                && !p.isSleeping() && !MorphRuntime.active(p)
                && !AccountRuntime.blocked(p) && !WoundedService.down(p) && EconomyRealm.player(p)
                && EconomyJournal.ready() && ProfessionWork.ready() && !ProfessionWork.invalid(p)
                && !DungeonRewardJournal.locked(p) && ArenaJournal.canCapture(p, expected) && p.inventoryMenu.getCarried().isEmpty();
    }

    private static boolean previewContext(ServerPlayer p, GlobalPos at) {
        AbstractContainerMenu open = p.containerMenu;
        // Any open menu is refused except a SpiritMenu owned by this player and bound to the same
        // portal.
        if (open != p.inventoryMenu) {
            if (!(open instanceof SpiritMenu menu) || menu.owner() != p || !Objects.equals(menu.portal(), at)) return false;
        }
        return context(p, open);
    }

    public static String status(ServerPlayer p, GlobalPos at) {
        // An existing travel record wins over every other check: a readable one resumes, an
        // unreadable one is in recovery.
        if (SpiritTravel.present(p)) return SpiritTravel.read(p).isEmpty() ? "recovery" : "resume";
        SpiritConfig cfg = SpiritConfig.get(p.level().getServer()).orElse(null);
        // Missing config, generator data, run state or platform means recovery, not disabled.
        if (cfg == null || !ChallengeGeneratorState.get(p.level().getServer()).valid() || SpiritState.get(p.level().getServer()).isEmpty()
                || platform.get() == null) return "recovery";
        if (!cfg.enabled()) return "disabled";
        if (!previewContext(p, at)) return "context";
        if (at == null || !at.dimension().equals(p.level().dimension()) || !frame(p, at.pos())) return "frame";
        CompoundTag cooldown = ProfessionWork.activity(p);
        // A present cooldown that is not a long, or is negative, is treated as damaged data.
        if (cooldown.contains("forest_spirit_ready") && (!(cooldown.get("forest_spirit_ready") instanceof LongTag)
                || cooldown.getLongOr("forest_spirit_ready", -1) < 0)) return "recovery";
        if (cooldown.getLongOr("forest_spirit_ready", 0) > clock(p)) return "cooldown";
        // Checks both costs against an inventory list. Nothing is committed here, so status does
        // not change the inventory.
        List<ItemStack> slots = ProfessionTransaction.inventory(p);
        if (!ProfessionTransaction.take(p, slots, Items.POPPED_CHORUS_FRUIT, cfg.entryChorus())
                || !ProfessionTransaction.take(p, slots, Items.BLAZE_POWDER, cfg.entryBlaze())) return "materials";
        // Returns ready only when every earlier check passed and the spirit dimension is loaded.
        return p.level().getServer().getLevel(SpiritWorld.LEVEL) == null ? "dimension" : "ready";
    }

    private static boolean joinedHere(ServerPlayer p, SpiritRun r) {
        ServerPlayer host = p.level().getServer().getPlayerList().getPlayer(r.host());
        // The joiner must share a non-null team with the online host, and the host's own travel
        // record must point at this run.
        return host != null && host != p && host.getTeam() != null && p.getTeam() == host.getTeam()
                && SpiritTravel.read(host).map(t -> t.run().equals(r.id())).orElse(false);
    }

    public static SpiritRun joinable(ServerPlayer p, GlobalPos at) {
        SpiritState state = SpiritState.get(p.level().getServer()).orElse(null);
        SpiritConfig cfg = SpiritConfig.get(p.level().getServer()).orElse(null);
        if (state == null || cfg == null) return null;
        // Returns the first run at this portal under the configured party limit that has not
        // started, that is still READY or BUILDING.
        return state.runs().stream().filter(r -> r.portal().equals(at) && r.members().size() < cfg.partyLimit()
                && (r.phase().equals("READY") || r.phase().equals("BUILDING")) && joinedHere(p, r)).findFirst().orElse(null);
    }

    /**
     * Starts a run in the first free slot, or joins the expected party's run at this portal, then
     * takes the entry materials and saves travel record and cooldown in one commit before moving
     * the player in.
     */
    public static boolean enter(ServerPlayer p, GlobalPos at, boolean join, UUID expectedParty) {
        // Requires the plain inventory screen, unlike status, which also accepts the portal menu.
        if (p.containerMenu != p.inventoryMenu || !context(p)) return false;
        // A player who already has a travel record is only moved back into that run, with no new
        // charge.
        if (SpiritTravel.present(p)) return resume(p);
        if (!status(p, at).equals("ready")) return false;
        MinecraftServer s = p.level().getServer();
        SpiritConfig cfg = SpiritConfig.get(s).orElseThrow();
        SpiritState state = SpiritState.get(s).orElseThrow();
        SpiritRun chosen = null;
        if (!join) {
            // Slots 0 to 7 are scanned in order. A slot is free when empty, or when its old run is
            // finished, has no members and passes occupied.
            for (int slot = 0; slot < 8; slot++) {
                SpiritRun old = state.at(slot);
                if (old == null || old.finished() && old.members().isEmpty() && !occupied(s, old)) {
                    SpiritRun candidate = new SpiritRun(UUID.randomUUID(), slot, p.getUUID(), at,
                            List.of(p.getUUID()), "BUILDING", "", 0, "", 0, SpiritRun.Budget.of(cfg));
                    // A swap against the exact stored value. If the slot changed since it was
                    // read, entry fails rather than overwriting another run.
                    if (!state.put(old, candidate)) return false;
                    chosen = candidate;
                    break;
                }
            }
            if (chosen == null) { p.sendOverlayMessage(text("full")); return false; }
        } else {
            chosen = joinable(p, at);
            // The joined run must be the one the player expected, so a changed party cannot be
            // joined by mistake.
            if (chosen == null || !chosen.id().equals(expectedParty)) {
                p.sendOverlayMessage(text("no_party")); return false;
            }
        }
        List<ItemStack> slots = ProfessionTransaction.inventory(p);
        if (!ProfessionTransaction.take(p, slots, Items.POPPED_CHORUS_FRUIT, cfg.entryChorus())
                || !ProfessionTransaction.take(p, slots, Items.BLAZE_POWDER, cfg.entryBlaze())) return false;
        // The record keeps the return point, the view angles and the amounts paid, which
        // returnHome uses to restore the player and to refund.
        SpiritTravel travel = new SpiritTravel(chosen.id(), chosen.slot(), at, p.position(), p.getYRot(),
                p.getXRot(), false, cfg.entryChorus(), cfg.entryBlaze());
        CompoundTag activity = SpiritTravel.with(p, travel);
        activity.putLong("forest_spirit_ready", clock(p) + cfg.cooldownTicks());
        // Material removal, travel record and cooldown are saved in one commit, so none is stored
        // without the others.
        ProfessionTransaction.commit(p, slots, ProfessionWork.data(p), activity);
        return resume(p);
    }

    private static boolean occupied(MinecraftServer s, SpiritRun r) {
        // A slot also counts as taken while any online player's travel record still names its run.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (SpiritTravel.read(p).map(t -> t.run().equals(r.id())).orElse(false)) return true;
        }
        ServerLevel l = s.getLevel(SpiritWorld.LEVEL);
        if (l == null) return true; // Without the dimension the slot counts as taken.
        AABB box = SpiritWorld.bounds(r.slot());
        // Living item drops or living mobs in the room that are not managed by DungeonMobLease
        // also block reuse.
        return !l.getEntitiesOfClass(ItemEntity.class, box, Entity::isAlive).isEmpty()
                || !l.getEntitiesOfClass(Mob.class, box, e -> e.isAlive() && !DungeonMobLease.managed(e)).isEmpty();
    }

    private static boolean teleport(ServerPlayer p, ServerLevel l, Vec3 at, float yaw, float pitch) {
        // Saves and restores the previous flag. Fall distance is reset only after a successful
        // teleport.
        boolean old = TRAVELLING.get();
        TRAVELLING.set(true);
        try {
            boolean ok = p.teleportTo(l, at.x, at.y, at.z, java.util.Set.of(), yaw, pitch, false);
            if (ok) p.resetFallDistance();
            return ok;
        } finally { TRAVELLING.set(old); }
    }

    /**
     * Moves the player back into their run's room, joining the run while it is still building or
     * ready, and records arrival once. Without a matching run the player is sent home.
     */
    public static boolean resume(ServerPlayer p) {
        SpiritTravel travel = SpiritTravel.read(p).orElse(null);
        if (travel == null || !context(p)) return false;
        MinecraftServer s = p.level().getServer();
        SpiritState state = SpiritState.get(s).orElse(null);
        SpiritRun r = state == null ? null : state.find(travel.run());
        // Sends the player home when the run is gone, moved to another slot or portal, or already
        // started without them.
        if (r == null || r.slot() != travel.slot() || !r.portal().equals(travel.portal())
                || !(r.members().contains(p.getUUID()) || r.phase().equals("BUILDING") || r.phase().equals("READY")))
            return returnHome(p);
        if (!r.members().contains(p.getUUID())) {
            // Joining is capped at 4 members here, separate from the configured party limit used
            // by joinable. A failed swap also sends the player home.
            if (r.members().size() >= 4 || !state.put(r, r.join(p.getUUID()))) return returnHome(p);
            // Re-reads the run so later checks see the stored member list.
            r = state.find(r.id());
        }
        ServerLevel l = s.getLevel(SpiritWorld.LEVEL);
        if (l == null) return false;
        // Teleports when the player is outside the dimension or the room. Once building is over,
        // it also teleports a player within 3 blocks (9 squared) of the core to the arrival point.
        if (!SpiritWorld.managed(p.level()) || !SpiritWorld.inside(r.slot(), p.position())
                || !r.phase().equals("BUILDING") && p.position().distanceToSqr(Vec3.atBottomCenterOf(SpiritWorld.core(r.slot()))) < 9.0) {
            Vec3 at = r.phase().equals("BUILDING") ? Vec3.atBottomCenterOf(SpiritWorld.core(r.slot())) : SpiritWorld.arrival(r.slot());
            if (!teleport(p, l, at, 0, 0)) return false;
        }
        // Arrival is committed only once; later resumes find entered already set.
        if (!travel.entered()) ProfessionTransaction.commit(p, ProfessionTransaction.inventory(p), ProfessionWork.data(p), SpiritTravel.with(p, travel.arrived()));
        return true;
    }

    /**
     * Teleports the player to a safe spot near the saved return point and clears the travel record.
     * Entry materials are given back when the run fell into recovery before any time passed.
     */
    public static boolean returnHome(ServerPlayer p) {
        SpiritTravel t = SpiritTravel.read(p).orElse(null);
        // Refuses while the journals are not ready or are locked, while this player object is no
        // longer the listed one, or while a screen or cursor item is open, since a commit follows.
        if (t == null || !p.isAlive() || !EconomyJournal.ready() || EconomyJournal.blocked(p)
                || DungeonRewardJournal.locked(p) || !ProfessionWork.ready()
                || p.level().getServer().getPlayerList().getPlayer(p.getUUID()) != p
                || p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty()) return false;
        ServerLevel l = p.level().getServer().getLevel(t.portal().dimension());
        if (l == null || !exitSafe(p)) {
            p.sendOverlayMessage(text("return_wait")); return false;
        }
        // Loads the target chunk so safeReturn can test real blocks.
        l.getChunkAt(BlockPos.containing(t.returnPoint()));
        Vec3 safe = safeReturn(p, l, t.returnPoint());
        if (safe == null) {
            p.sendOverlayMessage(text("return_wait")); return false;
        }
        List<ItemStack> slots = ProfessionTransaction.inventory(p);
        SpiritRun r = run(p);
        // A refund is due only when the run fell into RECOVERY before any run time passed.
        boolean refund = r != null && r.phase().equals("RECOVERY") && r.ticks() == 0;
        // Gives back the amounts recorded at entry. If they do not fit, nothing moves and nothing
        // is committed.
        if (refund && (!ProfessionTransaction.give(p, slots, new ItemStack(Items.POPPED_CHORUS_FRUIT, t.chorus()))
                || !ProfessionTransaction.give(p, slots, new ItemStack(Items.BLAZE_POWDER, t.blaze())))) {
            p.sendOverlayMessage(text("refund_space")); return false;
        }
        // Teleports before committing, so a failed teleport leaves the travel record and inventory
        // unchanged.
        if (!teleport(p, l, safe, t.yaw(), t.pitch())) return false;
        ProfessionTransaction.commit(p, slots, ProfessionWork.data(p), SpiritTravel.with(p, null));
        if (refund) p.sendSystemMessage(text("refunded"));
        // Runs after the commit so the run state drops this member only once the player is out.
        depart(p, t);
        return true;
    }

    /** Leaving is refused while hurt, downed, in combat, or seen by a nearby managed mob. */
    public static boolean exitSafe(ServerPlayer p) {
        // Only the first three checks apply outside the spirit dimension or without a run.
        if (p.hurtTime > 0 || WoundedService.down(p) || SurvivalCombat.active(p)) return false;
        if (!SpiritWorld.managed(p.level())) return true;
        SpiritRun r = run(p);
        if (r == null) return true;
        // Any managed mob within 12 blocks that can see the player keeps them in.
        for (Mob enemy : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(12), m -> m.isAlive() && DungeonMobLease.managed(m)))
            if (enemy.hasLineOfSight(p)) return false;
        return true;
    }

    /** Clears the travel record of a player found outside the spirit dimension. */
    public static boolean releaseOutside(ServerPlayer p) {
        SpiritTravel travel = SpiritTravel.read(p).orElse(null);
        // Only for players with a record who stand outside the spirit dimension and pass the
        // eligibility checks.
        if (travel == null || SpiritWorld.managed(p.level()) || !context(p)
                || p.containerMenu != p.inventoryMenu) return false;
        ProfessionTransaction.commit(p, ProfessionTransaction.inventory(p),
                ProfessionWork.data(p), SpiritTravel.with(p, null));
        depart(p, travel);
        return true;
    }

    /**
     * NOT_WIN means the final wave is not won yet. SAVED means the award is queued and the run is
     * COMPLETE. WAIT means a write failed and the call must be repeated.
     */
    private enum Completion { NOT_WIN, SAVED, WAIT }

    private static Completion settleCompletion(MinecraftServer server, SpiritState state, SpiritRun r) {
        if (!r.phase().equals("FINAL")) return Completion.NOT_WIN;
        ChallengeGeneratorState data = ChallengeGeneratorState.get(server);
        ChallengeGenerator core = data.at(SpiritWorld.LEVEL.identifier().toString(), SpiritWorld.core(r.slot()));
        // A win needs this run's active core, matched by reward identity and structure, on wave 3
        // with no mobs left.
        if (core == null || !core.active() || !core.rewardIdentity().equals(r.generator())
                || !core.structureId().equals(r.structure()) || core.currentWave() != 3
                || !core.activeMobs().isEmpty()) return Completion.NOT_WIN;
        // For example, with baseXp 100 and riskXp 50, the risk route queues 150 XP and the safe
        // route 100.
        int xp = r.budget().baseXp() + (r.route().equals("risk") ? r.budget().riskXp() : 0);
        // The award is queued before the phase changes, so a run never reaches COMPLETE without
        // its reward in the outbox.
        if (!DungeonAwardOutbox.enqueue(server, core, xp)) return Completion.WAIT;
        if (!state.put(r, r.change("COMPLETE", r.route(), r.ticks(), r.generator(), r.boon()))) return Completion.WAIT;
        // The core is completed only after both writes succeeded, with the run's own cooldown
        // added to overworld time.
        data.complete(core, server.overworld().getGameTime() + r.budget().cooldownTicks());
        for (UUID id : r.members()) {
            ServerPlayer actor = server.getPlayerList().getPlayer(id);
            if (actor != null) actor.sendSystemMessage(text("complete"));
        }
        return Completion.SAVED;
    }

    private static void depart(ServerPlayer p, SpiritTravel travel) {
        SpiritState state = SpiritState.get(p.level().getServer()).orElse(null);
        if (state == null) return;
        SpiritRun r = state.find(travel.run());
        if (r == null) return;
        // Settles a pending win first, so a departing member cannot cancel a run whose last wave
        // is already cleared.
        Completion earned = settleCompletion(p.level().getServer(), state, r);
        if (earned == Completion.SAVED) r = state.find(r.id());
        // The second argument is true when the win is saved or still pending, or when generator
        // data is invalid.
        state.put(r, r.depart(p.getUUID(), earned != Completion.NOT_WIN || !ChallengeGeneratorState.get(p.level().getServer()).valid()));
    }

    private static Vec3 safeReturn(ServerPlayer p, ServerLevel l, Vec3 origin) {
        // Tries the layers 0, 1, 2 and then -1 blocks relative to the origin. Within each layer it
        // walks outward in square rings of radius 0 to 3.
        for (int y : new int[]{0, 1, 2, -1}) for (int radius = 0; radius <= 3; radius++)
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                // Keeps only cells on the ring's edge. Radius 1 tests its 8 surrounding cells, and
                // radius 2 its 16.
                if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                Vec3 at = origin.add(x, y, z);
                AABB b = p.getDimensions(Pose.STANDING).makeBoundingBox(at);
                BlockPos q = BlockPos.containing(at);
                // A spot needs a loaded chunk inside the world border, access for the player, a
                // sturdy top face below, no fluid and room for a standing player.
                if (l.hasChunkAt(q) && l.getWorldBorder().isWithinBounds(q)
                        && CreatureAccess.allows(l, q, p.getUUID())
                        && l.getBlockState(q.below()).isFaceSturdy(l, q.below(), Direction.UP)
                        && l.getFluidState(q).isEmpty() && l.noCollision(p, b)) return at;
            }
        return null;
    }

    /** Only this class's own teleports, or moves within the player's own room, may touch the spirit dimension. */
    public static boolean travelAllowed(ServerPlayer p, ServerLevel dest, BlockPos pos) {
        // Moves that touch neither side of the spirit dimension are not restricted.
        if (TRAVELLING.get()) return true;
        if (!SpiritWorld.managed(dest) && !SpiritWorld.managed(p.level())) return true;
        // Otherwise only moves within the same level that end inside the player's own room slot
        // pass.
        return dest == p.level() && SpiritTravel.read(p).map(t -> SpiritWorld.inside(t.slot(), Vec3.atCenterOf(pos))).orElse(false);
    }

    /** Keeps the player inside their room and its height band, and next to the core while it is building. */
    public static boolean movement(ServerPlayer p, Vec3 at) {
        if (!SpiritWorld.managed(p.level())) return true;
        SpiritTravel t = SpiritTravel.read(p).orElse(null);
        // The allowed height band is 64 inclusive to 75 exclusive. A player without a travel
        // record cannot move in the dimension.
        if (t == null || !SpiritWorld.inside(t.slot(), at) || at.y < 64 || at.y >= 75) return false;
        SpiritRun r = run(p);
        // While building, the player must stay within about 1.7 blocks (3 squared) of the core's
        // bottom center.
        return r == null || !r.phase().equals("BUILDING")
                || at.distanceToSqr(Vec3.atBottomCenterOf(SpiritWorld.core(t.slot()))) < 3.0;
    }

    // ─────────────────────────────── live rite ───────────────────────────────

    private static List<ServerPlayer> present(MinecraftServer s, SpiritRun r) {
        // Counts members who are online, alive, not spectating, inside this run's room, and whose
        // travel record names this run.
        return r.members().stream().map(id -> s.getPlayerList().getPlayer(id)).filter(
                p -> p != null && p.isAlive() && !p.isSpectator() && SpiritWorld.managed(p.level())
                        && SpiritWorld.inside(r.slot(), p.position())
                        && SpiritTravel.read(p).map(t -> t.run().equals(r.id())).orElse(false)).toList();
    }

    private static void gates(ServerLevel l, SpiritRun r) {
        SpiritRoomLayout.Layout layout = SpiritRoomLayout.create(r.slot());
        write(() -> {
            for (var e : layout.gates().entrySet()) {
                // The sanctum opens in FINAL or COMPLETE. With no route every other gate stays
                // shut; safe opens the north gate and risk opens the others.
                boolean open = e.getKey() == SpiritRoomLayout.Room.SANCTUM ? Set.of("FINAL", "COMPLETE").contains(r.phase())
                        : !r.route().isEmpty() && r.route().equals("safe") == (e.getKey() == SpiritRoomLayout.Room.NORTH);
                for (BlockPos p : e.getValue()) {
                    // Skips unloaded or non-ticking positions; the next 20-tick pass sets them
                    // once they load.
                    if (!l.hasChunkAt(p) || !l.shouldTickBlocksAt(p)) continue;
                    BlockState expected = open ? Blocks.AIR.defaultBlockState() : layout.blocks().get(p);
                    BlockState before = l.getBlockState(p);
                    // Only air or iron bars are replaced, so any other block in a gate position is
                    // left alone.
                    if ((before.isAir() || before.is(Blocks.IRON_BARS)) && !before.equals(expected)) l.setBlock(p, expected, 818);
                }
            }
        });
    }

    /**
     * Action codes: 8 starts the astral step, 5 returns home, 0 starts the first wave, 1 and 2
     * pick the safe or risk route, and 6 ends the run.
     */
    public static boolean action(ServerPlayer p, int action) {
        MinecraftServer s = p.level().getServer();
        SpiritState state = SpiritState.get(s).orElse(null);
        SpiritRun r = run(p);
        if (state == null || r == null || !SpiritWorld.managed(p.level()) || !r.members().contains(p.getUUID())) return false;
        List<ServerPlayer> active = present(s, r);
        if (action == 8) return AstralRuntime.begin(p, r);
        if (action == 5) return returnHome(p);
        // Every action after this point is host-only and needs at least one member present in the
        // room.
        if (!p.getUUID().equals(r.host()) || active.isEmpty()) return false;
        ChallengeGeneratorState data = ChallengeGeneratorState.get(s);
        ChallengeGenerator core = data.at(SpiritWorld.LEVEL.identifier().toString(), SpiritWorld.core(r.slot()));
        SpiritConfig cfg = SpiritConfig.get(s).orElse(null);
        if (cfg == null) return false;
        if (action == 0 && r.phase().equals("READY")) {
            // The first wave needs this run's own inactive core, matched by reward identity.
            if (core == null || !core.rewardIdentity().equals(r.generator()) || core.active()) return false;
            List<UUID> players = active.stream().map(Entity::getUUID).toList();
            List<UUID> mobs = spawn(p.level(), r, core, active, SpiritRoomLayout.Room.ARRIVAL, 1);
            if (mobs.isEmpty()) return false;
            // Activates the core for three waves with the present players and the spawned mobs,
            // then moves the run to FIRST.
            data.activate(core, p.level().getGameTime(), players, mobs, 3);
            return state.put(r, r.change("FIRST", "", r.ticks(), r.generator(), 0));
        }
        if ((action == 1 || action == 2) && r.phase().equals("CHOICE")) {
            String route = action == 1 ? "safe" : "risk";
            // Boon 1 marks the safe route and boon 2 the risk route; only boon 2 brings the pulse
            // and the seal.
            SpiritRun next = r.change("SECOND", route, r.ticks(), r.generator(), action == 1 ? 1 : 2);
            if (!state.put(r, next)) return false;
            gates(p.level(), next);
            return true;
        }
        if (action == 6 && !r.finished()) {
            // A cleared final wave is settled as a win instead of being cancelled.
            Completion earned = settleCompletion(s, state, r);
            if (earned != Completion.NOT_WIN) return earned == Completion.SAVED;
            if (!state.put(r, r.change("CANCELLED", r.route(), r.ticks(), r.generator(), r.boon()))) return false;
            // Completing the active core starts its cooldown so the slot's generator is not left
            // running.
            if (core != null && core.active()) data.complete(core, p.level().getGameTime() + r.budget().cooldownTicks());
            return true;
        }
        return false;
    }

    private static List<UUID> spawn(ServerLevel l, SpiritRun r, ChallengeGenerator core, List<ServerPlayer> party, SpiritRoomLayout.Room room, int wave) {
        EndgameRuntime runtime = platform.get();
        if (runtime == null || party.isEmpty()) return List.of();
        // For example, a party of 3 on the risk route wants min(8, 2+3+2) = 7 mobs.
        int wanted = Math.min(8, 2 + party.size() + (r.route().equals("risk") ? 2 : 0));
        // The rating passed to admission is the party's average rating, truncated to an int.
        int rating = (int) party.stream().mapToInt(runtime.platform()::rating).average().orElse(0);
        ArrayList<UUID> ids = new ArrayList<>();
        // Eight spots 3 blocks from the room center. Skipped spots are not replaced, so a wave can
        // be smaller than wanted.
        int[][] offsets = {{-3, -3}, {3, 3}, {-3, 3}, {3, -3}, {0, 3}, {3, 0}, {-3, 0}, {0, -3}};
        for (int n = 0; n < offsets.length && ids.size() < wanted; n++) {
            BlockPos at = room.center(r.slot()).offset(offsets[n][0], 0, offsets[n][1]);
            if (!l.hasChunkAt(at) || !l.shouldTickBlocksAt(at)) continue;
            // A skeleton comes only when (n + wave + run hash) is a multiple of 3; every other
            // spot gets a zombie.
            String species = (n + wave + r.id().hashCode()) % 3 == 0 ? "minecraft:skeleton" : "minecraft:zombie";
            Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(species)) == null ? null
                    : BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(species)).create(l, EntitySpawnReason.TRIGGERED);
            // Entities that are not mobs are discarded before they reach the world.
            if (!(entity instanceof Mob mob)) { if (entity != null) entity.discard(); continue; }
            mob.snapTo(Vec3.atBottomCenterOf(at));
            if (!mob.checkSpawnObstruction(l)) { mob.discard(); continue; }
            mob.finalizeSpawn(l, l.getCurrentDifficultyAt(at), EntitySpawnReason.TRIGGERED, null);
            // The lease is attached before admission, so a refused mob is discarded after the
            // lease is already set.
            DungeonMobLease.attach(mob, core, wave);
            // The seed mixes the run id, the spawn block and the wave, so each spot gets its own
            // value.
            if (admission.admit(mob, r.id().getLeastSignificantBits() ^ at.asLong() ^ wave, rating)) ids.add(mob.getUUID());
            else mob.discard();
        }
        return List.copyOf(ids);
    }

    /**
     * Runs every server tick. Settlement and block building run each tick; player recovery, gates,
     * phase changes and waves run every 20 ticks.
     */
    public static void tick(MinecraftServer s) {
        ServerLevel l = s.getLevel(SpiritWorld.LEVEL);
        if (l == null) return;
        SpiritState state = SpiritState.get(s).orElse(null);
        if (state == null) return;
        // Retries every pending win first, so an award that could not be queued earlier is tried
        // again each tick.
        for (SpiritRun earned : state.runs()) settleCompletion(s, state, earned);
        SpiritConfig cfg = SpiritConfig.get(s).orElse(null);
        if (cfg == null) return;
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // Players are checked every 20 ticks, only while alive with a travel record and the
            // plain inventory open.
            if (s.getTickCount() % 20 != 0 || !SpiritTravel.present(p) || !p.isAlive() || p.containerMenu != p.inventoryMenu) continue;
            SpiritTravel t = SpiritTravel.read(p).orElse(null);
            if (t == null) {
                // An unreadable record only warns inside the dimension; nothing is moved
                // automatically.
                if (SpiritWorld.managed(p.level())) p.sendOverlayMessage(text("recovery"));
                continue;
            }
            long now = s.overworld().getGameTime();
            if (now < RETRY.getOrDefault(p.getUUID(), 0L)) continue;
            // Each player gets at most one attempt per 100 overworld ticks, whatever its result.
            RETRY.put(p.getUUID(), now + 100L);
            // Players who already arrived and have since left the dimension are not pulled back.
            if (!SpiritWorld.managed(p.level()) && t.entered()) continue;
            // Inside the own room: record arrival once, and move the player off the core once building is over.
            if (SpiritWorld.managed(p.level()) && SpiritWorld.inside(t.slot(), p.position())) {
                if (!t.entered()) {
                    ProfessionTransaction.commit(p, ProfessionTransaction.inventory(p), ProfessionWork.data(p), SpiritTravel.with(p, t.arrived()));
                    continue;
                }
                SpiritRun own = state.find(t.run());
                if (own != null && !own.phase().equals("BUILDING")
                        && p.position().distanceToSqr(Vec3.atBottomCenterOf(SpiritWorld.core(t.slot()))) < 9.0) resume(p);
                continue;
            }
            // Players outside their room, or not yet arrived outside the dimension, are moved in
            // again.
            resume(p);
        }
        if (s.getTickCount() % 20 == 0) {
            HashSet<UUID> online = new HashSet<>();
            s.getPlayerList().getPlayers().forEach(p -> online.add(p.getUUID()));
            // Prunes retry times of players who went offline.
            RETRY.keySet().retainAll(online);
            HashSet<UUID> ids = new HashSet<>(), ticking = new HashSet<>();
            for (SpiritRun site : state.runs()) {
                ids.add(site.id());
                if (!present(s, site).isEmpty()) ticking.add(site.id());
            }
            PULSE_WARN.keySet().retainAll(ids);
            SpiritSealProof.retain(s, ids);
            // Run time advances by 20 only for runs with someone present. If advancing fails, the
            // rest of this tick is skipped.
            if (!state.advance(ticking, 20)) return;
        }
        ChallengeGeneratorState data = ChallengeGeneratorState.get(s);
        for (SpiritRun saved : state.runs()) {
            SpiritRun r = saved;
            // A win still waiting, or invalid generator data, counts as pending. Members leaving
            // then do not end the run.
            boolean earnedPending = !data.valid() || settleCompletion(s, state, r) == Completion.WAIT;
            SpiritRun current = state.find(r.id());
            if (current != null) r = current;
            for (UUID member : List.copyOf(r.members())) {
                ServerPlayer online = s.getPlayerList().getPlayer(member);
                // Online members without a travel record are removed from the run; offline members
                // are kept.
                if (online == null || !ProfessionWork.ready() || SpiritTravel.present(online)) continue;
                SpiritRun cleaned = r.depart(member, earnedPending);
                if (state.put(r, cleaned)) r = cleaned;
            }
            // An empty, unfinished run with nothing pending is cancelled, and its core is
            // completed.
            if (r.members().isEmpty() && !r.finished() && !earnedPending && data.valid()) { cancel(state, data, r, l, cfg); r = state.find(r.id()); }
            List<ServerPlayer> party = present(s, r);
            // Finished runs drop their build job and pulse warning and stop any still-active core.
            if (r.finished()) {
                Map<UUID, SpiritBuildJob> builds = BUILD.get(s);
                if (builds != null) builds.remove(r.id());
                PULSE_WARN.remove(r.id());
                ChallengeGenerator oldCore = data.at(SpiritWorld.LEVEL.identifier().toString(), SpiritWorld.core(r.slot()));
                if (oldCore != null && oldCore.active()) data.complete(oldCore, l.getGameTime() + r.budget().cooldownTicks());
            }
            if (party.isEmpty()) continue;
            if (r.phase().equals("BUILDING")) {
                // One build job per server and run, writing a limited number of blocks each tick.
                Map<UUID, SpiritBuildJob> jobs = BUILD.computeIfAbsent(s, key -> new HashMap<>());
                SpiritBuildJob job = jobs.get(r.id());
                if (job == null) {
                    job = new SpiritBuildJob(SpiritRoomLayout.create(r.slot()));
                    jobs.put(r.id(), job);
                }
                SpiritBuildJob build = job;
                write(() -> build.tick(l, cfg.buildWrites()));
                // Any blocked position puts the run into RECOVERY; the job stays stored.
                if (!job.blocked().isEmpty()) {
                    state.put(r, r.change("RECOVERY", r.route(), r.ticks(), r.generator(), r.boon()));
                } else if (job.finished()) {
                    BlockPos at = SpiritWorld.core(r.slot());
                    ChallengeGenerator core = data.at(SpiritWorld.LEVEL.identifier().toString(), at);
                    if (core == null) {
                        // Registers a generator at the core on first completion of the build and
                        // reads it back.
                        data.register(SpiritWorld.LEVEL.identifier().toString(), at, r.structure());
                        core = data.at(SpiritWorld.LEVEL.identifier().toString(), at);
                    }
                    // A missing, already active or mismatched core puts the run into RECOVERY with
                    // the route, ticks and boon reset.
                    if (core == null || core.active() || !core.structureId().equals(r.structure())) {
                        state.put(r, r.change("RECOVERY", "", 0, r.generator(), 0));
                        continue;
                    }
                    // READY stores the core's reward identity. The party is pulled out of any menu
                    // and moved to the arrival point, and the job is dropped.
                    if (state.put(r, r.change("READY", "", 0, core.rewardIdentity(), 0))) {
                        for (ServerPlayer p : party) { p.closeContainer(); teleport(p, l, SpiritWorld.arrival(r.slot()), 0, 0); }
                        BUILD.get(s).remove(r.id());
                    }
                }
                continue;
            }
            // Everything below runs every 20 ticks, after gates.
            if (s.getTickCount() % 20 != 0) continue;
            gates(l, r);
            if (r.finished()) continue;
            // Disabling the feature in config cancels every unfinished run on its next pass.
            if (!cfg.enabled()) { cancel(state, data, r, l, cfg); continue; }
            ChallengeGenerator core = data.at(SpiritWorld.LEVEL.identifier().toString(), SpiritWorld.core(r.slot()));
            if (core == null || !core.rewardIdentity().equals(r.generator())) {
                state.put(r, r.change("RECOVERY", r.route(), r.ticks(), r.generator(), r.boon())); continue;
            }
            if (r.phase().equals("READY")) {
                if (core.active()) state.put(r, r.change("FIRST", "", r.ticks(), r.generator(), 0));
                continue;
            }
            // A run whose time budget is spent is cancelled regardless of phase.
            if (r.ticks() >= r.budget().activeTicks()) { cancel(state, data, r, l, cfg); continue; }
            if (r.phase().equals("CHOICE")) continue;
            if (r.phase().equals("SECOND") && core.currentWave() == 1 && core.activeMobs().isEmpty()) {
                SpiritRoomLayout.Room room = r.route().equals("safe") ? SpiritRoomLayout.Room.NORTH : SpiritRoomLayout.Room.SOUTH;
                Vec3 center = Vec3.atCenterOf(room.center(r.slot()));
                // The next wave waits until a party member stands within 6 blocks of the chosen
                // route's room.
                if (party.stream().noneMatch(p -> p.distanceToSqr(center) <= 36.0)) continue;
                data.advanceWave(core, l.getGameTime(), spawn(l, r, core, party, room, 2));
            } else if (r.phase().equals("FINAL") && core.currentWave() == 2 && core.activeMobs().isEmpty()) {
                Vec3 center = Vec3.atCenterOf(SpiritRoomLayout.Room.SANCTUM.center(r.slot()));
                if (party.stream().noneMatch(p -> p.distanceToSqr(center) <= 36.0)) continue;
                data.advanceWave(core, l.getGameTime(), spawn(l, r, core, party, SpiritRoomLayout.Room.SANCTUM, 3));
            } else if (!core.active() || core.activeMobs().isEmpty()) {
                if (!core.active()) continue;
                if (r.phase().equals("FIRST") && core.currentWave() == 1) {
                    if (state.put(r, r.change("CHOICE", "", r.ticks(), r.generator(), 0))) party.forEach(p -> p.sendSystemMessage(text("choice")));
                } else if (r.phase().equals("SECOND") && core.currentWave() == 2)
                    state.put(r, r.change("FINAL", r.route(), r.ticks(), r.generator(), r.boon()));
                else if (r.phase().equals("FINAL") && core.currentWave() == 3) {
                    settleCompletion(s, state, r);
                }
            } else {
                creditSeal(l, r, core);
                if (r.boon() == 2 && SpiritSealProof.paid(s, r)) {
                    state.put(r, r.change(r.phase(), r.route(), r.ticks(), r.generator(), 0));
                } else pulse(l, r, party, cfg);
            }
        }
    }

    private static void cancel(SpiritState state, ChallengeGeneratorState data, SpiritRun r, ServerLevel l, SpiritConfig cfg) {
        ChallengeGenerator core = data.at(SpiritWorld.LEVEL.identifier().toString(), SpiritWorld.core(r.slot()));
        // The core is completed only when the CANCELLED swap succeeded, so a lost race does not
        // stop another run's core.
        if (state.put(r, r.change("CANCELLED", r.route(), r.ticks(), r.generator(), r.boon()))
                && core != null && core.active()) data.complete(core, l.getGameTime() + r.budget().cooldownTicks());
    }

    private static DungeonRewardJournal.Result deliver(ServerPlayer p, DungeonAwardOutbox.Award award) {
        return DungeonRewardJournal.claim(p, award.key(), award.run(), () -> {
            // The relic index is floorMod of (player UUID low bits XOR activation, cast to int) by
            // 3. For example, 7 gives 1, delver, and -4 gives 2, wayfinder.
            String[] relics = {"bulwark_relic", "delver_relic", "wayfinder_relic"};
            Item relic = BuiltInRegistries.ITEM.getValue(Identifier.parse(
                    "braritec_rpg:" + relics[Math.floorMod((int) (p.getUUID().getLeastSignificantBits()
                            ^ award.activation()), relics.length)]));
            // An unregistered relic returns false without giving anything.
            if (relic == null || relic == Items.AIR) return false;
            DungeonRewardJournal.give(p, new ItemStack(relic)); p.giveExperiencePoints(award.xp());
            EndgameRuntime runtime = platform.get();
            // The milestone is recorded only when the platform is installed; the item and XP are
            // given regardless.
            if (runtime != null) runtime.platform().milestone(p, EndPlatform.Milestone.ENCOUNTER_COMPLETED);
            DungeonRewardJournal.notice(p, text("reward", award.xp(), new ItemStack(relic).getHoverName()));
            return true;
        });
    }

    /** Help text with the entry cost, plus the current phase and route while the player is in a run. */
    public static Component document(ServerPlayer p) {
        MutableComponent out = Component.empty().append(Component.translatable("help.braritec_rpg.spirit_halls.details"));
        // Falls back to the default config, so the entry cost is shown even before config loads.
        SpiritConfig cfg = SpiritConfig.get(p.level().getServer()).orElse(SpiritConfig.DEFAULT);
        out.append("\n\n").append(text("entry_cost", cfg.entryChorus(), cfg.entryBlaze()));
        SpiritRun r = run(p);
        if (r != null) {
            out.append("\n\n").append(text("phase." + r.phase())).append("\n")
                    .append(text("route." + (r.route().isEmpty() ? "none" : r.route())));
        }
        return out;
    }

    public static void clear(MinecraftServer s) {
        SpiritState state = SpiritState.get(s).orElse(null);
        // Pulse warnings are read from the run state before SpiritState.clear removes it.
        if (state != null) state.runs().forEach(r -> PULSE_WARN.remove(r.id()));
        BUILD.remove(s);
        // Only online players' retry times are removed here; the others were already pruned by
        // tick.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) RETRY.remove(p.getUUID());
        SpiritSealProof.clear(s);
        SpiritConfig.clear(s);
        SpiritState.clear(s);
    }

    private SpiritRuntime() {}
}
