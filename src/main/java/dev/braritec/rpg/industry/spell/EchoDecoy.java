/*
 * Runs a placeable decoy spell for a server: a player first prepares with begin, then deploy,
 * after a draw delay, checks that nothing changed, charges materials and tool wear, and registers
 * a timed lease at an aimed block. Eligible hostile mobs find a lease through hear, walk to it
 * through move, and are re-checked each step by investigating and pathAllowed. tick drops leases
 * whose owner, site or config no longer hold, and emits the particles and sounds. All state sits
 * in weak maps keyed by server, player or mob; disconnect and clear remove it.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.artifact.ArtifactField;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.artifact.DungeonsEffect;
import dev.braritec.rpg.industry.legends.LegendsRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.weather.WeatherService;
import dev.braritec.rpg.mobai.life.LivingWorldNoise;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import dev.braritec.rpg.tutorial.TutorialService;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class EchoDecoy {
    /**
     * Entity type paths, checked by supports only under the minecraft namespace.
     */
    private static final java.util.Set<String> HEARERS = java.util.Set.of("zombie", "husk", "drowned", "skeleton", "stray", "bogged", "wither_skeleton", "pillager", "vindicator", "witch");
    /**
     * Per server, at most one lease per owner UUID, because deploy puts by owner UUID and
     * available refuses an owner who already has one.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Lease>> ACTIVE = new WeakHashMap<>();
    /**
     * Game time before which a mob may not hear or move toward any decoy; move sets it to the
     * current time plus mobRest.
     */
    private static final Map<Mob, Long> REST = new WeakHashMap<>();
    /**
     * Snapshot taken by begin and compared in deploy: level and game time of the draw, a copy of
     * the item, the last-hurt timestamp, health and the config then in force.
     */
    private record Draw(ServerLevel level, long tick, ItemStack source, int hurt, float health, EchoConfig settings) {}
    private static final Map<ServerPlayer, Draw> DRAWS = new WeakHashMap<>();
    /**
     * Server tick count (not level game time) before which begin refuses another preparation, 20
     * ticks after the last one.
     */
    private static final Map<ServerPlayer, Long> NEXT_PREP = new WeakHashMap<>();
    private record Notice(String key, long until) {}
    /**
     * Last overlay notice per player, so the same key is not resent every tick.
     */
    private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();
    /**
     * One placed decoy. id is separate from owner so that mob noises can point at a lease by id;
     * visitors holds the mobs that have started toward it and is capped by participants.
     */
    public static final class Lease {
        public final UUID id = UUID.randomUUID();
        public final UUID owner;
        public final ServerLevel level;
        public final BlockPos at;
        public final long born;
        public final long until;
        public final EchoConfig config;
        final WeakReference<ServerPlayer> creator;
        final java.util.Set<UUID> visitors = new java.util.HashSet<>();
        long visual;
        long sound;
        /**
         * born and until use level game time, so a duration of 200 lasts from born to born + 200.
         * visual and sound start at born, so the first tick draws and plays at once.
         */
        Lease(ServerPlayer p, BlockPos at, EchoConfig cfg) { creator = new WeakReference<>(p); owner = p.getUUID(); level = p.level(); this.at = at.immutable(); born = level.getGameTime(); until = born + cfg.duration(); config = cfg; visual = born; sound = born; }
    }
    /**
     * Every message key gets the echo.braritec_rpg. prefix.
     */
    public static MutableComponent text(String key, Object... args) { return Component.translatable("echo.braritec_rpg." + key, args); }
    /**
     * The same key is dropped for 20 server ticks. For example, "wait" sent at tick 100 sets until
     * to 120, a repeat at 110 is dropped, and one at 120 is sent. A different key is sent at once
     * and replaces the entry.
     */
    private static void notice(ServerPlayer p, String key, Object... args) { long tick = p.level().getServer().getTickCount(); Notice old = NOTICES.get(p); if (old != null && old.key().equals(key) && tick < old.until()) return; NOTICES.put(p, new Notice(key, tick + 20L)); p.sendOverlayMessage(text(key, args)); }
    /**
     * Creates the server's map on first use, so even available leaves an empty map behind.
     */
    private static LinkedHashMap<UUID, Lease> leases(MinecraftServer s) { return ACTIVE.computeIfAbsent(s, k -> new LinkedHashMap<>()); }
    /**
     * A null owner counts every lease in the level, which is how sharedFieldRoom gets the
     * level-wide total.
     */
    public static int count(ServerLevel level, UUID owner) { LinkedHashMap<UUID, Lease> map = ACTIVE.get(level.getServer()); return map == null ? 0 : (int) map.values().stream().filter(v -> v.level == level && (owner == null || v.owner.equals(owner))).count(); }
    /**
     * Only unexpired leases whose creator is still the exact player object in the player list, so
     * a lease left by an earlier login does not show.
     */
    public static java.util.List<Lease> manifestations(ServerLevel level) { LinkedHashMap<UUID, Lease> map = ACTIVE.get(level.getServer()); return map == null ? java.util.List.of() : map.values().stream().filter(v -> v.level == level && v.until > level.getGameTime() && v.creator.get() != null && level.getServer().getPlayerList().getPlayer(v.owner) == v.creator.get()).toList(); }
    /**
     * True only while this instance is still the owner's registered lease and has not expired; a
     * newer lease for the same owner makes an older reference false.
     */
    public static boolean manifestation(Lease lease) { LinkedHashMap<UUID, Lease> map = ACTIVE.get(lease.level.getServer()); return map != null && map.get(lease.owner) == lease && lease.until > lease.level.getGameTime(); }
    /**
     * Two-argument remove, so a newer lease for the same owner stays.
     */
    public static boolean dismissManifestation(Lease lease) { LinkedHashMap<UUID, Lease> map = ACTIVE.get(lease.level.getServer()); return map != null && map.remove(lease.owner, lease); }
    /**
     * Returns a snapshot, so callers cannot add to the lease's visitors.
     */
    public static Set<UUID> visitors(ServerPlayer owner) { LinkedHashMap<UUID, Lease> map = ACTIVE.get(owner.level().getServer()); Lease lease = map == null ? null : map.get(owner.getUUID()); return lease == null ? Set.of() : Set.copyOf(lease.visitors); }
    // Artifact fields, decoys and weather effects share one cap per level and one per player.
    private static boolean sharedFieldRoom(ServerPlayer p) { List<ArtifactField> fields = ArtifactRuntime.fields(p.level()); return fields.size() + count(p.level(), null) + WeatherService.count(p.level(), null) < 128 && fields.stream().filter(f -> p.getUUID().equals(f.creator())).count() + count(p.level(), p.getUUID()) + WeatherService.count(p.level(), p.getUUID()) < 4; }
    /**
     * The player list entry must be this same object, which fails for a stale ServerPlayer after a
     * relog; the rest are gates from other services.
     */
    private static boolean context(ServerPlayer p) { return p.connection != null && p.connection.isAcceptingMessages() && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p && !p.isRemoved() && ProfessionWork.ready() && !ProfessionWork.invalid(p) && ArtifactRuntime.context(p) && !AccountRuntime.blocked(p) && !TutorialService.borrowed(p) && !PrisonService.restricted(p) && !EconomyJournal.locked(p); }
    /**
     * Requires forge knowledge of at least 2 and at least one ECHO formula at or below that grade
     * with a positive value in spell_learning.
     */
    private static boolean knows(ServerPlayer p) { int grade = SpellForgeMenu.knowledge(p); if (grade < 2) return false; CompoundTag learned = ProfessionWork.activity(p).getCompoundOrEmpty("spell_learning"); return SpellFormula.all().stream().anyMatch(f -> f.affinity() == SpellFormula.Affinity.ECHO && f.grade() <= grade && learned.getLongOr(f.key(), 0L) > 0); }
    /**
     * Checks run in order and the first failing one sets the reason: paused, context, knowledge,
     * recovery, active, then capacity. A pending cooldown returns false with its own notice,
     * rounded up to seconds: 1001 ms gives (1001+999)/1000 = 2. Time here is wall-clock
     * milliseconds.
     */
    public static boolean available(ServerPlayer p, boolean tell) { EchoConfig cfg = EchoConfig.get(p.level().getServer()).orElse(null); String reason = null; if (cfg == null || !cfg.enabled()) reason="paused"; else if (!context(p) || !p.isAlive() || p.hurtTime>0 || p.containerMenu != p.inventoryMenu || !LivingTools.inventoryAccess(p,p.getInventory().getSelectedSlot())) reason="context"; else if (!knows(p)) reason="knowledge"; else if (!ArtifactToolReceipt.reconcile(p)) reason="recovery"; else if (leases(p.level().getServer()).containsKey(p.getUUID())) reason="active"; else { ArtifactLedger ledger = ArtifactLedger.get(p.level().getServer()); long wait = ledger.remainingTool(p.getUUID(),"echo_decoy",System.currentTimeMillis()); if (wait>0){ if(tell)notice(p,"wait",(wait+999)/1000); return false;} if(!ledger.room(p.getUUID(),System.currentTimeMillis()))reason="capacity"; } if(reason!=null&&tell)notice(p,reason); return reason==null; }
    /**
     * The 20-tick throttle is set only after the capacity and config checks pass. At most 128
     * players can hold a draw, though a player who already has one may replace it. The preview
     * shows the costs, and duration and cooldown in seconds (ticks / 20).
     */
    public static boolean begin(ServerPlayer p, ItemStack source) { long now=p.level().getServer().getTickCount(); if (now < NEXT_PREP.getOrDefault(p, 0L)) return false; if (DRAWS.size() >= 128 && !DRAWS.containsKey(p)) { p.sendOverlayMessage(text("capacity")); return false; } EchoConfig cfg=EchoConfig.get(p.level().getServer()).orElse(null); if(cfg==null||!cfg.enabled()) return false; NEXT_PREP.put(p, now + 20L); DRAWS.put(p,new Draw(p.level(),p.level().getGameTime(),source.copy(),p.getLastHurtByMobTimestamp(),p.getHealth(),cfg)); p.sendOverlayMessage(text("preview",cfg.amethyst(),cfg.stones(),cfg.duration()/20.0,cfg.cooldown()/20.0)); return true; }
    /**
     * The chunk must be loaded before both access checks, which take the CONTROL action for
     * territory.
     */
    private static boolean permits(ServerLevel l, BlockPos q, UUID owner) { return l.hasChunkAt(q) && CreatureAccess.allows(l, q, owner) && TerritoryCompatibility.allows(l, q, owner, TerritoryCompatibility.Action.CONTROL); }
    /**
     * The clear box is the block shrunk by 0.1 on each side and then raised 0.8, so relative y
     * runs from 0.1 to 1.7. The block below must have a sturdy top face, and there must be no
     * fluid at the spot.
     */
    private static boolean site(ServerPlayer p, BlockPos at) { ServerLevel l=p.level(); return l.hasChunksAt(at.below(), at.above(2)) && permits(l,at,p.getUUID()) && ArtifactRuntime.ground(p,at) && LivingTools.access(p,at,false) && FortificationHooks.ready() && FortificationHooks.get().use(p,at) && l.getBlockState(at.below()).isFaceSturdy(l,at.below(),net.minecraft.core.Direction.UP) && l.getFluidState(at).isEmpty() && l.noCollision(new AABB(at).deflate(0.1).expandTowards(0,0.8,0)); }
    /**
     * Casts 5 blocks from the eyes, ignoring fluids. The decoy goes in the block next to the hit
     * face, so looking at a floor picks the space above it. The hit block itself must be within
     * interaction range.
     */
    private static BlockPos aimed(ServerPlayer p) { Vec3 a=p.getEyePosition(); Vec3 b=a.add(p.getLookAngle().scale(5.0)); if(!p.level().hasChunksAt(BlockPos.containing(a),BlockPos.containing(b))) return null; BlockHitResult hit=p.level().clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)); if(hit.getType()!=net.minecraft.world.phys.HitResult.Type.BLOCK) return null; BlockPos at=hit.getBlockPos().relative(hit.getDirection()); return p.isWithinBlockInteractionRange(hit.getBlockPos(),0)&&site(p,at)?at:null; }
    /**
     * The draw is removed first, so any failure needs a new begin. Between draw and deploy must
     * pass at least draw and at most 1200 game ticks, with the same config, level and matching
     * item. Then the hand stack must be that same instance with count 1. Materials and wear change
     * the inventory list that commit applies. Wear is clamped to 0–16, and the tool breaks when
     * damage + wear reaches max: damage 31, wear 1 and max 32 breaks. The break callback runs only
     * after the commit and the lease are in place.
     */
    public static boolean deploy(ServerPlayer p, ItemStack source) { Draw prepared=DRAWS.remove(p); EchoConfig policy=EchoConfig.get(p.level().getServer()).orElse(null); if(prepared==null||policy==null||!policy.equals(prepared.settings())||prepared.level()!=p.level()||p.level().getGameTime()-prepared.tick()<policy.draw()||p.level().getGameTime()-prepared.tick()>1200||!ItemStack.matches(prepared.source(),source)){p.sendOverlayMessage(text("changed"));return false;} if(prepared.hurt()!=p.getLastHurtByMobTimestamp()||p.getHealth()<prepared.health()){p.sendOverlayMessage(text("interrupted"));return false;} if(source!=p.getMainHandItem()||source.getCount()!=1||!(source.getItem() instanceof EchoDecoyItem)||!available(p,true))return false; BlockPos at=aimed(p); if(at==null){p.sendOverlayMessage(text("site"));return false;} EchoConfig cfg=EchoConfig.get(p.level().getServer()).orElseThrow(); LinkedHashMap<UUID,Lease> active=leases(p.level().getServer()); if(active.size()>=cfg.perServer()||active.values().stream().filter(l->l.level==p.level()).count()>=cfg.perWorld()||!sharedFieldRoom(p)){p.sendOverlayMessage(text("capacity"));return false;} List<ItemStack> inventory=ProfessionTransaction.inventory(p); if(!ProfessionTransaction.take(p,inventory,Items.AMETHYST_SHARD,cfg.amethyst())||!ProfessionTransaction.take(p,inventory,ScrollInscription.stone(),cfg.stones())){p.sendOverlayMessage(text("materials",cfg.amethyst(),cfg.stones()));return false;} ItemStack copy=inventory.get(p.getInventory().getSelectedSlot()); int wear=copy.isDamageableItem()?Math.clamp(EnchantmentHelper.processDurabilityChange(p.level(),copy,1),0,16):0; boolean broken=copy.isDamageableItem()&&(long)copy.getDamageValue()+wear>=copy.getMaxDamage(); if(broken)inventory.set(p.getInventory().getSelectedSlot(),ItemStack.EMPTY);else if(wear>0)copy.setDamageValue(copy.getDamageValue()+wear); long now=System.currentTimeMillis(); CompoundTag state=ArtifactToolReceipt.stage(ProfessionWork.activity(p).copy(),"echo_decoy",now,cfg.cooldown()); ProfessionTransaction.commit(p,inventory,ProfessionWork.data(p),state); ArtifactToolReceipt.reconcile(p); active.put(p.getUUID(),new Lease(p,at,cfg)); LegendsRuntime.sharedCooldown(p); if(broken)p.onEquippedItemBroken(source,EquipmentSlot.MAINHAND); p.sendOverlayMessage(text("deployed",cfg.duration()/20.0,cfg.participants())); return true; }
    /**
     * Cancels only when the lease's creator is this same player object.
     */
    public static boolean cancel(ServerPlayer p) { LinkedHashMap<UUID,Lease> map=ACTIVE.get(p.level().getServer()); Lease lease=map==null?null:map.get(p.getUUID()); return lease!=null&&lease.creator.get()==p&&map.remove(p.getUUID(),lease); }
    /**
     * Named, charmed, tamed or ownable mobs, and those whose movement Variants owns, never
     * respond.
     */
    public static boolean supports(Mob mob) { net.minecraft.resources.Identifier key=BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()); return mob instanceof Monster&&key.getNamespace().equals("minecraft")&&HEARERS.contains(key.getPath())&&!mob.hasCustomName()&&!mob.hasEffect(DungeonsEffect.type("dungeons_charm"))&&!Variants.ownsMovement(mob)&&!(mob instanceof net.minecraft.world.entity.OwnableEntity); }
    /**
     * Linear scan by lease id, limited to the given level.
     */
    private static Lease find(ServerLevel level, UUID id) { LinkedHashMap<UUID,Lease> map=ACTIVE.get(level.getServer()); if(map==null)return null; return map.values().stream().filter(l->l.level==level&&l.id.equals(id)).findFirst().orElse(null); }
    // Nearest live decoy in range and line of sight that an idle, rested mob may still visit.
    public static LivingWorldNoise.Noise hear(Mob mob, long after) { if(!(mob.level() instanceof ServerLevel l)||!supports(mob)||mob.getTarget()!=null||mob.getLastHurtByMob()!=null||REST.getOrDefault(mob,0L)>l.getGameTime())return null; LinkedHashMap<UUID,Lease> map=ACTIVE.get(l.getServer()); if(map==null||map.isEmpty())return null; if(TroopOrders.get(l).order(mob.getUUID())!=null)return null; Lease lease=map.values().stream().filter(v->v.level==l&&v.creator.get()!=null&&l.getServer().getPlayerList().getPlayer(v.owner)==v.creator.get()&&v.born>after&&v.until>l.getGameTime()&&v.visitors.size()<v.config.participants()&&!v.visitors.contains(mob.getUUID())&&mob.distanceToSqr(Vec3.atBottomCenterOf(v.at))<=v.config.radius()*v.config.radius()&&permits(l,mob.blockPosition(),v.owner)&&permits(l,v.at,v.owner)&&l.hasChunksAt(mob.blockPosition(),v.at)&&LoadedMobNavigation.loaded(mob,v.at)&&l.clip(new ClipContext(mob.getEyePosition(),Vec3.atBottomCenterOf(v.at).add(0,1,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mob)).getType()==net.minecraft.world.phys.HitResult.Type.MISS).min(java.util.Comparator.comparingDouble(v->mob.distanceToSqr(Vec3.atBottomCenterOf(v.at)))).orElse(null);if(lease==null)return null;return new LivingWorldNoise.Noise(lease.at,lease.born,lease.config.radius(),lease.id); }
    /**
     * Unlike hear and move, this ignores the visitor cap and the rest time, so a mob already on
     * its way keeps investigating until the lease ends or permission at either position is lost.
     */
    public static boolean investigating(Mob mob, UUID id) { if(!(mob.level() instanceof ServerLevel l)||!supports(mob)||TroopOrders.get(l).order(mob.getUUID())!=null)return false; Lease lease=find(l,id); return lease!=null&&lease.until>l.getGameTime()&&permits(l,mob.blockPosition(),lease.owner)&&permits(l,lease.at,lease.owner); }
    /**
     * A missing or finished path passes; otherwise only the next node is checked.
     */
    public static boolean pathAllowed(Mob mob, UUID id) { if(!investigating(mob,id))return false; ServerLevel l=(ServerLevel)mob.level(); Lease lease=find(l,id); if(lease==null||!LoadedMobNavigation.loaded(mob,lease.at))return false; net.minecraft.world.level.pathfinder.Path path=mob.getNavigation().getPath(); return path==null||path.isDone()||permits(l,path.getNextNodePos(),lease.owner); }
    /**
     * Paths longer than 128 nodes are refused, and every node must be permitted for the owner. The
     * mob is counted as a visitor and rested only after moveTo succeeds, so a failed move uses up
     * no slot.
     */
    public static boolean move(Mob mob, LivingWorldNoise.Noise noise) { if(!(mob.level() instanceof ServerLevel l))return false; Lease lease=find(l,noise.illusion()); if(lease==null||!investigating(mob,lease.id)||mob.getTarget()!=null||mob.getLastHurtByMob()!=null||lease.visitors.size()>=lease.config.participants()||lease.visitors.contains(mob.getUUID())||REST.getOrDefault(mob,0L)>l.getGameTime()||!LoadedMobNavigation.loaded(mob,noise.position()))return false; var path=mob.getNavigation().createPath(noise.position(),1); if(path==null||!path.canReach()||path.getNodeCount()>128)return false; for(int i=0;i<path.getNodeCount();i++)if(!permits(l,path.getNodePos(i),lease.owner))return false; if(!mob.getNavigation().moveTo(path,.9))return false; lease.visitors.add(mob.getUUID()); REST.put(mob,l.getGameTime()+lease.config.mobRest()); return true; }
    /**
     * Draws for this server are dropped after a level change, death, disconnect or 1200 game
     * ticks. A lease ends when its owner is offline or a different object, changes level, fails
     * context, dies, or is over 32 blocks away (squared distance above 1024). It also ends when it
     * expires, its site fails, or the config changes or is disabled. Seven END_ROD points trace a
     * figure every 12 ticks. A step sound every 40 ticks alternates pitch by (now − born) % 80:
     * 0.85 at born, 1.05 at born + 40.
     */
    public static void tick(MinecraftServer server) { DRAWS.entrySet().removeIf(e->e.getValue().level().getServer()==server&&(e.getKey().level()!=e.getValue().level()||!e.getKey().isAlive()||e.getKey().connection==null||!e.getKey().connection.isAcceptingMessages()||e.getValue().level().getGameTime()-e.getValue().tick()>1200)); LinkedHashMap<UUID,Lease> map=ACTIVE.get(server); if(map==null)return; java.util.Iterator<Lease> it=map.values().iterator(); while(it.hasNext()){Lease v=it.next(); ServerPlayer owner=server.getPlayerList().getPlayer(v.owner); if(owner==null||owner!=v.creator.get()||owner.level()!=v.level||!context(owner)||!owner.isAlive()||owner.distanceToSqr(Vec3.atBottomCenterOf(v.at))>32*32||v.level.getGameTime()>=v.until||!site(owner,v.at)||EchoConfig.get(server).filter(v.config::equals).filter(EchoConfig::enabled).isEmpty()){it.remove();continue;} long now=v.level.getGameTime(); if(now>=v.visual){v.visual=now+12;double x=v.at.getX()+.5,y=v.at.getY(),z=v.at.getZ()+.5;for(double[] point:new double[][]{{0,1.65,0},{0,1.35,0},{0,1,0},{-.35,1.25,0},{.35,1.25,0},{-.2,.35,0},{.2,.35,0}})v.level.sendParticles(ParticleTypes.END_ROD,x+point[0],y+point[1],z+point[2],1,.025,.025,.025,0);} if(now>=v.sound){v.sound=now+40;v.level.playSound(null,v.at,SoundEvents.GRAVEL_STEP,SoundSource.BLOCKS,.35f,(now-v.born)%80<40?.85f:1.05f);} } }
    /**
     * Removes the lease only if it belongs to this player object, and clears all per-player maps.
     */
    public static void disconnect(ServerPlayer p) { cancel(p); DRAWS.remove(p); NEXT_PREP.remove(p); NOTICES.remove(p); }
    /**
     * Drops all state for one server, including per-mob rest and the cached config, while other
     * servers in the weak maps are left alone.
     */
    public static void clear(MinecraftServer server) { ACTIVE.remove(server); REST.keySet().removeIf(m->m.level().getServer()==server); DRAWS.keySet().removeIf(p->p.level().getServer()==server); NEXT_PREP.keySet().removeIf(p->p.level().getServer()==server); NOTICES.keySet().removeIf(p->p.level().getServer()==server); EchoConfig.clear(server); }
    private EchoDecoy() {}
}
