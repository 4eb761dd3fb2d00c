/*
 * Runs a temporary guardian that a player summons with a bone effigy item. A timed draw (begin,
 * usageTick, release) checks the site, takes bones, stones and effigy durability, spawns a
 * BoneGuardian and records a Lease for that player. Static weak maps hold the per-player draws,
 * preparation cooldowns, notices and leases, plus per-mob taunt rest and distraction. drive steers
 * one guardian: it taunts nearby vanilla hostiles and paths toward a goal set by the current
 * Order. active is the one gate reused everywhere, and any failed condition ends the guardian
 * through finish. tick, disconnect and clear sweep stale state for a server or a player.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.forging.MobEggCatalog;
import dev.braritec.rpg.industry.legends.LegendsRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Necromancy {
    /**
     * command cycles the orders by ordinal, FOLLOW to HOLD to RETREAT and back to FOLLOW, and each
     * lowercased name is also a translation key, so reordering or renaming constants changes both.
     */
    public enum Order { FOLLOW, HOLD, RETREAT }
    // Snapshot of the caster taken when the effigy draw starts; any change to it interrupts the cast.
    private record Draw(ServerLevel level, long started, ItemStack source, float health, int hurt, int damage, int absorbed, NecromancyConfig config) {}
    /**
     * Last failure key shown to a player and the server tick before which the same key is not
     * shown again.
     */
    private record Notice(String key, long until) {}
    /**
     * At most one Lease per player lives in ACTIVE, tying the creator to its guardian and to the
     * config snapshot taken at summon time; active rejects it until paid is true.
     */
    public static final class Lease {
        /**
         * until is the server tick count at creation plus config.duration(), compared against the
         * server tick count in active.
         */
        public final ServerPlayer creator; public final ServerLevel level; public final BoneGuardian guardian; public final NecromancyConfig config; public final long until;
        /**
         * post is where HOLD returns to; command resets it to the guardian's current block on
         * every order change.
         */
        public Order order = Order.FOLLOW; public BlockPos post; public boolean paid;
        /**
         * route, taunt and notice are game-time ticks for the next repath, taunt scan and blocked
         * message; command is a server tick. budgetTick of -1 forces the first TroopBudget query,
         * and budgetRoom caches its answer for one server tick.
         */
        long route, taunt, notice, command, budgetTick = -1; boolean budgetRoom;
        Lease(ServerPlayer p, BoneGuardian guardian, NecromancyConfig config) { creator = p; level = p.level(); this.guardian = guardian; this.config = config; until = level.getServer().getTickCount() + config.duration(); post = guardian.blockPosition(); }
    }
    /**
     * TROOP_COST is the temporary troop room asked of TroopBudget; THREAT_RADIUS inflates the
     * guardian's bounding box for the taunt search in drive.
     */
    public static final int TROOP_COST = 2, RADIUS = 16, THREAT_RADIUS = 8;
    /**
     * Weak keys let entries for dropped players be collected, but disconnect and clear remove them
     * explicitly so a lease never waits on garbage collection.
     */
    private static final Map<ServerPlayer, Lease> ACTIVE = new WeakHashMap<>();
    private static final Map<ServerPlayer, Draw> DRAWS = new WeakHashMap<>();
    /**
     * Server tick before which begin refuses a new draw for that player, set 20 ticks ahead on
     * every accepted begin.
     */
    private static final Map<ServerPlayer, Long> NEXT_PREP = new WeakHashMap<>();
    private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();
    /**
     * Players whose draw has reached its required length; usageTick adds them, and since add
     * returns false for a repeat, the material check and ready cue run once per draw.
     */
    private static final Set<ServerPlayer> READY = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Game time until which a mob cannot be taunted again, set 200 ticks ahead after a taunt takes
     * hold.
     */
    private static final Map<Mob, Long> REST = new WeakHashMap<>();
    /**
     * Maps a taunted mob to the UUID of the guardian it was made to target; mayTarget reads it so
     * that mob alone may attack that marked guardian.
     */
    private static final Map<Mob, UUID> DISTRACTED = new WeakHashMap<>();
    /**
     * Entity type paths that count as threats; threat also requires the minecraft namespace, so a
     * modded type with the same path never matches.
     */
    private static final Set<String> THREATS = Set.of("zombie","husk","drowned","skeleton","stray","bogged","spider","cave_spider","pillager","vindicator","witch");
    public static MutableComponent text(String key, Object... args) { return Component.translatable("necromancy.braritec_rpg." + key, args); }
    // Shows the failure notice unless the same one was shown within the last second; always returns false.
    private static boolean fail(ServerPlayer p, String key, Object... args) { long now = p.level().getServer().getTickCount(); Notice last = NOTICES.get(p); if (last == null || !last.key().equals(key) || now >= last.until()) { NOTICES.put(p, new Notice(key, now + 20)); p.sendOverlayMessage(text(key, args)); } return false; }
    public static boolean marked(Entity entity) { return entity instanceof SummonedSkeletonMarker marker && marker.forest$boneGuardian(); }
    public static Lease lease(ServerPlayer p) { Lease lease = ACTIVE.get(p); return lease != null && active(lease.guardian) ? lease : null; }
    public static List<BoneGuardian> manifestations(ServerLevel level) { return ACTIVE.values().stream().filter(v -> v.level == level && active(v.guardian)).map(v -> v.guardian).toList(); }
    /**
     * Unmarked targets are always allowed. A marked target is allowed only when the attacker is a
     * Mob distracted by that exact guardian and that guardian is still active.
     */
    public static boolean mayTarget(Entity attacker, Entity target) { return !marked(target) || (attacker instanceof Mob mob && target instanceof BoneGuardian guardian && guardian.getUUID().equals(DISTRACTED.get(mob)) && active(guardian)); }
    /**
     * active runs many times per tick for the same lease, so the TroopBudget answer is computed
     * once per server tick and reused.
     */
    private static boolean budget(Lease lease) { long now = lease.level.getServer().getTickCount(); if (now != lease.budgetTick) { lease.budgetTick = now; lease.budgetRoom = TroopBudget.roomForTemporary(lease.creator, lease.guardian, TROOP_COST); } return lease.budgetRoom; }
    /**
     * Requires a live, message-accepting connection and that the player list maps this UUID to
     * this very instance. An invalid ProfessionWork state is excused only for a creative player
     * whose current lease guardian is a creative test mob.
     */
    private static boolean context(ServerPlayer p) { return p.connection != null && p.connection.isAcceptingMessages() && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p && p.isAlive() && !p.isRemoved() && ProfessionWork.ready() && (!ProfessionWork.invalid(p) || (p.isCreative() && ACTIVE.get(p) != null && CreativeMobContexts.test(ACTIVE.get(p).guardian))) && ArtifactRuntime.context(p) && !AccountRuntime.blocked(p) && !TutorialService.borrowed(p) && !PrisonService.restricted(p) && !EconomyJournal.locked(p); }
    /**
     * Checks that the chunk is loaded before the creature and territory CONTROL checks, which look
     * at that position.
     */
    private static boolean permits(ServerLevel l, BlockPos q, UUID owner) { return l.hasChunkAt(q) && CreatureAccess.allows(l, q, owner) && TerritoryCompatibility.allows(l, q, owner, TerritoryCompatibility.Action.CONTROL); }
    /**
     * Beyond context, the player must have no menu open except their own inventory, and the
     * selected hotbar slot must pass LivingTools.inventoryAccess.
     */
    private static boolean itemContext(ServerPlayer p) { return context(p) && p.containerMenu == p.inventoryMenu && LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot()); }
    private static int damage(ServerPlayer p) { return p.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_TAKEN)); }
    private static int absorbed(ServerPlayer p) { return p.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_ABSORBED)); }
    /**
     * Any hit since the draw began shows as lower health, a new last-hurt-by-mob timestamp, or a
     * change in the damage taken or absorbed counters. Healing never interrupts, because only
     * lower health counts.
     */
    private static boolean interrupted(ServerPlayer p, Draw draw) { return p.getHealth() < draw.health() || p.getLastHurtByMobTimestamp() != draw.hurt() || damage(p) != draw.damage() || absorbed(p) != draw.absorbed(); }
    /**
     * The first failing reason in this order wins. Capacity counts every lease on the same server
     * against perServer and on the same level against perWorld. A cooldown is reported in whole
     * seconds rounded up, so 1500 ms gives (1500+999)/1000 = 2. fail always returns false, so the
     * result is true exactly when no reason was found.
     */
    public static boolean available(ServerPlayer p, boolean tell) { NecromancyConfig cfg = NecromancyConfig.get(p.level().getServer()).orElse(null); String why = null; if (cfg == null || !cfg.enabled()) why = "paused"; else if (!itemContext(p) || p.hurtTime > 0 || p.isPassenger()) why = "context"; else if (SpellForgeMenu.knowledge(p) < 2) why = "knowledge"; else if (!ArtifactToolReceipt.reconcile(p)) why = "recovery"; else if (ACTIVE.containsKey(p)) why = "active"; else if (!TroopBudget.roomForTemporary(p, null, TROOP_COST)) why = "budget"; else if (ACTIVE.values().stream().filter(v -> v.level.getServer() == p.level().getServer()).count() >= cfg.perServer() || ACTIVE.values().stream().filter(v -> v.level == p.level()).count() >= cfg.perWorld()) why = "capacity"; else { ArtifactLedger ledger = ArtifactLedger.get(p.level().getServer()); long now = System.currentTimeMillis(), wait = ledger.remainingTool(p.getUUID(), "bone_effigy", now); if (wait > 0) return tell && fail(p, "wait", (wait + 999) / 1000); if (!ledger.room(p.getUUID(), now)) why = "capacity"; } return why == null || (tell && fail(p, why)); }
    /**
     * The source must be the very stack instance in the main hand, a single damageable effigy that
     * is not yet broken. The 128-draw cap spans all servers. A copy of the source is snapshotted
     * so later ItemStack.matches calls detect any change. The preview shows the duration in
     * seconds, for example 600 ticks as 30.0.
     */
    public static boolean begin(ServerPlayer p, ItemStack source) { long now = p.level().getServer().getTickCount(); if (now < NEXT_PREP.getOrDefault(p, 0L)) return false; if (source != p.getMainHandItem() || !(source.getItem() instanceof BoneEffigyItem) || source.getCount() != 1 || !source.isDamageableItem() || source.getDamageValue() < 0 || source.getDamageValue() >= source.getMaxDamage() || !available(p, true)) return false; if (DRAWS.size() >= 128 && !DRAWS.containsKey(p)) return fail(p, "capacity"); NecromancyConfig cfg = NecromancyConfig.get(p.level().getServer()).orElseThrow(); NEXT_PREP.put(p, now + 20); READY.remove(p); DRAWS.put(p, new Draw(p.level(), now, source.copy(), p.getHealth(), p.getLastHurtByMobTimestamp(), damage(p), absorbed(p), cfg)); p.sendOverlayMessage(text("preview", cfg.bones(), cfg.stones(), cfg.duration() / 20.0, TROOP_COST)); return true; }
    /**
     * Does nothing until the draw has lasted config.draw() ticks, then runs once per draw. The
     * takes here run on a list from ProfessionTransaction.inventory that this method never
     * commits. On missing materials, READY is still set, so the message is not repeated each tick.
     */
    public static void usageTick(ServerPlayer p) { Draw draw = DRAWS.get(p); if (draw == null || draw.level() != p.level() || interrupted(p, draw) || !ItemStack.matches(p.getMainHandItem(), draw.source()) || p.level().getServer().getTickCount() - draw.started() < draw.config().draw() || !READY.add(p)) return; List<ItemStack> slots = ProfessionTransaction.inventory(p); if (!ProfessionTransaction.take(p, slots, Items.BONE, draw.config().bones()) || !ProfessionTransaction.take(p, slots, ScrollInscription.stone(), draw.config().stones())) { fail(p, "materials", draw.config().bones(), draw.config().stones()); return; } p.sendOverlayMessage(text("ready")); p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35F, 1.15F); p.level().sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getY() + 1.0, p.getZ(), 3, 0.15, 0.2, 0.15, 0.0); }
    /**
     * Casts a collider-only, fluid-ignoring ray 5 blocks from the eyes and needs both end chunks
     * loaded. The spawn block is the one beside the hit face, and it needs a sturdy top face below
     * it and no fluid in it. Every failed check returns null.
     */
    private static BlockPos aimed(ServerPlayer p) { Vec3 a = p.getEyePosition(), b = a.add(p.getLookAngle().scale(5)); ServerLevel l = p.level(); if (!l.hasChunksAt(BlockPos.containing(a), BlockPos.containing(b))) return null; BlockHitResult hit = l.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); if (hit.getType() != HitResult.Type.BLOCK || !p.isWithinBlockInteractionRange(hit.getBlockPos(), 0)) return null; BlockPos q = hit.getBlockPos().relative(hit.getDirection()); return permits(l, q, p.getUUID()) && ArtifactRuntime.ground(p, q) && LivingTools.access(p, q, false) && FortificationHooks.ready() && FortificationHooks.get().use(p, q) && l.getBlockState(q.below()).isFaceSturdy(l, q.below(), Direction.UP) && l.getFluidState(q).isEmpty() ? q : null; }
    /**
     * Release must fall between cfg.draw() and 100 ticks after begin, with the current config
     * equal to the snapshot. The guardian is built and its collision checked before the effigy is
     * worn. Wear comes from enchantment processing, clamped to 0–16, and is added as a long. For
     * example, damage 30 of max 32 plus wear 2 gives 32 ≥ 32, so the slot is emptied. The lease
     * enters ACTIVE before the entity is added and is withdrawn if adding fails. paid is set only
     * after the commit, and a commit exception ends the guardian before it is rethrown.
     */
    public static boolean release(ServerPlayer p, ItemStack source) { Draw draw = DRAWS.remove(p); READY.remove(p); NecromancyConfig cfg = NecromancyConfig.get(p.level().getServer()).orElse(null); long now = p.level().getServer().getTickCount(); if (draw == null || cfg == null || !cfg.equals(draw.config()) || draw.level() != p.level() || now - draw.started() < cfg.draw() || now - draw.started() > 100 || source != p.getMainHandItem() || !ItemStack.matches(source, draw.source())) return fail(p, "changed"); if (interrupted(p, draw)) return fail(p, "interrupted"); if (!available(p, true)) return false; BlockPos at = aimed(p); if (at == null) return fail(p, "site"); List<ItemStack> slots = ProfessionTransaction.inventory(p); if (!ProfessionTransaction.take(p, slots, Items.BONE, cfg.bones()) || !ProfessionTransaction.take(p, slots, ScrollInscription.stone(), cfg.stones())) return fail(p, "materials", cfg.bones(), cfg.stones()); BoneGuardian guardian = new BoneGuardian(p.level(), p.getUUID()); guardian.setPos(Vec3.atBottomCenterOf(at)); guardian.setCustomName(text("guardian")); guardian.setCustomNameVisible(true); guardian.getAttribute(Attributes.MAX_HEALTH).setBaseValue(cfg.health()); guardian.setHealth(cfg.health()); guardian.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET)); guardian.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD)); if (!p.level().noCollision(guardian) || !p.level().getEntities(guardian, guardian.getBoundingBox()).isEmpty()) return fail(p, "site"); int selected = p.getInventory().getSelectedSlot(); ItemStack effigy = slots.get(selected); int wear = Math.clamp(EnchantmentHelper.processDurabilityChange(p.level(), effigy, 1), 0, 16); boolean broken = (long) effigy.getDamageValue() + wear >= effigy.getMaxDamage(); if (broken) slots.set(selected, ItemStack.EMPTY); else effigy.setDamageValue(effigy.getDamageValue() + wear); CompoundTag state = ArtifactToolReceipt.stage(ProfessionWork.activity(p).copy(), "bone_effigy", System.currentTimeMillis(), cfg.cooldown()); Lease lease = new Lease(p, guardian, cfg); ACTIVE.put(p, lease); if (!p.level().addFreshEntity(guardian)) { ACTIVE.remove(p, lease); guardian.discard(); return fail(p, "site"); } try { ProfessionTransaction.commit(p, slots, ProfessionWork.data(p), state); } catch (RuntimeException failed) { finish(guardian); throw failed; } lease.paid = true; ArtifactToolReceipt.reconcile(p); LegendsRuntime.sharedCooldown(p); if (broken) p.onEquippedItemBroken(source, EquipmentSlot.MAINHAND); p.level().playSound(null, at, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.5F, 0.7F); p.sendOverlayMessage(text("summoned", cfg.duration() / 20.0)); return true; }
    /**
     * A creative test spawn takes no materials or effigy and does no cooldown staging. The
     * guardian is marked as a temporary creative mob, and the lease is paid at once. Unlike
     * release, the troop budget is checked against this guardian before spawning, and active later
     * requires the owner to still be creative.
     */
    public static boolean spawnCreative(ServerPlayer p, BlockPos at) { if (!p.isCreative() || !p.isAlive() || ACTIVE.containsKey(p) || !permits(p.level(), at, p.getUUID())) return fail(p, "context"); Optional<NecromancyConfig> configured = NecromancyConfig.get(p.level().getServer()); if (configured.isEmpty() || !configured.get().enabled()) { p.sendOverlayMessage(MobEggCatalog.text("configuration")); return false; } NecromancyConfig cfg = configured.get(); BoneGuardian guardian = new BoneGuardian(p.level(), p.getUUID()); guardian.setPos(Vec3.atBottomCenterOf(at)); CreativeMobContexts.mark(guardian, p, true); CreativeMobContexts.temporary(guardian, cfg.duration()); guardian.addTag("forest_test_bone_guardian"); guardian.getAttribute(Attributes.MAX_HEALTH).setBaseValue(cfg.health()); guardian.setHealth(cfg.health()); if (!p.level().noCollision(guardian) || !p.level().getBlockState(at.below()).isFaceSturdy(p.level(), at.below(), Direction.UP) || !TroopBudget.roomForTemporary(p, guardian, TROOP_COST)) return fail(p, "site"); guardian.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET)); guardian.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD)); Lease lease = new Lease(p, guardian, cfg); lease.paid = true; ACTIVE.put(p, lease); if (!p.level().addFreshEntity(guardian)) { ACTIVE.remove(p, lease); guardian.discard(); return fail(p, "site"); } p.sendOverlayMessage(MobEggCatalog.text("test_created")); return true; }
    /**
     * The owner is looked up by UUID, and the lease must point at this exact guardian in the same
     * level as its owner. It must be unexpired and within 16 blocks, since 256 is the squared
     * distance. The live config must equal the lease's snapshot, so any config change ends every
     * guardian. The cached budget check runs last.
     */
    public static boolean active(BoneGuardian guardian) { if (!(guardian.level() instanceof ServerLevel l)) return false; ServerPlayer p = l.getServer().getPlayerList().getPlayer(guardian.owner()); Lease lease = p == null ? null : ACTIVE.get(p); return lease != null && (!CreativeMobContexts.test(guardian) || p.isCreative()) && lease.guardian == guardian && lease.paid && !guardian.isRemoved() && guardian.isAlive() && lease.level == l && p.level() == l && context(p) && !p.isPassenger() && !guardian.isPassenger() && l.getServer().getTickCount() < lease.until && p.distanceToSqr(guardian) <= 256 && permits(l, guardian.blockPosition(), p.getUUID()) && NecromancyConfig.get(l.getServer()).filter(lease.config::equals).filter(NecromancyConfig::enabled).isPresent() && budget(lease); }
    /**
     * Returns true whenever the click is consumed. A stale lease is ended and false returned.
     * Clicks closer than 10 server ticks apart are ignored. Sneaking dismisses the guardian;
     * otherwise the order advances, post moves to the guardian and current navigation stops.
     */
    public static boolean command(ServerPlayer p) { Lease lease = ACTIVE.get(p); if (lease == null) return false; if (!active(lease.guardian)) { finish(lease.guardian); return false; } if (!itemContext(p) || !(p.getMainHandItem().getItem() instanceof BoneEffigyItem)) { fail(p, "context"); return true; } long now = p.level().getServer().getTickCount(); if (now < lease.command) return true; lease.command = now + 10; if (p.isShiftKeyDown()) { finish(lease.guardian); p.sendOverlayMessage(text("dismissed")); return true; } lease.order = Order.values()[(lease.order.ordinal() + 1) % Order.values().length]; lease.post = lease.guardian.blockPosition(); lease.guardian.getNavigation().stop(); p.sendOverlayMessage(text("order", text(lease.order.name().toLowerCase(Locale.ROOT)))); return true; }
    /**
     * Returns null for unmarked entities. A marked one yields SUCCESS only for its owner clicking
     * with an effigy in the main hand, which also issues a command; every other case is FAIL.
     */
    public static InteractionResult interact(ServerPlayer p, Entity target, InteractionHand hand) { if (!marked(target)) return null; if (hand == InteractionHand.MAIN_HAND && target instanceof BoneGuardian guardian && guardian.owner().equals(p.getUUID()) && p.getMainHandItem().getItem() instanceof BoneEffigyItem) { command(p); return InteractionResult.SUCCESS; } return InteractionResult.FAIL; }
    /**
     * A threat is an unowned, unrenamed vanilla hostile from THREATS that is targeting the creator
     * right now. Guardian and mob must see each other, the mob's block must be permitted, and its
     * REST time must have passed.
     */
    private static boolean threat(Lease lease, Mob mob) { Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()); return mob instanceof Monster && !marked(mob) && !(mob instanceof OwnableEntity) && id.getNamespace().equals("minecraft") && THREATS.contains(id.getPath()) && !mob.hasCustomName() && mob.isAlive() && mob.getTarget() == lease.creator && mob.hasLineOfSight(lease.guardian) && lease.guardian.hasLineOfSight(mob) && permits(lease.level, mob.blockPosition(), lease.creator.getUUID()) && REST.getOrDefault(mob, 0L) <= lease.level.getGameTime(); }
    /**
     * A taunt scan runs every 40 game ticks except in RETREAT and picks the nearest threat.
     * setTarget can be refused, so the target is read back, and rest, facing and the raised shield
     * follow only if it stuck. Routing runs every 10 ticks. HOLD aims at post; otherwise the goal
     * is 1.5 blocks, or 3 in RETREAT, behind the player's horizontal look. A player at (0,64,0)
     * facing +X in FOLLOW gives (-1.5,64,0). With a taunted enemy under FOLLOW, the goal is 1.5
     * blocks from the player toward it. Paths over 128 nodes or crossing any unpermitted node are
     * refused.
     */
    public static void drive(BoneGuardian guardian) { if (!active(guardian)) { finish(guardian); return; } ServerLevel l = (ServerLevel) guardian.level(); ServerPlayer p = l.getServer().getPlayerList().getPlayer(guardian.owner()); Lease lease = ACTIVE.get(p); long now = l.getGameTime(); Mob enemy = null; if (lease.order != Order.RETREAT && now >= lease.taunt) { lease.taunt = now + 40; enemy = l.getEntitiesOfClass(Mob.class, guardian.getBoundingBox().inflate(THREAT_RADIUS), m -> threat(lease, m)).stream().min(Comparator.comparingDouble(guardian::distanceToSqr)).orElse(null); if (enemy != null) { DISTRACTED.put(enemy, guardian.getUUID()); enemy.setTarget(guardian); if (enemy.getTarget() == guardian) { REST.put(enemy, now + 200); guardian.getLookControl().setLookAt(enemy, 30, 30); guardian.setYRot((float) (Math.toDegrees(Math.atan2(enemy.getZ() - guardian.getZ(), enemy.getX() - guardian.getX())) - 90)); guardian.startUsingItem(InteractionHand.OFF_HAND); l.sendParticles(ParticleTypes.ENCHANT, guardian.getX(), guardian.getY() + 1.0, guardian.getZ(), 4, 0.2, 0.25, 0.2, 0.0); } else DISTRACTED.remove(enemy); } } if (now < lease.route) return; lease.route = now + 10; Vec3 goal = lease.order == Order.HOLD ? Vec3.atBottomCenterOf(lease.post) : p.position().subtract(p.getLookAngle().multiply(1,0,1).normalize().scale(lease.order == Order.RETREAT ? 3 : 1.5)); if (enemy != null && lease.order == Order.FOLLOW) goal = p.position().add(enemy.position().subtract(p.position()).multiply(1,0,1).normalize().scale(1.5)); BlockPos dest = BlockPos.containing(goal); if (guardian.distanceToSqr(goal) < 1) { guardian.getNavigation().stop(); return; } if (!permits(l, dest, p.getUUID()) || !LoadedMobNavigation.loaded(guardian, dest)) { guardian.getNavigation().stop(); blocked(lease, "route"); return; } Path path = guardian.getNavigation().createPath(dest, 1); if (path == null || !path.canReach() || path.getNodeCount() > 128) { guardian.getNavigation().stop(); blocked(lease, "route"); return; } for (int i = 0; i < path.getNodeCount(); i++) if (!permits(l, path.getNodePos(i), p.getUUID())) { guardian.getNavigation().stop(); blocked(lease, "route"); return; } guardian.getNavigation().moveTo(path, lease.order == Order.RETREAT ? 1.1 : 0.9); }
    /**
     * Sends the blocked message at most once every 100 game ticks per lease.
     */
    private static void blocked(Lease lease, String key) { long now = lease.level.getGameTime(); if (now >= lease.notice) { lease.notice = now + 100; lease.creator.sendOverlayMessage(text(key)); } }
    /**
     * Can be called repeatedly. The lease and any distractions pointing at this guardian are
     * dropped first, experience drops are skipped, and effects play only when the guardian's chunk
     * is loaded. Discard happens only if the guardian is not already removed.
     */
    public static void finish(BoneGuardian guardian) { Level l = guardian.level(); ACTIVE.entrySet().removeIf(e -> e.getValue().guardian == guardian); DISTRACTED.values().removeIf(guardian.getUUID()::equals); guardian.skipDropExperience(); if (!guardian.isRemoved()) { if (l instanceof ServerLevel server && l.hasChunkAt(guardian.blockPosition())) { server.sendParticles(ParticleTypes.SOUL, guardian.getX(), guardian.getY() + 0.8, guardian.getZ(), 6, 0.2, 0.4, 0.2, 0.015); server.playSound(null, guardian.blockPosition(), SoundEvents.SKELETON_DEATH, SoundSource.NEUTRAL, 0.4F, 1.3F); } guardian.discard(); } }
    /**
     * Every 20 ticks, expired REST entries and dead or removed DISTRACTED mobs of this server are
     * pruned. ACTIVE and DRAWS are copied because finish and the removals here change them during
     * iteration. A draw ends silently when use stops, the level or stack changes, item context is
     * lost or 100 ticks pass. A hit ends it with a message and stops item use.
     */
    public static void tick(MinecraftServer server) { if (server.getTickCount() % 20 == 0) { REST.entrySet().removeIf(e -> e.getKey().level().getServer() == server && e.getValue() <= e.getKey().level().getGameTime()); DISTRACTED.keySet().removeIf(e -> e.level().getServer() == server && (!e.isAlive() || e.isRemoved())); } for (Lease lease : List.copyOf(ACTIVE.values())) if (lease.level.getServer() == server && !active(lease.guardian)) finish(lease.guardian); for (Map.Entry<ServerPlayer, Draw> e : List.copyOf(DRAWS.entrySet())) { ServerPlayer p = e.getKey(); Draw d = e.getValue(); if (p.level().getServer() != server) continue; if (p.level() != d.level() || !itemContext(p) || !p.isUsingItem() || !ItemStack.matches(p.getMainHandItem(), d.source()) || server.getTickCount() - d.started() > 100) { DRAWS.remove(p); READY.remove(p); continue; } if (interrupted(p, d)) { DRAWS.remove(p); READY.remove(p); p.stopUsingItem(); fail(p, "interrupted"); } } }
    /**
     * Ends the player's guardian and drops every per-player entry; REST and DISTRACTED are keyed
     * by mobs and stay.
     */
    public static void disconnect(ServerPlayer p) { Lease lease = ACTIVE.get(p); if (lease != null) finish(lease.guardian); DRAWS.remove(p); NEXT_PREP.remove(p); NOTICES.remove(p); READY.remove(p); }
    /**
     * Ends every lease of this server and removes all its players and mobs from each map, then
     * drops that server's cached NecromancyConfig.
     */
    public static void clear(MinecraftServer server) { for (Lease v : List.copyOf(ACTIVE.values())) if (v.level.getServer() == server) finish(v.guardian); DRAWS.keySet().removeIf(p -> p.level().getServer() == server); NEXT_PREP.keySet().removeIf(p -> p.level().getServer() == server); NOTICES.keySet().removeIf(p -> p.level().getServer() == server); READY.removeIf(p -> p.level().getServer() == server); REST.keySet().removeIf(m -> m.level().getServer() == server); DISTRACTED.keySet().removeIf(m -> m.level().getServer() == server); NecromancyConfig.clear(server); }
    private Necromancy() {}
}
