/*
 * Runs a two-step weather ritual at a station for a player holding an oath book. begin() checks
 * context, capacity, spell knowledge, cooldown and materials, then stores a Draw snapshot. tick()
 * cancels the draw if that snapshot stops matching the player, and after drawTicks hands it to
 * pay(). pay() charges materials and effort with rollback and turns the draw into a Cloud. While
 * live, a Cloud applies a one-time effect, then pulses every 20 ticks. All state sits in static
 * weak maps keyed by player, emptied by disconnect() and clear(), and effort() must be called
 * first or begin() always refuses.
 */
package dev.braritec.rpg.industry.weather;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.artifact.ArtifactField;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.linked.LinkedEnemy;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.oath.OathService;
import dev.braritec.rpg.industry.spell.EchoDecoy;
import dev.braritec.rpg.industry.spell.SpellForgeMenu;
import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.mobai.life.AdventureCombatGoal;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WeatherService {
    /**
     * Ledger tool family used for the shared cooldown checks in remaining(), pay() and the staged
     * activity.
     */
    public static final String FAMILY = ArtifactKind.FROST.id;

    /**
     * Players in the preparation phase, each with the snapshot that tick() compares against; weak
     * keys let entries go once a player object is no longer referenced.
     */
    private static final Map<ServerPlayer, Draw> DRAWS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Cloud> CLOUDS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();
    /**
     * Until effort() installs a payment, every charge fails; snapshot stays null, and begin()
     * refuses every draw while it is.
     */
    private static BiPredicate<ServerPlayer, Integer> effort = (p, n) -> false;
    private static Function<ServerPlayer, Runnable> snapshot;

    /**
     * Both callbacks are required: pay() charges effort through the first and rolls back through
     * the Runnable the second returns.
     */
    public static void effort(BiPredicate<ServerPlayer, Integer> pay, Function<ServerPlayer, Runnable> capture) {
        effort = Objects.requireNonNull(pay);
        snapshot = Objects.requireNonNull(capture);
    }
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("weather.braritec_rpg." + key, args);
    }

    public static boolean mode(String mode) {
        return "humidity".equals(mode) || "frost".equals(mode);
    }

    /**
     * Besides plain state checks, the player must be the exact object the player list holds for
     * its UUID, so a stale player object is rejected.
     */
    public static boolean context(ServerPlayer p) {
        return p.isAlive() && !p.isCreative() && !p.isSpectator() && p.connection != null
                && p.connection.isAcceptingMessages()
                && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p && ProfessionWork.ready()
                && !ProfessionWork.invalid(p) && ArtifactRuntime.context(p) && !AccountRuntime.blocked(p)
                && !AuroraService.blocked(p) && !TutorialService.borrowed(p) && !PrisonService.restricted(p)
                && EconomyJournal.ready() && !EconomyJournal.locked(p);
    }

    /**
     * The live server config must still be enabled and equal to the cfg the caller holds, so a
     * config change between opening the menu and any later step invalidates it.
     */
    public static boolean valid(ServerPlayer p, WeatherStation at, WeatherConfig cfg) {
        return context(p) && OathService.book(p.getMainHandItem())
                && LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot()) && at.reachable(p)
                && WeatherConfig.get(p.level().getServer()).filter(c -> c.enabled() && c.equals(cfg)).isPresent();
    }

    /**
     * Humidity maps to TIDE formulas and frost to FROST; at least one formula of that affinity
     * with grade not above the player's knowledge must have a positive learning entry. Example:
     * knowledge 3 and a learned grade-2 TIDE formula makes humidity known; knowledge 1 is always
     * refused.
     */
    public static boolean known(ServerPlayer p, String mode) {
        if (!mode(mode) || SpellForgeMenu.knowledge(p) < 2) return false;
        SpellFormula.Affinity affinity = mode.equals("humidity")
                ? SpellFormula.Affinity.TIDE : SpellFormula.Affinity.FROST;
        CompoundTag known = ProfessionWork.activity(p).getCompoundOrEmpty("spell_learning");
        return SpellFormula.all().stream().anyMatch(f -> f.affinity() == affinity
                && f.grade() <= SpellForgeMenu.knowledge(p) && known.getLongOr(f.key(), 0L) > 0L);
    }

    /**
     * Suppresses a repeat of the same key for 40 ticks, while a different key shows at once and
     * restarts the window. Example: "wait" shown at tick 100 is silent until tick 140.
     */
    private static void notice(ServerPlayer p, String key, Object... args) {
        long tick = p.level().getGameTime();
        Notice old = NOTICES.get(p);
        if (old != null && old.key().equals(key) && tick < old.until()) return;
        NOTICES.put(p, new Notice(key, tick + 40L));
        p.sendOverlayMessage(text(key, args));
    }

    /**
     * Result is in wall-clock milliseconds, not ticks, because the ledger is queried with
     * System.currentTimeMillis().
     */
    public static long remaining(ServerPlayer p) {
        return ArtifactLedger.get(p.level().getServer())
                .remainingTool(p.getUUID(), FAMILY, System.currentTimeMillis());
    }

    public static boolean occupied(ServerPlayer p) {
        return DRAWS.containsKey(p) || CLOUDS.containsKey(p);
    }

    /**
     * A null owner counts every cloud in the level; entries whose until has passed but are still
     * in the map are not counted.
     */
    public static long count(ServerLevel level, UUID owner) {
        return CLOUDS.entrySet().stream().filter(e -> e.getValue().level == level
                && e.getValue().until > level.getGameTime()
                && (owner == null || owner.equals(e.getKey().getUUID()))).count();
    }

    /**
     * Three caps apply: clouds in this level under maxFields, every field, decoy and cloud in the
     * level under 128, and the player's own under 4. Example: an owner with 2 fields and 1 decoy
     * may start one cloud, reaching 4, and no more.
     */
    private static boolean room(ServerPlayer p, WeatherConfig c) {
        List<ArtifactField> fields = ArtifactRuntime.fields(p.level());
        // Per-level and per-owner caps shared with artifact fields and echo decoys.
        return !CLOUDS.containsKey(p) && CLOUDS.values().stream().filter(f -> f.level == p.level()).count()
                < c.maxFields() && fields.size() + EchoDecoy.count(p.level(), null)
                + count(p.level(), null) < 128L && fields.stream()
                .filter(f -> p.getUUID().equals(f.creator())).count() + EchoDecoy.count(p.level(), p.getUUID())
                + count(p.level(), p.getUUID()) < 4L;
    }

    /**
     * Returns an empty string on success, otherwise the notice key of the first missing item.
     */
    public static String materials(ServerPlayer p, String mode, WeatherConfig cfg) {
        return materials(p, ProfessionTransaction.inventory(p), mode, cfg);
    }

    /**
     * Checks follow a fixed order: water bucket, amethyst, snowballs (frost only), then room to
     * give back an empty bucket. The first failure stops the check and names that key.
     */
    private static String materials(ServerPlayer p, List<ItemStack> inventory, String mode, WeatherConfig cfg) {
        if (!ProfessionTransaction.take(p, inventory, Items.WATER_BUCKET, 1)) return "water";
        if (!ProfessionTransaction.take(p, inventory, Items.AMETHYST_SHARD, cfg.amethyst()))
            return "amethyst";
        if (mode.equals("frost")
                && !ProfessionTransaction.take(p, inventory, Items.SNOWBALL, cfg.snowballs()))
            return "snowballs";
        return ProfessionTransaction.give(p, inventory, new ItemStack(Items.BUCKET))
                ? "" : "bucket_space";
    }

    /**
     * Returns null when the click is not for this feature, so the caller can handle it; once a
     * station is found the result is always SUCCESS, even if only a notice was sent. The form is
     * tried first, and the menu opens only when the form does not.
     */
    public static InteractionResult use(ServerPlayer p, Level l, ItemStack held, InteractionHand hand,
                                        BlockHitResult hit) {
        if (l != p.level() || hand != InteractionHand.MAIN_HAND || p.isShiftKeyDown()
                || !OathService.book(held)) return null;
        WeatherStation at = WeatherStation.find(p, hit.getBlockPos());
        if (at == null) return null;
        WeatherConfig cfg = WeatherConfig.get(p.level().getServer()).filter(WeatherConfig::enabled).orElse(null);
        if (cfg == null) notice(p, "paused");
        else if (!valid(p, at, cfg)) notice(p, "context");
        else if (!WeatherForms.open(p, at, cfg)) WeatherMenu.open(p, at, cfg);
        return InteractionResult.SUCCESS;
    }

    /**
     * Checks run in order (context, capacity, knowledge, ledger, materials, global cap), and the
     * first failure sends its notice and returns false. Nothing is consumed here.
     */
    public static boolean begin(ServerPlayer p, WeatherStation at, WeatherConfig cfg, String mode) {
        if (!mode(mode) || !valid(p, at, cfg) || p.containerMenu != p.inventoryMenu || p.isUsingItem()
                || p.isPassenger() || !p.onGround() || p.isSwimming() || p.isFallFlying()
                || p.hurtTime > 0 || snapshot == null) {
            notice(p, "context");
            return false;
        }
        // A player can hold only one draw, and room() also refuses a player who already owns a
        // cloud.
        if (DRAWS.containsKey(p) || !room(p, cfg)) {
            notice(p, "capacity");
            return false;
        }
        if (!known(p, mode)) {
            notice(p, "knowledge");
            return false;
        }
        // Any runtime exception from reconciliation or the ledger becomes a "recovery" notice
        // instead of reaching the caller.
        try {
            if (!ArtifactToolReceipt.reconcile(p) || !ArtifactLedger.get(p.level().getServer())
                    .room(p.getUUID(), System.currentTimeMillis())) {
                notice(p, "recovery");
                return false;
            }
            if (remaining(p) > 0L) {
                // Rounds milliseconds up to whole seconds: 1500 ms shows 2, 1000 ms shows 1.
                notice(p, "wait", (remaining(p) + 999L) / 1000L);
                return false;
            }
        } catch (RuntimeException invalid) {
            notice(p, "recovery");
            return false;
        }
        // Runs on a fresh inventory list that begin() never commits, so this only proves the items
        // are present; pay() takes them later.
        String missing = materials(p, mode, cfg);
        if (!missing.isEmpty()) {
            notice(p, missing);
            return false;
        }
        // A server-wide limit of 64 draws at once.
        if (DRAWS.size() >= 64) {
            notice(p, "capacity");
            return false;
        }
        // Snapshot of book, slot, position, start tick, health and damage stats; tick() cancels as
        // soon as any of these changes.
        DRAWS.put(p, new Draw(p.level(), at, cfg, mode, p.getMainHandItem().copy(),
                p.getInventory().getSelectedSlot(), p.position(), p.level().getGameTime(),
                p.getHealth(), stat(p, Stats.DAMAGE_TAKEN), stat(p, Stats.DAMAGE_ABSORBED)));
        // Shows seconds, e.g. 60 draw ticks show 3.0.
        notice(p, "preparing", cfg.drawTicks() / 20D);
        return true;
    }

    private static int stat(ServerPlayer p, Identifier key) {
        return p.getStats().getValue(Stats.CUSTOM.get(key));
    }

    /**
     * Runs once, after the draw completes. Room, validity and knowledge are checked again, and a
     * failure there ends silently with no notice. On success the player's cloud is created.
     */
    private static void pay(ServerPlayer p, Draw draw) {
        if (!room(p, draw.config()) || !valid(p, draw.station(), draw.config())
                || !known(p, draw.mode())) return;
        List<ItemStack> inventory = ProfessionTransaction.inventory(p);
        // Unlike in begin(), this inventory list is the one later passed to commitSideEffects.
        String missing = materials(p, inventory, draw.mode(), draw.config());
        if (!missing.isEmpty()) {
            notice(p, missing);
            return;
        }
        CompoundTag activity;
        try {
            if (!ArtifactToolReceipt.reconcile(p)) {
                notice(p, "recovery");
                return;
            }
            if (remaining(p) > 0L) {
                notice(p, "wait", (remaining(p) + 999L) / 1000L);
                return;
            }
            // Stages the cooldown on a copy of the activity data, which takes effect only when
            // committed below.
            activity = ArtifactToolReceipt.stage(ProfessionWork.activity(p).copy(), FAMILY,
                    System.currentTimeMillis(), draw.config().cooldownTicks());
        } catch (RuntimeException failed) {
            notice(p, "recovery");
            return;
        }
        // The snapshot is taken before effort is charged so that a throwing or refused payment can
        // be undone.
        Runnable rollback = snapshot.apply(p);
        boolean paid;
        try {
            paid = effort.test(p, draw.config().effort());
        } catch (RuntimeException failed) {
            rollback.run();
            notice(p, "recovery");
            return;
        }
        if (!paid) {
            rollback.run();
            notice(p, "effort");
            return;
        }
        // Inventory changes, profession data and the staged activity are committed together, and
        // the rollback is passed in. If this throws, only a notice is sent here.
        try {
            ProfessionTransaction.commitSideEffects(p, inventory, ProfessionWork.data(p),
                    activity, rollback);
        } catch (RuntimeException failed) {
            notice(p, "recovery");
            return;
        }
        // The result is ignored; the cloud is created regardless.
        ArtifactToolReceipt.reconcile(p);
        CLOUDS.put(p, new Cloud(p, draw));
        notice(p, "active", text("mode." + draw.mode()));
    }

    /**
     * Both endpoints, and the area between them, must be loaded before a ray is cast.
     */
    private static boolean loaded(ServerLevel l, Vec3 from, Vec3 to) {
        return l.hasChunksAt(BlockPos.containing(from), BlockPos.containing(to));
    }

    /**
     * Casts a ray from the station centre against block colliders, ignoring fluids. The target is
     * visible when nothing is hit, or when the ray stops at the given end block, so a block can
     * see itself as the target.
     */
    private static boolean visible(ServerPlayer p, Cloud f, Vec3 to, BlockPos end) {
        Vec3 from = f.station.center();
        if (!loaded(f.level, from, to)) return false;
        BlockHitResult hit = f.level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS
                || end != null && hit.getBlockPos().equals(end);
    }

    /**
     * Aims 0.4 above the block centre, and the player must also be allowed to act on that
     * position.
     */
    private static boolean block(ServerPlayer p, Cloud f, BlockPos at) {
        return LivingTools.access(p, at, true)
                && visible(p, f, Vec3.atCenterOf(at).add(0D, 0.4D, 0D), at);
    }

    /**
     * Runs on the first pulse only; the flag is set before any work. It scans a box r wide, from
     * one below to two above the cauldron, keeping positions within distance r. Example: r=3 scans
     * 7x4x7 = 196 positions, each kept only if its squared distance is at most 9.
     */
    private static void initial(ServerPlayer p, Cloud f) {
        f.initial = true;
        int soil = 0;
        int fire = 0;
        int r = f.config.radius();
        for (BlockPos cursor : BlockPos.betweenClosed(
                f.station.cauldron().offset(-r, -1, -r), f.station.cauldron().offset(r, 2, r))) {
            BlockPos at = cursor.immutable();
            // Positions in unloaded chunks are skipped rather than loaded.
            if (at.distSqr(f.station.cauldron()) > r * r || !f.level.hasChunkAt(at)) continue;
            BlockState state = f.level.getBlockState(at);
            // Within a position, farmland moistening comes first and fire removal second, each
            // with its own cap (soil and targets).
            if (f.mode.equals("humidity")) {
                if (soil < f.config.soil() && state.getBlock() instanceof FarmlandBlock
                        && state.getValue(FarmlandBlock.MOISTURE) < 7 && block(p, f, at)) {
                    // UPDATE_CLIENTS sends the change to clients without notifying neighbours.
                    f.level.setBlock(at, state.setValue(FarmlandBlock.MOISTURE, 7), Block.UPDATE_CLIENTS);
                    soil++;
                }
                else if (fire < f.config.targets() && state.is(Blocks.FIRE) && block(p, f, at)) {
                    f.level.removeBlock(at, false);
                    fire++;
                }
            }
        }
        // Frost cools up to `targets` mobs, nearest first, within radius r of the station centre.
        // A mob qualifies if it is an enemy of the owner, is a magma cube or a wandering_smelter
        // linked enemy, and is visible at eye height.
        if (f.mode.equals("frost")) {
            Vec3 center = f.station.center();
            List<Mob> mobs = f.level.getEntitiesOfClass(Mob.class,
                            new AABB(center, center).inflate(r),
                            m -> m.position().distanceToSqr(center) <= r * r
                                    && ArtifactRuntime.enemy(p, m)
                                    && (m instanceof MagmaCube || m instanceof LinkedEnemy enemy
                                    && enemy.kind.equals("wandering_smelter"))
                                    && visible(p, f, m.getEyePosition(), null))
                    .stream().sorted(Comparator.comparingDouble(m -> m.position().distanceToSqr(center)))
                    .limit(f.config.targets()).toList();
            for (Mob mob : mobs) {
                // Linked enemies cool themselves; other mobs are cooled through the combat goal.
                if (mob instanceof LinkedEnemy enemy) enemy.cool();
                else AdventureCombatGoal.cool(mob);
            }
        }
    }

    /**
     * A cloud stays alive only while its owner is within 16 blocks (256 is 16 squared), it has not
     * expired, and the station is still found at the same cauldron. The config must also be
     * unchanged and enabled.
     */
    private static boolean live(ServerPlayer p, Cloud f) {
        return context(p) && p.level() == f.level && f.level.getGameTime() < f.until
                && p.position().distanceToSqr(f.station.center()) <= 256D
                && f.station.equals(WeatherStation.find(p, f.station.cauldron()))
                && WeatherConfig.get(f.level.getServer()).filter(c -> c.enabled() && c.equals(f.config)).isPresent();
    }

    private static void pulse(ServerPlayer p, Cloud f) {
        Vec3 at = f.station.center();
        int r = f.config.radius();
        if (!f.initial) initial(p, f);
        // Particle spread grows with radius: r=4 spreads 2.0 blocks horizontally.
        f.level.sendParticles(f.mode.equals("humidity")
                        ? ParticleTypes.FALLING_WATER : ParticleTypes.SNOWFLAKE,
                at.x, at.y + 0.7D, at.z, 10, r * 0.5D, 0.25D, r * 0.5D, 0.01D);
        f.level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.8D, at.z, 3,
                r * 0.35D, 0.1D, r * 0.35D, 0.01D);
        f.level.playSound(null, f.station.cauldron(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 0.18F, f.mode.equals("humidity") ? 1.2F : 0.65F);
        // Humidity puts out fire on at most 3 burning allied players in range, picked by UUID
        // order so the choice is stable.
        if (f.mode.equals("humidity")) f.level.players().stream()
                .filter(t -> ArtifactRuntime.context(t) && ArtifactRuntime.allied(p, t)
                        && t.isOnFire() && t.position().distanceToSqr(at) <= r * r
                        && LivingTools.access(p, t.blockPosition(), false)
                        && visible(p, f, t.getEyePosition(), null))
                .sorted(Comparator.comparing(Entity::getUUID)).limit(3)
                .forEach(player -> player.clearFire());
        // The next pulse is 20 ticks later.
        f.next = f.level.getGameTime() + 20L;
    }

    /**
     * Both loops iterate over copies so entries can be removed during the pass, and entries from
     * another server are skipped.
     */
    public static void tick(MinecraftServer s) {
        for (var e : List.copyOf(DRAWS.entrySet())) {
            ServerPlayer p = e.getKey();
            Draw d = e.getValue();
            if (d.level().getServer() != s) continue;
            long elapsed = p.level().getGameTime() - d.tick();
            // Cancels on movement beyond 0.3 blocks (0.09 is 0.3 squared), a slot or book change,
            // lost health, any new damage taken or absorbed, or a draw older than 120 ticks. A
            // drawTicks above 120 therefore never completes.
            if (p.level() != d.level() || !valid(p, d.station(), d.config())
                    || p.containerMenu != p.inventoryMenu || p.isUsingItem() || p.isPassenger()
                    || p.isFallFlying() || p.isSwimming() || !p.onGround()
                    || p.position().distanceToSqr(d.origin()) > 0.09D
                    || p.getInventory().getSelectedSlot() != d.slot()
                    || !ItemStack.matches(p.getMainHandItem(), d.book())
                    || p.getHealth() < d.health() || p.hurtTime > 0
                    || stat(p, Stats.DAMAGE_TAKEN) != d.damage()
                    || stat(p, Stats.DAMAGE_ABSORBED) != d.absorbed()
                    || elapsed < 0L || elapsed > 120L) {
                DRAWS.remove(p);
                notice(p, "cancelled");
                continue;
            }
            // Every 10 elapsed ticks, including tick 0, shows preparation particles and a chime.
            if (elapsed % 10L == 0L) {
                Vec3 at = d.station().center();
                d.level().sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 3,
                        0.3D, 0.2D, 0.3D, 0.1D);
                d.level().playSound(null, d.station().cauldron(),
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.25F, 1.1F);
            }
            if (elapsed >= d.config().drawTicks()) {
                // The draw is removed before pay(), so a failed payment is never retried
                // automatically.
                DRAWS.remove(p);
                pay(p, d);
            }
        }
        for (var e : List.copyOf(CLOUDS.entrySet())) {
            ServerPlayer p = e.getKey();
            Cloud f = e.getValue();
            if (f.level.getServer() != s) continue;
            // Dead clouds are dropped. A new cloud's next equals its creation tick, so its first
            // pulse, and its initial effect, come on the first tick pass.
            if (!live(p, f)) {
                CLOUDS.remove(p);
                continue;
            }
            if (f.level.getGameTime() >= f.next) pulse(p, f);
        }
    }

    /**
     * True when any live humidity cloud in the target's level covers it. It must be within radius,
     * on a position its owner may act on, and visible at eye height from the station.
     */
    public static boolean wet(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) return false;
        for (var e : CLOUDS.entrySet()) {
            Cloud f = e.getValue();
            if (f.level != level || !f.mode.equals("humidity")
                    || !live(e.getKey(), f) || target.position().distanceToSqr(f.station.center())
                    > f.config.radius() * f.config.radius()
                    || !LivingTools.access(e.getKey(), target.blockPosition(), false)
                    || !visible(e.getKey(), f, target.getEyePosition(), null)) continue;
            return true;
        }
        return false;
    }

    /**
     * Public view of live clouds in one level, giving id, owner, centre and expiry tick.
     */
    public static List<Manifestation> manifestations(ServerLevel level) {
        return CLOUDS.entrySet().stream().filter(e -> e.getValue().level == level
                        && live(e.getKey(), e.getValue()))
                .map(e -> new Manifestation(e.getValue().id, e.getKey(),
                        e.getValue().station.center(), e.getValue().until)).toList();
    }

    public static boolean manifestation(ServerPlayer p, UUID id) {
        Cloud f = CLOUDS.get(p);
        return f != null && f.id.equals(id) && live(p, f);
    }

    /**
     * The two-argument remove deletes only if the player's entry is still this same cloud.
     */
    public static boolean dismiss(ServerPlayer p, UUID id) {
        Cloud f = CLOUDS.get(p);
        return f != null && f.id.equals(id) && CLOUDS.remove(p, f);
    }

    /**
     * Drops the draw, the cloud and the notice throttle for this player, then the player's form
     * state.
     */
    public static void disconnect(ServerPlayer p) {
        DRAWS.remove(p);
        CLOUDS.remove(p);
        NOTICES.remove(p);
        WeatherForms.disconnect(p);
    }

    /**
     * Removes only entries whose player belongs to this server, then that server's form and config
     * state.
     */
    public static void clear(MinecraftServer s) {
        DRAWS.keySet().removeIf(p -> p.level().getServer() == s);
        CLOUDS.keySet().removeIf(p -> p.level().getServer() == s);
        NOTICES.keySet().removeIf(p -> p.level().getServer() == s);
        WeatherForms.clear(s);
        WeatherConfig.clear(s);
    }

    /**
     * Help text ends with the paused notice when no config is enabled. Otherwise durations are
     * shown in seconds, with cooldown truncated to whole seconds by integer division.
     */
    public static Component document(ServerPlayer p) {
        WeatherConfig c = WeatherConfig.get(p.level().getServer()).filter(WeatherConfig::enabled).orElse(null);
        MutableComponent out = text("intro").append("\n\n").append(text("station"));
        if (c == null) return out.append("\n\n").append(text("paused"));
        return out.append("\n\n").append(text("knowledge")).append("\n\n").append(text("costs",
                        c.amethyst(), c.snowballs(), c.effort(), c.drawTicks() / 20D,
                        c.durationTicks() / 20D, c.radius(), c.cooldownTicks() / 20))
                .append("\n\n").append(text("limits"));
    }

    public record Manifestation(UUID id, ServerPlayer owner, Vec3 at, long until) {}

    /**
     * Snapshot taken when preparation starts, compared field by field on every tick.
     */
    private record Draw(ServerLevel level, WeatherStation station, WeatherConfig config, String mode,
                        ItemStack book, int slot, Vec3 origin, long tick, float health, int damage,
                        int absorbed) {
    }

    /**
     * An active cloud. Only next and initial change after creation, and until is fixed at creation
     * plus durationTicks.
     */
    private static final class Cloud {
        /**
         * Random id that lets callers address this exact cloud in manifestation() and dismiss().
         */
        final UUID id = UUID.randomUUID();
        final ServerLevel level;
        final WeatherStation station;
        final WeatherConfig config;
        final String mode;
        final long until;
        long next;
        boolean initial;

        Cloud(ServerPlayer p, Draw draw) {
            level = p.level();
            station = draw.station();
            config = draw.config();
            mode = draw.mode();
            next = level.getGameTime();
            until = next + config.durationTicks();
        }
    }

    /**
     * Last overlay key sent and the game tick before which the same key is suppressed.
     */
    private record Notice(String key, long until) {}

    private WeatherService() {}
}
