/*
 * Runs the astral projection. Shift-using an amethyst lens in a managed spirit world opens the
 * spirit menu, and begin then checks context, config, cooldown, transport and the prepared nodes.
 * It takes amethyst and effort, shows the first camera, and commits a cooldown time plus a lease
 * tag into the player's profession activity data. While a session lives, lens uses step through
 * three camera nodes, each needing line of sight; after the third, the seal is written and
 * counterDisrupt is called. tick revalidates sessions and drops leftover leases, and end is the
 * one exit that clears the view and its own lease.
 */
package dev.braritec.rpg.industry.spirit;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class AstralRuntime {
    private static final String LEASE = "forest_astral_lease";
    private static final String READY = "forest_astral_ready";
    /**
     * Live sessions keyed by player, with at most 8 at once as begin enforces. Weak keys let a
     * discarded player object drop its entry.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new java.util.WeakHashMap<>();
    /**
     * Until a hook is registered, spending always fails, so begin always refuses with "effort".
     */
    private static BiPredicate<ServerPlayer, Integer> effort = (p, c) -> false;
    private static Function<ServerPlayer, Runnable> energySnapshot = p -> () -> {};

    /**
     * begin calls before first, to get a runnable that restores the player's energy, and then
     * calls spend with the configured effort cost.
     */
    public static void effort(BiPredicate<ServerPlayer, Integer> spend,
            Function<ServerPlayer, Runnable> before) {
        effort = Objects.requireNonNull(spend);
        energySnapshot = Objects.requireNonNull(before);
    }

    public static Component text(String id, Object... args) {
        return Component.translatable("forest.astral." + id, args);
    }

    private static long clock(ServerPlayer p) {
        // Uses overworld game time, so expiry and cooldown share one timeline across dimensions.
        return p.level().getServer().overworld().getGameTime();
    }

    private static int damage(ServerPlayer p) {
        // Cumulative damage stats are snapshotted into Session, and any change makes valid fail.
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_TAKEN));
    }

    private static int absorbed(ServerPlayer p) {
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_ABSORBED));
    }

    public static boolean active(net.minecraft.world.entity.player.Player p) {
        return p instanceof ServerPlayer s && SESSIONS.containsKey(s);
    }

    public static boolean reservedForOther(ServerPlayer p, UUID run) {
        // Another player's live session on the same run id blocks begin for this one.
        return SESSIONS.entrySet().stream().anyMatch(e -> e.getKey() != p && e.getValue().run.equals(run));
    }

    private static boolean lens(ItemStack held) {
        return held.is(BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:amethyst_lens")));
    }

    public static InteractionResult use(ServerPlayer p, ItemStack held, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            // While projecting, off-hand uses are refused outright; otherwise null leaves the use
            // unclaimed by this handler.
            return active(p) ? InteractionResult.FAIL : null;
        }
        Session session = SESSIONS.get(p);
        if (session != null) {
            // While a session is live, every main-hand use is consumed. Sneaking ends the session,
            // and only a lens use advances it.
            if (p.isShiftKeyDown()) {
                end(p, "ended");
                return InteractionResult.SUCCESS_SERVER;
            }
            if (lens(held)) {
                advance(p, session);
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        if (!lens(held) || !p.isShiftKeyDown()) {
            return null;
        }
        SpiritRun r = SpiritRuntime.run(p);
        if (r == null || !SpiritWorld.managed(p.level())) {
            return null;
        }
        SpiritMenu.open(p, null);
        return InteractionResult.SUCCESS_SERVER;
    }

    public static boolean externalMotion(ServerPlayer p) {
        Vec3 v = p.getDeltaMovement();
        // The horizontal threshold is just over 0.05 blocks per tick. For example, v = (0.04, 0,
        // 0.03) gives 0.0016 + 0.0009 = 0.0025, which is not external; a rise above 0.05 or a fall
        // faster than 0.12 is.
        return v.x * v.x + v.z * v.z > 0.002501D || v.y > .05 || v.y < -.12;
    }

    private static boolean cleanContext(ServerPlayer p) {
        return !externalMotion(p) && SpiritConfig.get(p.level().getServer()).map(SpiritConfig::enabled).orElse(false)
                && SpiritRuntime.context(p)
                && p.containerMenu == p.inventoryMenu && !p.isUsingItem()
                && p.onGround() && !SurvivalCombat.active(p)
                && !WoundedService.down(p) && !ClassArena.isolated(p)
                && LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot());
    }

    /**
     * The three marker blocks sit around the south room's center. Node n is paired with camera n
     * below, so both lists must stay in the same order.
     */
    public static List<BlockPos> nodes(int slot) {
        BlockPos center = SpiritRoomLayout.Room.SOUTH.center(slot);
        return List.of(center.offset(-4, 1, -3), center.offset(0, 2, -4), center.offset(4, 1, 3));
    }

    private static List<Vec3> cameras(int slot) {
        Vec3 c = Vec3.atBottomCenterOf(SpiritRoomLayout.Room.SOUTH.center(slot));
        return List.of(c.add(-2.5D, 2.2D, -1.8D), c.add(1.8D, 2.7D, -2.5D),
                c.add(2.5D, 2.2D, 1.8D));
    }

    private static boolean prepared(ServerPlayer p, List<Vec3> cameras, List<BlockPos> nodes, double range) {
        for (int n = 0; n < 3; n++) {
            Vec3 at = cameras.get(n);
            BlockPos mark = nodes.get(n);
            // Each camera must be within range of the player (12 squared is 144 by default). Both
            // chunks must be loaded, the marker must be chiseled polished blackstone, and a
            // 0.2-block box at the camera must be free of collision.
            if (p.distanceToSqr(at) > range * range || !p.level().hasChunkAt(BlockPos.containing(at))
                    || !p.level().hasChunkAt(mark) || !p.level().getBlockState(mark)
                    .is(Blocks.CHISELED_POLISHED_BLACKSTONE)
                    || !p.level().noCollision(null, new AABB(at.x - .1, at.y - .1, at.z - .1,
                            at.x + .1, at.y + .1, at.z + .1))) {
                return false;
            }
        }
        return true;
    }

    private static AstralView view(ServerPlayer p, Session s) {
        // remaining is clamped to 0..400 because AstralView's constructor throws outside that
        // range. The view faces the current node's block center.
        return new AstralView(s.id, s.level.dimension().identifier().toString(),
                s.cameras.get(s.node), Vec3.atCenterOf(s.nodes.get(s.node)), s.node,
                Math.clamp(s.expires - clock(p), 0, 400), true);
    }

    public static boolean begin(ServerPlayer p, SpiritRun r) {
        AstralConfig cfg = AstralConfig.get(p.level().getServer()).orElse(null);
        // Cheap refusals come first, so nothing is charged before the context, the run and the
        // reservation pass.
        if (cfg == null || !cfg.enabled() || !cleanContext(p)
                || !SpiritRuntime.canDisrupt(p, r.id()) || reservedForOther(p, r.id())) {
            p.sendOverlayMessage(text("context"));
            return false;
        }
        CompoundTag data = ProfessionWork.activity(p);
        // A READY value that is not a long tag or is negative, or any lease still present, means
        // earlier state needs recovery. This includes malformed leases, which tick does not
        // remove.
        if (data.contains(READY) && (!(data.get(READY) instanceof LongTag)
                || data.getLongOr(READY, -1L) < 0L) || data.contains(LEASE)) {
            p.sendOverlayMessage(text("recovery"));
            return false;
        }
        // For example, with READY at 5000 and the clock at 4000, the player waits 1000 more ticks.
        if (data.getLongOr(READY, 0L) > clock(p)) {
            p.sendOverlayMessage(text("cooldown"));
            return false;
        }
        AstralTransport.Port port = AstralTransport.port(p);
        if (!port.supports(p)) {
            p.sendOverlayMessage(text("channel"));
            return false;
        }
        List<Vec3> cameras = cameras(r.slot());
        List<BlockPos> nodes = nodes(r.slot());
        if (!prepared(p, cameras, nodes, cfg.range())) {
            p.sendOverlayMessage(text("prepared"));
            return false;
        }
        List<ItemStack> inventory = ProfessionTransaction.inventory(p);
        // The amethyst is taken from the inventory list that commitSideEffects later receives, so
        // the take becomes part of the same commit.
        if (!ProfessionTransaction.take(p, inventory, Items.AMETHYST_SHARD, cfg.amethyst())) {
            p.sendOverlayMessage(text("cost", cfg.amethyst(), cfg.effort()));
            return false;
        }
        if (SESSIONS.size() >= 8) {
            p.sendOverlayMessage(text("busy"));
            return false;
        }
        // The snapshot is taken before spending, so every later refusal can restore the energy.
        Runnable restore = energySnapshot.apply(p);
        if (!effort.test(p, cfg.effort())) {
            restore.run();
            p.sendOverlayMessage(text("effort"));
            return false;
        }
        Session session = new Session(p, r, cfg, port, cameras, nodes);
        boolean shown = false;
        boolean committed = false;
        try {
            // The view is shown before anything is stored, so a refused channel only needs the
            // energy restored.
            shown = port.show(p, view(p, session));
            if (!shown) {
                restore.run();
                port.clear(p, session.id);
                p.sendOverlayMessage(text("channel"));
                return false;
            }
            CompoundTag activity = data.copy();
            // The cooldown starts at payment. For example, a clock of 4000 with the default
            // cooldown stores 5200.
            activity.putLong(READY, clock(p) + cfg.cooldownTicks());
            CompoundTag lease = new CompoundTag();
            lease.putInt("schema", 1);
            // The lease records the session id, run and expiry. end removes it only when its id
            // matches, and tick drops it once no live session holds it.
            lease.store("id", UUIDUtil.CODEC, session.id);
            lease.store("run", UUIDUtil.CODEC, session.run);
            lease.putLong("expires", session.expires);
            activity.put(LEASE, lease);
            ProfessionTransaction.commitSideEffects(p, inventory, ProfessionWork.data(p), activity, restore);
            committed = true;
            SESSIONS.put(p, session);
            // An 8-tick wait keeps the click that started the session from also advancing the
            // first node.
            session.inputAfter = clock(p) + 8L;
            p.sendOverlayMessage(text("controls", 1, 3, cfg.durationTicks() / 20));
            return true;
        } catch (RuntimeException failed) {
            // Once the commit succeeded, payment is kept and the session is still registered, so a
            // later failure does not undo it.
            if (committed) {
                SESSIONS.put(p, session);
                LoggerFactory.getLogger("ForestAstral").warn(
                        "Projection payment saved; its live view will reconcile ({})",
                        failed.getClass().getSimpleName());
                return true;
            }
            if (shown) {
                port.clear(p, session.id);
            }
            restore.run();
            p.sendOverlayMessage(text("payment_failed"));
            return false;
        }
    }

    private static boolean valid(ServerPlayer p, Session s) {
        AstralConfig cfg = AstralConfig.get(p.level().getServer()).orElse(null);
        SpiritRun r = SpiritRuntime.run(p);
        // Rechecked on every tick and every advance. The body must stay within 0.4 blocks (0.16
        // squared), damage stats must be unchanged, and health and absorption must not drop below
        // the snapshot. The main-hand stack must still match the copied lens, and the run must be
        // the same, in phase SECOND, on the risk route, with boon 2 and no seal paid. The nodes
        // must still be prepared.
        return cfg != null && cfg.enabled() && !externalMotion(p)
                && !EconomyJournal.blocked(p) && !DungeonRewardJournal.locked(p)
                && !ProfessionWork.invalid(p) && p.level() == s.level && p.isAlive()
                && !p.hasDisconnected() && !p.isSpectator() && !p.isPassenger()
                && !p.isSleeping() && p.position().distanceToSqr(s.body) <= .16
                && damage(p) == s.damage && absorbed(p) == s.absorbed
                && p.getHealth() >= s.health && p.getAbsorptionAmount() >= s.shield
                && clock(p) < s.expires && p.containerMenu == p.inventoryMenu
                && p.inventoryMenu.getCarried().isEmpty() && ItemStack.matches(p.getMainHandItem(), s.lens)
                && r != null && r.id().equals(s.run) && r.phase().equals("SECOND")
                && r.route().equals("risk") && r.boon() == 2
                && !SpiritSealProof.paid(p.level().getServer(), r)
                && prepared(p, s.cameras, s.nodes, cfg.range())
                && !AccountRuntime.blocked(p);
    }

    private static void advance(ServerPlayer p, Session s) {
        if (!valid(p, s)) {
            end(p, "interrupted");
            return;
        }
        // Uses inside the 8-tick window are ignored rather than ending the session.
        if (clock(p) < s.inputAfter) {
            return;
        }
        s.inputAfter = clock(p) + 8L;
        Vec3 at = s.cameras.get(s.node);
        Vec3 target = Vec3.atCenterOf(s.nodes.get(s.node));
        // The ray runs from the current camera to its node's center. Hitting any collider other
        // than the node block itself ends the session as blocked.
        BlockHitResult hit = p.level().clip(new ClipContext(at, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (hit.getType() != HitResult.Type.MISS && !hit.getBlockPos().equals(s.nodes.get(s.node))) {
            end(p, "blocked");
            return;
        }
        // Particles are sent only to this player.
        p.level().sendParticles(p, ParticleTypes.ENCHANT, false, false, target.x,
                target.y, target.z, 8, .2, .2, .2, .01);
        int next = s.node + 1;
        // Nodes go 0 to 1 to 2. Each step shows the new camera, and losing the channel ends the
        // session.
        if (next < 3) {
            s.node = next;
            if (!s.port.show(p, view(p, s))) {
                end(p, "channel_lost");
                return;
            }
            p.sendOverlayMessage(text("controls", s.node + 1, 3,
                    (int) Math.max(0L, (s.expires - clock(p)) / 20L)));
            return;
        }
        // After the third node, the seal and the lease removal are committed together in one
        // activity write.
        CompoundTag activity = ProfessionWork.activity(p).copy();
        activity.putString("forest_spirit_seal", s.run.toString());
        activity.remove(LEASE);
        boolean completed = false;
        String outcome;
        try {
            ProfessionTransaction.commitSideEffects(p, ProfessionTransaction.inventory(p),
                    ProfessionWork.data(p), activity, () -> {});
            SpiritSealProof.paid(p, s.run);
            completed = SpiritRuntime.counterDisrupt(p, s.run);
            outcome = completed ? "completed" : "interrupted";
        } catch (Throwable e) {
            // end still runs on an exception, using the outcome reached so far, and the exception
            // is then rethrown.
            end(p, completed ? "completed" : "interrupted");
            throw e;
        }
        end(p, outcome);
    }

    public static void tick(net.minecraft.server.MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Session s = SESSIONS.get(p);
            if (s != null) {
                if (!valid(p, s)) {
                    end(p, "interrupted");
                } else if (clock(p) % 40 == 0) {
                    p.sendOverlayMessage(text("controls", s.node + 1, 3,
                            (int) Math.max(0L, (s.expires - clock(p) + 19L) / 20L)));
                }
                continue;
            }
            // Leases are left alone while profession data is not ready or a journal blocks or
            // locks the player.
            if (!ProfessionWork.ready() || EconomyJournal.blocked(p) || DungeonRewardJournal.locked(p)) {
                continue;
            }
            // A well-formed lease without a live session is left over and gets dropped.
            CompoundTag activity = ProfessionWork.activity(p);
            if (!activity.contains(LEASE)) {
                continue;
            }
            CompoundTag old = activity.getCompoundOrEmpty(LEASE);
            // A malformed lease is kept, which keeps begin refusing with "recovery".
            if (old.getIntOr("schema", 0) != 1 || old.read("id", UUIDUtil.CODEC).isEmpty()
                    || old.read("run", UUIDUtil.CODEC).isEmpty()
                    || old.getLongOr("expires", -1L) < 0L) {
                continue;
            }
            CompoundTag next = activity.copy();
            next.remove(LEASE);
            ProfessionWork.store(p, ProfessionWork.data(p), next);
        }
    }

    public static void end(ServerPlayer p, String reason) {
        // The session is removed first, so a repeated end call returns early.
        Session s = SESSIONS.remove(p);
        if (s == null) {
            return;
        }
        try {
            s.port.clear(p, s.id);
        } finally {
            if (ProfessionWork.ready() && !EconomyJournal.blocked(p) && !DungeonRewardJournal.locked(p)) {
                CompoundTag activity = ProfessionWork.activity(p).copy();
                CompoundTag raw = activity.getCompoundOrEmpty(LEASE);
                // Only this session's own lease id is removed, so a different lease is left
                // intact.
                if (raw.read("id", UUIDUtil.CODEC).filter(s.id::equals).isPresent()) {
                    activity.remove(LEASE);
                    ProfessionWork.store(p, ProfessionWork.data(p), activity);
                }
            }
            if (p.connection != null && p.connection.isAcceptingMessages()) {
                p.sendOverlayMessage(text(reason));
            }
        }
    }

    public static Component document(ServerPlayer p) {
        // Falls back to the defaults so the guide still shows costs when the config failed to
        // load.
        AstralConfig cfg = AstralConfig.get(p.level().getServer()).orElse(AstralConfig.DEFAULT);
        return Component.empty().append(text("guide")).append("\n\n")
                .append(text("preview", cfg.amethyst(), cfg.effort(), cfg.durationTicks() / 20));
    }

    public static void leave(ServerPlayer p) {
        end(p, "ended");
    }

    public static void clear(net.minecraft.server.MinecraftServer s) {
        // Iterates over a copy because leave removes entries from SESSIONS.
        for (ServerPlayer p : java.util.List.copyOf(SESSIONS.keySet())) {
            if (p.level().getServer() == s) {
                leave(p);
            }
        }
        AstralConfig.clear(s);
    }

    private AstralRuntime() {}

    /**
     * Snapshot taken at begin of everything valid compares against later, plus the mutable node
     * index and input gate.
     */
    private static final class Session {
        final UUID id = UUID.randomUUID();
        final UUID run;
        final net.minecraft.server.level.ServerLevel level;
        final Vec3 body;
        final long expires;
        final int damage;
        final int absorbed;
        final float health;
        final float shield;
        final ItemStack lens;
        final AstralTransport.Port port;
        final List<Vec3> cameras;
        final List<BlockPos> nodes;
        /**
         * Current camera and node index, in the range 0 to 2.
         */
        int node;
        /**
         * Clock time before which lens uses are ignored.
         */
        long inputAfter;

        Session(ServerPlayer p, SpiritRun run, AstralConfig cfg, AstralTransport.Port port,
                List<Vec3> cameras, List<BlockPos> nodes) {
            this.run = run.id();
            this.level = p.level();
            this.body = p.position();
            this.expires = AstralRuntime.clock(p) + cfg.durationTicks();
            this.damage = AstralRuntime.damage(p);
            this.absorbed = AstralRuntime.absorbed(p);
            this.health = p.getHealth();
            this.shield = p.getAbsorptionAmount();
            this.lens = p.getMainHandItem().copy();
            this.port = port;
            this.cameras = List.copyOf(cameras);
            this.nodes = List.copyOf(nodes);
        }
    }
}
