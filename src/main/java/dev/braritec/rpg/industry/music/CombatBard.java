/*
 * Runs a timed support song: begin validates the player and stores a Performance snapshot, tick
 * replays the snapshot checks every server tick and calls complete once the draw time has passed,
 * and complete charges materials and energy and then grants regeneration to nearby allies. Both
 * begin and complete run the same ledger, material and target checks, because conditions can
 * change during the song. Only complete passes the inventory list to commitSideEffects. The energy
 * hooks must be installed before any song can finish. Per-player state lives in two static maps
 * that clear empties when a server stops.
 */
package dev.braritec.rpg.industry.music;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CombatBard {
    public static final String TOOL = "bard_aliento";
    public static final String RECEIVED = "bard_aliento_received";
    // Snapshot taken when the performance starts; any change to it interrupts the song.
    private record Performance(net.minecraft.server.level.ServerLevel level, long start, net.minecraft.world.phys.Vec3 origin, ItemStack horn, ItemStack score, float health, int damage, int absorbed, CombatBardConfig config) {}
    /**
     * One running performance per player. begin caps it at 32 entries in total and 8 per level.
     * The weak keys do not keep a player object alive on their own.
     */
    private static final Map<ServerPlayer, Performance> ACTIVE = new WeakHashMap<>();
    /**
     * Server tick before which begin refuses a new attempt. It is pushed 20 ticks ahead on every
     * attempt that reaches the checks, failed ones included.
     */
    private static final Map<ServerPlayer, Long> NEXT_START = new WeakHashMap<>();
    /**
     * Refuses by default, so complete always stops at the energy step until energy(...) installs a
     * real spender.
     */
    private static java.util.function.BiPredicate<ServerPlayer,Integer> energy = (p,n)->false;
    private static java.util.function.Function<ServerPlayer,Runnable> snapshot;
    /**
     * capture must return a Runnable that undoes the player's state. complete takes it before
     * spending energy and hands it to the commit as its rollback.
     */
    public static void energy(java.util.function.BiPredicate<ServerPlayer,Integer> spend, java.util.function.Function<ServerPlayer,Runnable> capture) {
        energy = java.util.Objects.requireNonNull(spend); snapshot = java.util.Objects.requireNonNull(capture);
    }
    /**
     * Reads a custom statistic counter. tick compares these counters against the snapshot, so a
     * hit is caught even when health does not drop.
     */
    private static int stat(ServerPlayer p, Identifier id) { return p.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(id)); }
    public static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p); }
    /**
     * Also requires that the object is the one the player list holds for this UUID, which rejects
     * stale player objects. Shared by the performer and recipient checks.
     */
    public static boolean context(ServerPlayer p) {
        return p.connection != null && p.connection.isAcceptingMessages() && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p
            && !p.isCreative() && ArtifactRuntime.context(p) && !AccountRuntime.blocked(p) && !TutorialService.borrowed(p) && !PrisonService.restricted(p)
            && !EconomyJournal.locked(p) && ProfessionWork.ready() && !ProfessionWork.invalid(p);
    }
    /**
     * Slot 40 is the off-hand slot of the vanilla inventory, where the score is held.
     */
    private static boolean performer(ServerPlayer p) {
        return context(p) && p.containerMenu == p.inventoryMenu && !p.isPassenger() && !p.isFallFlying()
            && !p.isSwimming() && p.onGround() && LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot())
            && LivingTools.inventoryAccess(p, 40);
    }
    /**
     * A missing RECEIVED tag reads as 0, so the player is eligible. until is in wall-clock
     * milliseconds. With radius 6 the squared distance must be at most 36.
     */
    private static boolean recipient(ServerPlayer owner, ServerPlayer p, CombatBardConfig cfg, long now) {
        return context(p) && p.level()==owner.level() && p.getHealth()<p.getMaxHealth() && !p.hasEffect(MobEffects.REGENERATION)
            && ArtifactRuntime.allied(owner,p) && p.distanceToSqr(owner)<=cfg.radius()*cfg.radius() && owner.hasLineOfSight(p)
            && ArtifactRuntime.ground(owner,p.blockPosition())
            && ProfessionWork.activity(p).getCompoundOrEmpty(RECEIVED).getLongOr("until",0L)<=now;
    }
    // Performer first, then the most wounded, with the UUID as a stable tie-breaker.
    private static List<ServerPlayer> recipients(ServerPlayer p, CombatBardConfig cfg) {
        // One instant is used for every candidate, so all rest timers are compared against the
        // same time.
        long now=System.currentTimeMillis();
        // The inflated box is a cube, and recipient trims it to a sphere. comparing(q->q!=p) puts
        // false before true, which places the performer first. A player at 10/20 health (0.5)
        // sorts ahead of one at 15/20 (0.75).
        return p.level().getEntitiesOfClass(ServerPlayer.class,p.getBoundingBox().inflate(cfg.radius()),q->recipient(p,q,cfg,now)).stream()
            .sorted(java.util.Comparator.<ServerPlayer,Boolean>comparing(q->q!=p).thenComparingDouble(q->q.getHealth()/q.getMaxHealth()).thenComparing(Entity::getUUID))
            .limit(cfg.targets()).toList();
    }
    /**
     * Only checks that honey and amethyst can be taken and bottles returned on the list from
     * inventory. Nothing is committed here; complete repeats these steps on a fresh list.
     */
    private static boolean materials(ServerPlayer p, CombatBardConfig cfg) {
        List<ItemStack> inv=ProfessionTransaction.inventory(p);
        return ProfessionTransaction.take(p,inv,Items.HONEY_BOTTLE,cfg.honey())
            && ProfessionTransaction.take(p,inv,Items.AMETHYST_SHARD,cfg.amethyst())
            && ProfessionTransaction.give(p,inv,new ItemStack(Items.GLASS_BOTTLE,cfg.honey()));
    }
    /**
     * Returns true while a song is running or has just started. Each refusal sends the reason of
     * the first failing check, so the order of the checks decides which message the player sees.
     */
    public static boolean begin(ServerPlayer p) {
        if (!BardScore.support(p.getOffhandItem())) return false;
        // A running song is not re-checked or restarted, so repeated calls while the horn is held
        // keep the original snapshot.
        if (ACTIVE.containsKey(p)) return true;
        long tick=p.level().getServer().getTickCount(); if (tick<NEXT_START.getOrDefault(p,0L)) return false; NEXT_START.put(p,tick+20L);
        // A disabled config is treated like a malformed one, as an empty result.
        CombatBardConfig cfg=CombatBardConfig.get(p.level().getServer()).filter(CombatBardConfig::enabled).orElse(null);
        String reason=null;
        // hurtTime > 0 rejects a player who was hit moments ago.
        if (cfg==null || snapshot==null) reason="support_paused"; else if (!performer(p) || !p.getMainHandItem().is(Items.GOAT_HORN) || !p.isUsingItem() || BardService.part(p)!=null || p.hurtTime>0) reason="support_context";
        else if(!ArtifactToolReceipt.reconcile(p) || !ArtifactLedger.get(p.level().getServer()).room(p.getUUID(),System.currentTimeMillis())) reason="support_recovery";
        else if(ACTIVE.size()>=32 || ACTIVE.keySet().stream().filter(q->q.level()==p.level()).count()>=8) reason="support_capacity";
        else if(ArtifactLedger.get(p.level().getServer()).remainingTool(p.getUUID(),TOOL,System.currentTimeMillis())>0) reason="support_wait";
        else if(!materials(p,cfg)) reason="support_materials";
        else if(recipients(p,cfg).isEmpty()) reason="support_target";
        if (reason!=null) { p.sendOverlayMessage(BardService.text(reason)); return false; }
        // The item copies and stat counters fix the state at the start, and tick compares against
        // them. start is counted in server ticks.
        ACTIVE.put(p,new Performance(p.level(),p.level().getServer().getTickCount(),p.position(),p.getMainHandItem().copy(),p.getOffhandItem().copy(),p.getHealth(),stat(p,Stats.DAMAGE_TAKEN),stat(p,Stats.DAMAGE_ABSORBED),cfg));
        // Ticks convert to seconds by dividing by 20; the default draw of 40 shows as 2.0.
        p.sendOverlayMessage(BardService.text("support_preparing",cfg.draw()/20.0,cfg.effort(),cfg.honey(),cfg.amethyst())); return true;
    }
    public static void tick(ServerPlayer p) {
        Performance performance=ACTIVE.get(p); if (performance==null) return;
        // Counted in server ticks since begin.
        CombatBardConfig cfg=performance.config(); long elapsed=p.level().getServer().getTickCount()-performance.start();
        // Any drift cancels the song. A distanceToSqr above 0.16 means the player moved more than
        // 0.4 blocks. If the config is reloaded to a different value or paused, the record no
        // longer matches. 120 ticks is a hard limit above the largest allowed draw of 100.
        if (performance.level()!=p.level()||!performer(p)||!p.isUsingItem()||p.getUseItem()!=p.getMainHandItem()||
            !ItemStack.matches(performance.horn(),p.getMainHandItem())||!ItemStack.matches(performance.score(),p.getOffhandItem())||
            p.position().distanceToSqr(performance.origin())>0.16||p.getHealth()<performance.health()||
            stat(p,Stats.DAMAGE_TAKEN)!=performance.damage()||stat(p,Stats.DAMAGE_ABSORBED)!=performance.absorbed()||
            CombatBardConfig.get(p.level().getServer()).filter(cfg::equals).isEmpty()||elapsed>120) { cancel(p,true); return; }
        // Fires at elapsed 0, 10, 20 and so on. elapsed%30 is then 0, 10 or 20, so the pitch
        // cycles through 1.0, 1.25 and 1.5.
        if(elapsed%10==0) { p.level().sendParticles(ParticleTypes.NOTE,p.getX(),p.getEyeY()+.3,p.getZ(),1,0,0,0,0); p.level().playSound(null,p.blockPosition(),SoundEvents.NOTE_BLOCK_FLUTE.value(),net.minecraft.sounds.SoundSource.PLAYERS,.25f,1f+(elapsed%30)/40f); }
        // The entry is removed before complete runs, so a later tick cannot complete the same song
        // twice.
        if (elapsed<cfg.draw()) return; ACTIVE.remove(p); p.stopUsingItem(); complete(p,cfg);
    }
    private static void complete(ServerPlayer p, CombatBardConfig cfg) {
        // Recipients are chosen again because players may have moved or healed during the song.
        long now=System.currentTimeMillis(); List<ServerPlayer> targets=recipients(p,cfg);
        // Any of these failures reports support_target, and nothing has been charged yet.
        if(targets.isEmpty() || !ArtifactToolReceipt.reconcile(p) || !ArtifactLedger.get(p.level().getServer()).room(p.getUUID(),now) || ArtifactLedger.get(p.level().getServer()).remainingTool(p.getUUID(),TOOL,now)>0) { p.sendOverlayMessage(BardService.text("support_target")); return; }
        List<ItemStack> inv=ProfessionTransaction.inventory(p);
        if(!ProfessionTransaction.take(p,inv,Items.HONEY_BOTTLE,cfg.honey())||!ProfessionTransaction.take(p,inv,Items.AMETHYST_SHARD,cfg.amethyst())||!ProfessionTransaction.give(p,inv,new ItemStack(Items.GLASS_BOTTLE,cfg.honey()))) { p.sendOverlayMessage(BardService.text("support_materials")); return; }
        // Captured before energy is spent, so the commit's rollback covers the energy as well.
        Runnable rollback=snapshot.apply(p);
        if (!energy.test(p,cfg.effort())) { p.sendOverlayMessage(BardService.text("support_energy",cfg.effort())); return; }
        // The cooldown is staged on a copy of the activity data. The random receipt links each
        // recipient's record to this one payment.
        CompoundTag data=ArtifactToolReceipt.stage(ProfessionWork.activity(p).copy(),TOOL,now,cfg.cooldown()); String receipt=UUID.randomUUID().toString(); data.putString("bard_aliento_paid",receipt);
        // If the commit throws, the method returns before any effect is applied.
        try { ProfessionTransaction.commitSideEffects(p,inv,ProfessionWork.data(p),data,rollback); }
        catch (RuntimeException failed) { org.slf4j.LoggerFactory.getLogger("ForestCombatMusic").error("Combat music payment rejected; resources restored and no effect applied ({})",failed.getClass().getSimpleName()); return; }
        // The result of reconcile is ignored here because the payment is already committed.
        ArtifactToolReceipt.reconcile(p); int applied=0;
        // Each target is rechecked. The rest period is in ticks at 50 ms each, so 400 becomes
        // 20,000 ms. The effect is applied first, and a failed recipient commit removes it again.
        // applied counts only committed targets, and the payer gets no refund for a failure.
        for(ServerPlayer target:targets) { if(!recipient(p,target,cfg,now)) continue; CompoundTag next=ProfessionWork.activity(target).copy(); CompoundTag r=new CompoundTag(); r.putString("receipt",receipt); r.putString("performer",p.getStringUUID()); r.putLong("until",now+cfg.recipientRest()*50L); next.put(RECEIVED,r); if(!target.addEffect(new MobEffectInstance(MobEffects.REGENERATION,cfg.duration(),0,false,true),p)) continue; try { ProfessionTransaction.commitSideEffects(target,ProfessionTransaction.inventory(target),ProfessionWork.data(target),next,()->target.removeEffect(MobEffects.REGENERATION)); applied++; } catch(RuntimeException failed) { org.slf4j.LoggerFactory.getLogger("ForestCombatMusic").error("Paid support could not save a recipient; no refund or retry ({})",failed.getClass().getSimpleName()); } }
        p.level().playSound(null,p.blockPosition(),SoundEvents.AMETHYST_BLOCK_CHIME,net.minecraft.sounds.SoundSource.PLAYERS,.35f,1.1f);
        p.sendOverlayMessage(BardService.text("support_complete",applied));
    }
    /**
     * The interruption message is sent only when a song was actually running and tell is true.
     */
    public static void cancel(ServerPlayer p,boolean tell){ if(ACTIVE.remove(p)!=null&&tell) p.sendOverlayMessage(BardService.text("support_interrupted")); }
    /**
     * Also drops the cached config, so the settings file is read again on the next use.
     */
    public static void clear(net.minecraft.server.MinecraftServer server){ ACTIVE.keySet().removeIf(p->p.level().getServer()==server); NEXT_START.keySet().removeIf(p->p.level().getServer()==server); CombatBardConfig.clear(server); }
    private CombatBard(){}
}
