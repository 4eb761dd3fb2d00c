/*
 * Runs the unique hunt variant of the village threat-clearing commission: a villager giver
 * witnesses one nearby eligible monster, the player identifies it through a spyglass, and its
 * death either readies or loses the hunt. Offer and admit both rerun the witness checks, so a
 * target seen when offered must still be valid when accepted. The periodic tick and the death hook
 * both write through VillageCommissionState.huntEvidence, and players are told only when that call
 * reports a change. All limits come from VillageCommissionHuntConfig, and a missing or disabled
 * config stops new hunts and all tick work.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.permissions.RulesConsultation;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

public final class VillageCommissionHunt {
    private VillageCommissionHunt(){}
    /**
     * Every dimension reads the overworld clock, so seen ticks and expiry stay comparable after a
     * dimension change.
     */
    private static long now(MinecraftServer s){return s.overworld().getGameTime();}
    /**
     * Every message key gets the same translation prefix, so callers pass only the suffix, such as
     * "ready" or "phase.trail".
     */
    public static MutableComponent text(String k,Object...a){return Component.translatable("hunt.braritec_rpg."+k,a);}
    /**
     * These are the player conditions that every entry point checks: alive, not spectating,
     * authorized by a loaded civic platform, and in rules mode "survival".
     */
    private static boolean context(ServerPlayer p){return p.isAlive()&&!p.isSpectator()&&CivicRuntime.platform()!=null&&CivicRuntime.platform().authorized(p)&&RulesConsultation.mode(p).equals("survival");}
    /**
     * Liveness and the creative-context exclusion are checked here, and safeQuarry adds the player
     * and world checks.
     */
    public static boolean eligible(ServerPlayer p,Monster m){return!dev.braritec.rpg.industry.forging.CreativeMobContexts.progressExcluded(m)&&m.isAlive()&&!m.isRemoved()&&safeQuarry(p,m);}
    /**
     * These are paths only, and safeQuarry also requires the "minecraft" namespace, so a modded
     * type with a matching path is never accepted.
     */
    private static final java.util.Set<String> WILD = java.util.Set.of("zombie","husk","drowned","skeleton","stray","bogged","spider","cave_spider","creeper","pillager","vindicator","silverfish","endermite","slime","magma_cube","wither_skeleton");
    /**
     * The monster must be in the player's level, be a listed vanilla type, have AI, have no custom
     * name, team, vehicle, owner, necromancy mark, pet status or troop order, and the player must
     * pass both the fortification and territory ACCESS checks at its position.
     */
    private static boolean safeQuarry(ServerPlayer p,Monster m){var id=BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());var w=p.level();return context(p)&&m.level()==w&&id.getNamespace().equals("minecraft")&&WILD.contains(id.getPath())&&!m.isNoAi()&&!m.hasCustomName()&&m.getTeam()==null&&!m.isPassenger()&&!(m instanceof net.minecraft.world.entity.OwnableEntity)&&dev.braritec.rpg.permissions.PermissionActors.owner(m)==null&&!dev.braritec.rpg.industry.spell.Necromancy.marked(m)&&!dev.braritec.rpg.industry.pets.PetService.enabled(m)&&dev.braritec.rpg.industry.TroopOrders.get(w).order(m.getUUID())==null&&dev.braritec.rpg.fortification.FortificationHooks.get().use(p,m.blockPosition())&&dev.braritec.rpg.territory.TerritoryCompatibility.allows(w,m.blockPosition(),p.getUUID(),dev.braritec.rpg.territory.TerritoryCompatibility.Action.ACCESS);}
    /**
     * The entity search box is a cube inflated by the radius, so the squared-distance test trims
     * its corners to a true sphere around the giver. The slot caps come first: with maxActive 16
     * and 16 hunts active, nothing is witnessed. Sorting by UUID string makes the pick
     * deterministic rather than dependent on entity list order, and the new target starts in phase
     * "trail" at the monster's 64-block sector.
     */
    public static Optional<VillageCommissionHuntTarget> witness(ServerPlayer p,LivingEntity giver){var s=p.level().getServer();var d=VillageCommissionHuntConfig.get(s).orElse(null);if(d==null||!d.enabled()||!context(p)||giver.level()!=p.level()||!giver.isAlive())return Optional.empty();var st=VillageCommissionState.get(s);if(st.huntCount()>=d.maxActive()||st.retiredHuntCount()+st.huntCount()>=d.receiptLimit())return Optional.empty();var q=new ArrayList<>(p.level().getEntitiesOfClass(Monster.class,giver.getBoundingBox().inflate(d.witnessRadius()),m->eligible(p,m)&&!st.huntReserved(m.getUUID())&&!st.huntRetired(m.getUUID())&&giver.distanceToSqr(m)<=d.witnessRadius()*(double)d.witnessRadius()&&giver.hasLineOfSight(m)));q.sort(java.util.Comparator.comparing(m->m.getUUID().toString()));return q.stream().findFirst().map(m->new VillageCommissionHuntTarget(m.getUUID(),p.level().dimension().identifier(),BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()),VillageCommissionHuntTarget.sector(m.blockPosition()),now(s),"trail"));}
    /**
     * Only CLEAR_THREATS blueprints can turn into hunts, and when no monster is witnessed the
     * plain blueprint is returned unchanged.
     */
    public static VillageCommissionCatalog.Blueprint offer(VillageCommissionCatalog.Blueprint c,ServerPlayer p,LivingEntity g){return c.type()==VillageCommissionType.CLEAR_THREATS?witness(p,g).map(VillageCommissionCatalog.Blueprint::hunt).orElse(c):c;}
    /**
     * Acceptance repeats every witness check against the stored UUID, because the monster may have
     * moved, died, been reserved by another player, or been unloaded since the offer. Plain
     * commissions always pass.
     */
    public static boolean admit(ServerPlayer p,LivingEntity g,VillageCommissionCatalog.Blueprint c){if(c.hunt().isEmpty())return true;var d=VillageCommissionHuntConfig.get(p.level().getServer()).orElse(null);var st=VillageCommissionState.get(p.level().getServer());var h=c.hunt().orElseThrow();if(d==null||!d.enabled()||!context(p)||st.huntCount()>=d.maxActive()||st.retiredHuntCount()+st.huntCount()>=d.receiptLimit()||st.huntReserved(h.entity())||st.huntRetired(h.entity())||!p.level().dimension().identifier().equals(h.dimension()))return false;var e=p.level().getEntity(h.entity());return e instanceof Monster m&&(eligible(p,m)&&g.level()==p.level()&&g.isAlive()&&g.distanceToSqr(m)<=d.witnessRadius()*(double)d.witnessRadius()&&g.hasLineOfSight(m));}
    /**
     * The commission expires 72000 game ticks after the given time and carries over the
     * blueprint's hunt target, if it has one.
     */
    public static VillageCommission create(ServerPlayer p,String v,String g,VillageCommissionCatalog.Blueprint b,long now){return new VillageCommission(p.getStringUUID(),v,g,b.type().id(),b.objectiveId(),b.target(),0,now,now+72000L,List.of(),b.hunt());}
    /**
     * Only ticks that are a multiple of observationTicks do any work. The starting player rotates
     * with each pass: at tick 100 with period 20 and three players, the scan starts at index
     * floorMod(0+5,3)=2. Only players who are actively using a spyglass on a live hunt spend the
     * budget, and once maxActive of them are done the rest wait for a later pass. Evidence is
     * written only when the target is first identified or has moved to another sector.
     */
    public static void tick(MinecraftServer s){var cfg=VillageCommissionHuntConfig.get(s).orElse(null);if(cfg==null||!cfg.enabled()||Math.floorMod(s.getTickCount(),cfg.observationTicks())!=0)return;var st=VillageCommissionState.get(s);var now=now(s);var budget=cfg.maxActive();var players=s.getPlayerList().getPlayers();for(int n=0;n<players.size();n++){var p=players.get(Math.floorMod(n+s.getTickCount()/cfg.observationTicks(),players.size()));var c=st.active(p.getStringUUID());if(c==null||c.hunt().isEmpty())continue;var h=c.hunt().orElseThrow();if(h.terminal()||c.expired(now)||!context(p)||!p.isUsingItem()||!(p.getUseItem().getItem() instanceof net.minecraft.world.item.SpyglassItem)||!p.level().dimension().identifier().equals(h.dimension()))continue;if(--budget<0)return;var hit=net.minecraft.world.entity.projectile.ProjectileUtil.getHitResultOnViewVector(p,net.minecraft.world.entity.EntitySelector.NO_SPECTATORS.and(net.minecraft.world.entity.Entity::isPickable),cfg.witnessRadius());if(hit instanceof net.minecraft.world.phys.EntityHitResult r&&r.getEntity() instanceof Monster m&&m.getUUID().equals(h.entity())&&eligible(p,m)&&p.hasLineOfSight(m)){var observed=h.observed(m.blockPosition(),now);if(!h.phase().equals("identified")||!h.sector().equals(observed.sector()))if(st.huntEvidence(c,observed))p.sendOverlayMessage(text("identified",species(h)));}}}
    /**
     * The kill counts as personal only when the owner is online, got the kill credit, still passes
     * safeQuarry, and the commission has not expired. A turret shot, a necromancy-marked source,
     * or a living source other than the owner also makes it not personal. Because resolved readies
     * only from "identified", a monster killed before spyglass identification always ends as
     * "lost".
     */
    public static void death(LivingEntity dead,DamageSource cause){if(dev.braritec.rpg.industry.forging.CreativeMobContexts.progressExcluded(dead)||dev.braritec.rpg.industry.forging.CreativeMobContexts.progressExcluded(cause)||!(dead.level() instanceof net.minecraft.server.level.ServerLevel level))return;var st=VillageCommissionState.get(level.getServer());var now=now(level.getServer());var c=st.hunt(dead.getUUID());if(c==null)return;var h=c.hunt().orElseThrow();if(h.terminal()||!h.dimension().equals(level.dimension().identifier()))return;var p=level.getServer().getPlayerList().getPlayer(java.util.UUID.fromString(c.playerId()));boolean personal=p!=null&&dead instanceof Monster m&&dead.getKillCredit()==p&&safeQuarry(p,m)&&!c.expired(now)&&!dev.braritec.rpg.industry.turret.TurretProjectiles.automatic(cause)&&!dev.braritec.rpg.industry.spell.Necromancy.marked(cause.getEntity())&&(!(cause.getEntity() instanceof LivingEntity le)||le==p);var resolved=h.resolved(personal);if(st.huntEvidence(c,resolved)&&p!=null)p.sendSystemMessage(text(resolved.phase().equals("ready")?"ready":"lost"));}
    public static Component species(VillageCommissionHuntTarget h){return BuiltInRegistries.ENTITY_TYPE.getValue(h.species()).getDescription();}
    /**
     * The sector is shown as inclusive corners: a sector at (64,0,-128) reads as x 64 to 127 and z
     * -128 to -65. The click only suggests the withdraw command and does not run it.
     */
    public static Component status(ServerPlayer p,VillageCommission c){var h=c.hunt().orElseThrow();return text("status",species(h),h.entity().toString().substring(0,8)).append("\n").append(text("sector",h.dimension().toString(),h.sector().getX(),h.sector().getZ(),h.sector().getX()+63,h.sector().getZ()+63)).append("\n").append(text("phase."+h.phase())).append("\n").append(text("withdraw_hint").withStyle(st->st.withClickEvent(new ClickEvent.SuggestCommand("/poblado misiones retirar_caza"))));}
    /**
     * A false result from withdrawHunt sends no message, so the caller gets false with no
     * feedback.
     */
    public static boolean withdraw(ServerPlayer p,String v){var st=VillageCommissionState.get(p.level().getServer());var c=st.active(p.getStringUUID());if(!context(p)||c==null||c.hunt().isEmpty()||!c.villageKey().equals(v))return false;if(!st.withdrawHunt(c))return false;p.sendSystemMessage(text("withdrawn"));return true;}
    /**
     * The player can withdraw at a board of the same village, or beside the original giver. The
     * giver must be a loaded, living, adult villager within 4 blocks (squared distance 16), in
     * sight, in the same village, and pass the fortification check. A malformed stored giver id
     * makes UUID.fromString throw, and the catch turns that into the same "return to giver" reply.
     * Returns 1 or 0 as a command result.
     */
    public static int withdrawAtGiver(ServerPlayer p){var st=VillageCommissionState.get(p.level().getServer());var c=st.active(p.getStringUUID());if(c==null||c.hunt().isEmpty()||!context(p)){p.sendSystemMessage(text("no_hunt"));return 0;}var board=CivicRuntime.near(p,CivicSite.Kind.BOARD);if(board!=null&&VillageCommissionRuntime.villageKey(p.level(),board.pos()).equals(c.villageKey()))return withdraw(p,c.villageKey())?1:0;try{var e=p.level().getEntity(java.util.UUID.fromString(c.giverId()));if(!(e instanceof net.minecraft.world.entity.npc.villager.Villager v)||!v.isAlive()||v.isBaby()||p.distanceToSqr(v)>16||!p.hasLineOfSight(v)||!VillageCommissionRuntime.villageKey(v).equals(c.villageKey())||!dev.braritec.rpg.fortification.FortificationHooks.get().use(p,v.blockPosition())){p.sendSystemMessage(text("return_to_giver"));return 0;}return withdraw(p,c.villageKey())?1:0;}catch(IllegalArgumentException e){p.sendSystemMessage(text("return_to_giver"));return 0;}}
    /**
     * Help text always comes first, then status if a hunt is active, then a pause note if the
     * config is missing or disabled.
     */
    public static Component document(ServerPlayer p){var out=text("help");var c=VillageCommissionState.get(p.level().getServer()).active(p.getStringUUID());if(c!=null&&c.hunt().isPresent())out.append("\n\n").append(status(p,c));var d=VillageCommissionHuntConfig.get(p.level().getServer()).orElse(null);if(d==null||!d.enabled())out.append("\n\n").append(text("paused"));return out;}
    /**
     * Dropping the cached config makes the next get reread or recreate the settings file.
     */
    public static void clear(MinecraftServer s){VillageCommissionHuntConfig.clear(s);}
}
