/*
 * Runs the End's challenge generators and the boss encounters they spawn. A level tick visits up
 * to 32 generators in round-robin order; each one either waits, starts a run for nearby eligible
 * players, spawns the next wave once the last is cleared, or rewards and completes. Generator
 * progress lives in ChallengeGeneratorState, while boss records and reward receipts live in
 * EndEncounterState. Bosses get a monotonic three-phase health cycle and a boss bar kept in a
 * per-level map. Deaths, cancellations and clear() all release those bars.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.challenge.ChallengeScaling;
import dev.braritec.rpg.challenge.ChallengeStructureCatalog;
import dev.braritec.rpg.challenge.DungeonRelicService;
import dev.braritec.rpg.challenge.DungeonRoomRuntime;
import dev.braritec.rpg.challenge.DungeonRunPlanner;
import dev.braritec.rpg.challenge.SpatialDungeonPlan;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.creature.bestiary.CanonicalEncounters;
import dev.braritec.rpg.enemy.equipment.EnemyRewardRules;
import dev.braritec.rpg.industry.living.CohortDifficulty;
import dev.braritec.rpg.industry.living.IdentityEncounterCatalog;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.spawn.EncounterFrequencyPolicy;
import dev.braritec.rpg.spawn.EncounterMaterialization;
import dev.braritec.rpg.spawn.RegionalBossArena;
import dev.braritec.rpg.spawn.SpecialEncounterCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Bounded, reward-throttled spatial generator runtime. */
public final class EndChallengeRuntime {
    /**
     * MOB_TAG goes on every mob this class spawns, and cancelledEntity relies on it; BOSS_TAG is
     * added only for special boss-wave mobs and meteor bosses.
     */
    public static final String MOB_TAG = "forest_end_challenge", BOSS_TAG = "forest_end_boss";
    /**
     * Eligibility compares squared distance from the generator block's centre with RADIUS*RADIUS,
     * which is 256.
     */
    public static final int RADIUS = 16;
    private static final int[][] OFFSETS = {{3,0},{-3,0},{0,3},{0,-3},{3,3},{-3,-3},{3,-3},{-3,3}};
    /**
     * Per-level round-robin start index into that level's generator list; the weak keys let an
     * unloaded level's entry be collected.
     */
    private static final Map<ServerLevel,Integer> CURSORS = new WeakHashMap<>();
    /**
     * Boss UUID to boss bar, per level. Bars are created in tickBosses and torn down by cancel,
     * onDeath, tickBosses itself and clear.
     */
    private static final Map<ServerLevel,Map<UUID,ServerBossEvent>> BARS = new WeakHashMap<>();

    private EndChallengeRuntime() {}
    /**
     * Returns the second '|'-separated field, so "a|minecraft:end_city|b" gives
     * "minecraft:end_city"; an id with no '|' is returned whole.
     */
    public static String type(String stable) { String[] p=stable.split("\\|",3); return p.length>1?p[1]:stable; }

    public static void tick(EndgameRuntime runtime, ServerLevel level) {
        if (!Level.END.equals(level.dimension())) return;
        // Boss phases and bars update every 5 ticks, independently of the generator gate below, so
        // both run on ticks divisible by 20.
        if (level.getGameTime()%5L==0) tickBosses(level);
        if (level.getGameTime()%20L!=0) return;
        DungeonRelicService.tick(level);
        ChallengeGeneratorState state = ChallengeGeneratorState.get(level.getServer());
        List<ChallengeGenerator> entries = state.entries().stream().filter(g->g.dimensionId().equals(level.dimension().identifier().toString())).toList();
        if (entries.isEmpty()) return;
        // floorMod keeps a saved cursor valid after the list shrinks. With 50 entries and cursor
        // 40, this pass visits indexes 40–49 and 0–21, then stores (40+32)%50 = 22.
        int first=Math.floorMod(CURSORS.getOrDefault(level,0),entries.size());
        int count=Math.min(32,entries.size());
        for(int i=0;i<count;i++) tickGenerator(runtime,level,state,entries.get((first+i)%entries.size()));
        CURSORS.put(level,(first+count)%entries.size());
    }

    static void tickGenerator(EndgameRuntime runtime, ServerLevel level, ChallengeGeneratorState state, ChallengeGenerator generator) {
        // Retired generators, an invalid state and unloaded chunks are skipped without touching
        // any state.
        if (generator.retired()||!state.valid()||!level.isLoaded(generator.pos())) return;
        // A generator whose block has been replaced has its live mobs cancelled and is retired,
        // becoming available again after the configured cooldown.
        if (!level.getBlockState(generator.pos()).is(EndContent.generator())) { cancel(level,generator); state.retire(generator,level.getGameTime()+runtime.platform().config(level.getServer()).challenges().cooldownTicks()); return; }
        // In Peaceful no new run starts. An active run is resumed only to notice a route change;
        // otherwise its mobs are cancelled and it completes with a fixed 200-tick delay.
        if(level.getDifficulty()==Difficulty.PEACEFUL){ if(generator.active()){DungeonRoomRuntime.resume(level,generator); if(generator.spatial().isPresent()){String choice=generator.spatial().get().observedChoice(level,generator); if(!choice.equals(generator.spatial().get().chosen())){state.chooseRoute(generator,choice); return;}} cancel(level,generator); state.complete(generator,level.getGameTime()+200L);} return; }
        RpgServerConfig.ChallengeRuntime config=runtime.platform().config(level.getServer()).challenges();
        String structure=type(generator.structureId());
        if(generator.active()){
            DungeonRoomRuntime.resume(level,generator);
            // A changed route choice is recorded and the pass ends here; waves continue on a later
            // pass under the new route.
            if(generator.spatial().isPresent()){String choice=generator.spatial().get().observedChoice(level,generator); if(!choice.equals(generator.spatial().get().chosen())){state.chooseRoute(generator,choice); return;}}
            List<ServerPlayer> present=participants(level,generator.participants(),generator.pos());
            // Every living tracked mob is pointed at the first present participant, or has its
            // target cleared when nobody eligible remains.
            for(UUID id:generator.activeMobs()) if(level.getEntity(id) instanceof Mob mob&&mob.isAlive()) mob.setTarget(present.isEmpty()?null:present.getFirst());
            // The next step waits until a participant is present, every tracked mob is gone and
            // the generator's cooldown tick has passed.
            if(!present.isEmpty()&&generator.activeMobs().isEmpty()&&level.getGameTime()>=generator.nextAvailableTick()){
                // The spatial plan is asked whether the upcoming wave, capped at totalWaves, is
                // ready; if not, the pass retries later.
                if(generator.spatial().isPresent()&&!generator.spatial().get().ready(level,generator,Math.min(generator.totalWaves(),generator.currentWave()+1))) return;
                if(generator.currentWave()<generator.totalWaves()){
                    // Scaling uses at least one participant so an emptied roster still gives a
                    // valid plan.
                    ChallengeScaling.Plan plan=ChallengeScaling.plan(Math.max(1,generator.participants().size()),averageMmr(runtime,level,generator.pos()),config);
                    List<UUID> mobs=spawnWave(runtime,level,generator,generator.participants(),plan,generator.currentWave()+1,generator.totalWaves());
                    state.advanceWave(generator,level.getGameTime(),mobs);
                } else { for(ServerPlayer player:present) reward(runtime,level,generator,player); state.complete(generator,level.getGameTime()+config.cooldownTicks()); }
            }
            return;
        }
        // From here the generator is idle and starts a new run only once its cooldown tick is
        // reached.
        if(level.getGameTime()<generator.nextAvailableTick()) return;
        // Only players who pass eligible() and whom the runtime allows into this structure type
        // join the run.
        List<UUID> participants=level.players().stream().filter(p->eligible(p,generator.pos())).filter(p->runtime.canParticipate(p,structure)).map(Entity::getUUID).toList();
        if(participants.isEmpty()) return;
        ChallengeScaling.Plan plan=ChallengeScaling.plan(participants.size(),averageMmr(runtime,level,generator.pos()),config);
        // The first participant acts for the spatial observation and receives the unavailability
        // notice.
        ServerPlayer actor=level.getServer().getPlayerList().getPlayer(participants.getFirst());
        Optional<SpatialDungeonPlan> spatial=SpatialDungeonPlan.observe(level,generator,plan.totalWaves(),actor);
        // Without a spatial plan the generator activates with no mobs only when the identity
        // catalog has no entry for the structure; otherwise it stays idle and is retried on the
        // next pass.
        if(spatial.isEmpty()){SpatialDungeonPlan.notice(actor,"unavailable",generator); if(IdentityEncounterCatalog.structure(structure)==null) state.activate(generator,level.getGameTime(),participants,List.of(),plan.totalWaves()); return;}
        // The generator copy that carries the spatial plan is used both for spawning and for
        // activation, so wave 1 sees the plan.
        ChallengeGenerator prepared=generator.withSpatial(spatial);
        List<UUID> mobs=spawnWave(runtime,level,prepared,participants,plan,1,plan.totalWaves());
        state.activate(prepared,level.getGameTime(),participants,mobs,plan.totalWaves());
        // The start milestone is awarded only when wave 1 actually produced mobs.
        if(!mobs.isEmpty()) for(ServerPlayer player:participants(level,participants,generator.pos())) runtime.platform().milestone(player, EndPlatform.Milestone.ENCOUNTER_STARTED);
    }

    /**
     * Requires area access through LivingTools, a living non-spectator in survival or adventure
     * mode, and a position within RADIUS of the block centre.
     */
    public static boolean eligible(ServerPlayer p, BlockPos center) { return LivingTools.access(p,center,false)&&p.isAlive()&&!p.isSpectator()&&!p.isCreative()&&p.distanceToSqr(Vec3.atCenterOf(center))<=RADIUS*RADIUS; }
    private static void cancel(ServerLevel level, ChallengeGenerator generator) {
        EndEncounterState ledger=EndEncounterState.get(level.getServer()); Map<UUID,ServerBossEvent> bars=BARS.get(level);
        // Marking each id cancelled in the ledger lets cancelledEntity recognise a mob that is not
        // loaded now; loaded mobs are discarded and lose their bars at once.
        for(UUID id:generator.activeMobs()){ ledger.cancel(id); if(level.getEntity(id) instanceof Mob mob){RegionalBossArena.clear(mob); mob.discard();} if(bars!=null){ServerBossEvent bar=bars.remove(id); if(bar!=null)bar.removeAllPlayers();} }
    }
    public static boolean cancelledEntity(Entity entity, ServerLevel level){return Level.END.equals(level.dimension())&&entity.entityTags().contains(MOB_TAG)&&EndEncounterState.get(level.getServer()).cancelled(entity.getUUID());}
    /**
     * Keeps only listed players who are still eligible, in the level's player order.
     */
    private static List<ServerPlayer> participants(ServerLevel level, List<UUID> ids, BlockPos center){return level.players().stream().filter(p->ids.contains(p.getUUID())&&eligible(p,center)).toList();}
    private static int averageMmr(EndgameRuntime runtime, ServerLevel level, BlockPos center){int radius=runtime.platform().config(level.getServer()).spawnDirector().nearbyMmrRadius(); return CohortDifficulty.average(level,center,radius,null,runtime.platform()::rating,1000);}

    /**
     * Returns the UUIDs of mobs actually added to the world, which may be fewer than wanted or
     * none.
     */
    static List<UUID> spawnWave(EndgameRuntime runtime, ServerLevel level, ChallengeGenerator generator, List<UUID> participants, ChallengeScaling.Plan scaling, int wave, int totalWaves) {
        String structure=type(generator.structureId());
        // Wave 1 uses activation+1 and later waves use activation itself, so activation 500 gives
        // seed 501 for wave 1 and 500 afterwards.
        long seed=generator.activation()+(wave==1?1:0);
        DungeonRunPlanner.Plan dungeon=DungeonRunPlanner.plan(structure,seed,totalWaves,scaling.averageMmr());
        DungeonRunPlanner.Room room=SpatialDungeonPlan.roomRule(generator,dungeon.room(wave),totalWaves);
        // An unknown structure falls back to the End City profile, and orElseThrow fails the wave
        // if that profile is also missing.
        ChallengeStructureCatalog.Profile profile=ChallengeStructureCatalog.profile(level.dimension().identifier().toString(),structure).orElseGet(()->ChallengeStructureCatalog.profile("minecraft:the_end","minecraft:end_city").orElseThrow());
        // With maxMobsPerWave 8, mobsForWave 6 and 3 extra room mobs, the wave wants min(8, 9) =
        // 8.
        int wanted=Math.min(scaling.maxMobsPerWave(),scaling.mobsForWave(wave)+room.extraMobs());
        ArrayList<UUID> spawned=new ArrayList<>(); EndEncounterState encounters=EndEncounterState.get(level.getServer()); RpgServerConfig.EncounterBalance config=runtime.platform().config(level.getServer()).encounters();
        // The last wave is the boss wave. A special encounter is possible only on wave 1 or the
        // boss wave, when the identity catalog has no authored roles, and when the frequency
        // policy allows it from the chance per ten thousand and the minimum gap since the last one
        // of that kind.
        boolean boss=wave==totalWaves; boolean special=!IdentityEncounterCatalog.authoredRoles(generator,wave,totalWaves)&&(wave==1||boss)&&EncounterFrequencyPolicy.allowed(seed,boss?config.regionalBossChancePerTenThousand():config.specialEncounterChancePerTenThousand(),level.getGameTime(),encounters.last(boss),boss?config.minimumTicksBetweenRegionalBosses():config.minimumTicksBetweenSpecialEncounters());
        List<SpecialEncounterCatalog.Entry> catalog=(boss?SpecialEncounterCatalog.bosses():SpecialEncounterCatalog.encounters()).stream().filter(e->e.dimension().equals("end")).toList();
        SpecialEncounterCatalog.Entry selected=special?SpecialEncounterCatalog.selectForContext(catalog,structure,seed):null;
        List<BlockPos> sites=SpatialDungeonPlan.sites(level,generator,wave);
        // Sites are tried in order until the quota is met; unsafe or disallowed sites are skipped.
        // The special species is used only for the first mob that is actually spawned.
        for(int index=0;index<sites.size()&&spawned.size()<wanted;index++){BlockPos pos=sites.get(index); if(!safeSpawn(level,pos)||!SpatialDungeonPlan.siteAllowed(level,generator,pos,participants,wave))continue; boolean useSpecial=selected!=null&&spawned.isEmpty();
            // A special encounter keeps its catalog species with an empty canonical choice;
            // otherwise the spatial plan and profile suggest a species that CanonicalEncounters
            // may replace.
            String species=useSpecial?selected.speciesId():SpatialDungeonPlan.species(generator,wave,index,profile.speciesFor(wave,index,generator.activation())); CanonicalEncounters.Choice canonical=useSpecial?new CanonicalEncounters.Choice(species,""):CanonicalEncounters.choose(level,generator,pos,wave,index,boss,spawned.isEmpty(),species); species=canonical.entity();
            EntityType<?> type=BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(species)); Entity created=type==null?null:type.create(level,EntitySpawnReason.TRIGGERED);
            // Each rejection (canonical apply, obstruction, collision or add) discards the mob and
            // moves to the next site, so only added mobs count toward the quota. A special spawn
            // stamps the encounter time and name; a boss is also boosted and recorded with the
            // wave's rating and roster.
            if(created instanceof Mob mob){EncounterMaterialization.position(mob,pos); mob.finalizeSpawn(level,level.getCurrentDifficultyAt(pos),EntitySpawnReason.TRIGGERED,null); mob.entityTags().add(MOB_TAG); mob.setPersistenceRequired(); if(useSpecial&&boss)mob.entityTags().add(BOSS_TAG); runtime.platform().prepareMob(mob,seed^pos.asLong()^wave,scaling.averageMmr(),useSpecial&&boss?selected.id():"",false); if(!canonical.apply(mob)){mob.discard(); continue;} if(!mob.checkSpawnObstruction(level)||!level.noCollision(mob)){mob.discard(); continue;} if(!level.addFreshEntity(mob)){mob.discard(); continue;} if(useSpecial){encounters.spawned(boss,level.getGameTime()); mob.setCustomName(Component.translatable("encounter.braritec_rpg.name."+selected.id())); mob.setCustomNameVisible(true); if(boss){boost(mob); encounters.boss(mob.getUUID(),new EndEncounterState.Boss(selected.id(),1,scaling.averageMmr(),participants));}} List<ServerPlayer> targets=participants(level,participants,generator.pos()); if(!targets.isEmpty())mob.setTarget(targets.getFirst()); spawned.add(mob.getUUID());}
            else if(created!=null)created.discard(); }
        // The room's hazards and effects start only if at least one mob entered the world.
        if(!spawned.isEmpty())DungeonRoomRuntime.enter(level,generator.pos(),SpatialDungeonPlan.center(generator,wave),participants,room,totalWaves,SpatialDungeonPlan.hazardAllowed(generator,wave,room),level.getGameTime(),true);
        return spawned;
    }

    /**
     * A site needs a loaded chunk, two air blocks with build height above them, a position inside
     * the world border, and a sturdy top face below that holds no block entity.
     */
    static boolean safeSpawn(ServerLevel level, BlockPos pos){return level.isLoaded(pos)&&level.isInsideBuildHeight(pos.above(2))&&level.getWorldBorder().isWithinBounds(pos)&&level.isEmptyBlock(pos)&&level.isEmptyBlock(pos.above())&&level.getBlockEntity(pos.below())==null&&level.getBlockState(pos.below()).isFaceSturdy(level,pos.below(),Direction.UP);}    private static void enterRoom(ServerLevel level, BlockPos center, List<UUID> ids, DungeonRunPlanner.Room room, int total){DungeonRoomRuntime.enter(level,center,ids,room,total);}

    static void reward(EndgameRuntime runtime, ServerLevel level, ChallengeGenerator generator, ServerPlayer player) {
        // Only listed participants who are in this level and still eligible at completion are
        // rewarded.
        if(!generator.participants().contains(player.getUUID())||player.level()!=level||!eligible(player,generator.pos())) return;
        // The receipt key combines structure, activation and player, so one run pays each player
        // at most once even if completion runs again.
        String receipt=generator.structureId()+"|"+generator.activation()+"|"+player.getUUID(); if(!EndEncounterState.get(level.getServer()).reserve(receipt)) return;
        int xp=ChallengeScaling.rewardXp(generator.totalWaves(),runtime.platform().config(level.getServer()).challenges()); player.giveExperiencePoints(xp); runtime.platform().milestone(player, EndPlatform.Milestone.ENCOUNTER_COMPLETED);
        // When the runtime's own challenge reward returns true, the relic below is skipped.
        if(runtime.rewardChallenge(player,type(generator.structureId())))return;
        // Activation is mixed with both halves of the player's UUID and folded to an int; floorMod
        // keeps the index in 0–2, so a fold of 7 picks delver_relic and −1 picks wayfinder_relic.
        long mixed=generator.activation()^player.getUUID().getMostSignificantBits()^Long.rotateLeft(player.getUUID().getLeastSignificantBits(),17); String relic=List.of("bulwark_relic","delver_relic","wayfinder_relic").get(Math.floorMod((int)(mixed^(mixed>>>32)),3));
        give(player,new ItemStack(EndContent.item(relic))); player.sendSystemMessage(Component.translatable("challenge.braritec_rpg.completed",xp,new ItemStack(EndContent.item(relic)).getHoverName()));
    }

    public static void onDeath(EndgameRuntime runtime, LivingEntity dead) {
        // Any End death clears regional arena data for the mob and is reported to the generator
        // state; only recorded bosses continue past that point.
        if(!(dead.level() instanceof ServerLevel level)||!Level.END.equals(level.dimension()))return; if(dead instanceof Mob source)RegionalBossArena.clear(source); EndEncounterState state=EndEncounterState.get(level.getServer()); EndEncounterState.Boss boss=state.boss(dead.getUUID());
        // The boss record is removed before rewards are handed out, so a later death event for the
        // same UUID finds no record.
        if(boss!=null&&dead instanceof Mob mob)EndBossAbilities.onDeath(runtime,level,mob,boss); ChallengeGeneratorState.get(level.getServer()).markDefeated(level.dimension().identifier().toString(),dead.getUUID()); if(boss==null)return; state.removeBoss(dead.getUUID());
        EnemyRewardRules.Band rewards=EnemyRewardRules.forMmr(boss.rating(),runtime.platform().config(level.getServer()).rewards());
        // A participant must be alive, in survival or adventure mode and within 72 blocks (squared
        // 5184); the per-boss, per-player receipt stops double payment.
        for(ServerPlayer p:level.players()) if(boss.participants().contains(p.getUUID())&&p.isAlive()&&!p.isCreative()&&!p.isSpectator()&&p.distanceToSqr(dead)<=72*72&&state.reserve("boss|"+dead.getUUID()+"|"+p.getUUID())){p.giveExperiencePoints(rewards.regionalBossExperience()); give(p,new ItemStack(Items.SHULKER_SHELL,rewards.regionalBossTrophyCount()));}
        Map<UUID,ServerBossEvent> bars=BARS.get(level); if(bars!=null){ServerBossEvent bar=bars.remove(dead.getUUID()); if(bar!=null)bar.removeAllPlayers();}
    }

    /**
     * Max health triples within 40–1024, so a base of 30 becomes 90 and 10 becomes 40. Armor gains
     * 8 up to 30, knockback resistance gains 0.35 up to 1, and health is refilled to the new
     * maximum.
     */
    private static void boost(Mob mob){AttributeInstance hp=mob.getAttribute(Attributes.MAX_HEALTH); if(hp!=null)hp.setBaseValue(Math.min(1024,Math.max(40,hp.getBaseValue()*3))); AttributeInstance armor=mob.getAttribute(Attributes.ARMOR); if(armor!=null)armor.setBaseValue(Math.min(30,armor.getBaseValue()+8)); AttributeInstance kb=mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE); if(kb!=null)kb.setBaseValue(Math.min(1,kb.getBaseValue()+0.35)); mob.setHealth(mob.getMaxHealth());}

    /**
     * Returns null when outside the End, unloaded, beyond the border, or when creation or
     * placement fails; otherwise the shulker is tagged, boosted and registered as a phase-1 boss.
     */
    public static Mob spawnMeteorBoss(EndgameRuntime runtime,ServerLevel level,BlockPos pos,List<UUID> participants,long seed){
        if(!Level.END.equals(level.dimension())||!level.isLoaded(pos)||!level.getWorldBorder().isWithinBounds(pos))return null;
        Mob mob=EntityTypes.SHULKER.create(level,EntitySpawnReason.TRIGGERED); if(mob==null)return null;
        EncounterMaterialization.position(mob,pos);
        mob.finalizeSpawn(level,level.getCurrentDifficultyAt(pos),EntitySpawnReason.TRIGGERED,null); mob.entityTags().add(MOB_TAG); mob.entityTags().add(BOSS_TAG); mob.setPersistenceRequired();
        int rating=averageMmr(runtime,level,pos); runtime.platform().prepareMob(mob,seed,rating,"convergence_archon",false);
        if(!mob.checkSpawnObstruction(level)||!level.noCollision(mob)||!level.addFreshEntity(mob)){mob.discard();return null;}
        // This literal name holds only until the next boss pass, which replaces it with the
        // translated phase name.
        boost(mob); mob.setCustomName(Component.literal("Convergence Archon — Fase 1/3")); mob.setCustomNameVisible(true);
        EndEncounterState.get(level.getServer()).boss(mob.getUUID(),new EndEncounterState.Boss("convergence_archon",1,rating,participants)); return mob;
    }

    static void tickBosses(ServerLevel level){
        EndEncounterState state=EndEncounterState.get(level.getServer()); Map<UUID,ServerBossEvent> bars=BARS.computeIfAbsent(level,ignored->new HashMap<>()); Set<UUID> visible=new HashSet<>();
        for(Map.Entry<UUID,EndEncounterState.Boss> entry:state.bosses().entrySet()) if(level.getEntity(entry.getKey()) instanceof Mob mob&&mob.isAlive()){
            // The phase never goes down: stored phase 3 stays 3 after healing to 90%. Otherwise
            // health at or below 33% is phase 3, at or below 66% is phase 2, and higher is phase
            // 1.
            visible.add(entry.getKey()); EndEncounterState.Boss data=entry.getValue(); float ratio=mob.getHealth()/Math.max(1,mob.getMaxHealth()); int phase=Math.max(data.phase(),ratio<=.33f?3:ratio<=.66f?2:1);
            // On a phase rise the boss gets 600 ticks of speed and strength, with amplifiers of
            // phase-1 and phase-2, plus 200 ticks of resistance.
            if(phase>data.phase()){state.boss(entry.getKey(),data.phase(phase)); mob.addEffect(new MobEffectInstance(MobEffects.SPEED,600,phase-1)); mob.addEffect(new MobEffectInstance(MobEffects.STRENGTH,600,phase-2)); mob.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,200,0));}
            // The record is read again here so the abilities see the phase that was just stored.
            EndBossAbilities.tick(level,mob,state.boss(entry.getKey())); MutableComponent name=Component.translatable("encounter.braritec_rpg.phase",Component.translatable("encounter.braritec_rpg.name."+data.id()),phase,3); mob.setCustomName(name);
            ServerBossEvent bar=bars.computeIfAbsent(entry.getKey(),id->new ServerBossEvent(id,name,BossEvent.BossBarColor.PURPLE,BossEvent.BossBarOverlay.NOTCHED_6)); bar.setName(name); bar.setProgress(Math.clamp(ratio,0,1));
            // The bar's audience is the non-spectators within 72 blocks of the boss; players who
            // leave that range are dropped before the current set is added.
            List<ServerPlayer> expected=level.players().stream().filter(p->!p.isSpectator()&&p.distanceToSqr(mob)<=72*72).toList(); for(ServerPlayer p:Set.copyOf(bar.getPlayers()))if(!expected.contains(p))bar.removePlayer(p); for(ServerPlayer p:expected)bar.addPlayer(p);
            // The outer gate runs every 5 ticks, so this fires once per second and emits 3+2×phase
            // particles.
            if(level.getGameTime()%20L==0)level.sendParticles(EndContent.particle("boss_signature/void"),mob.getX(),mob.getY()+mob.getBbHeight()*.55,mob.getZ(),3+phase*2,.5,.6,.5,.01*phase);
        }
        // Bars for bosses that are dead or not loaded are removed, and an unloaded boss gets a
        // fresh bar when it is next found.
        for(UUID id:Set.copyOf(bars.keySet())) if(!visible.contains(id))bars.remove(id).removeAllPlayers();
    }
    /**
     * Items that don't fit go to the ground at the player. clear() forgets every level's cursor
     * and hides and drops every boss bar.
     */
    private static void give(ServerPlayer p,ItemStack stack){if(!p.getInventory().add(stack))p.drop(stack,false,Prediction.SERVER_ONLY);}    public static void clear(MinecraftServer server){for(ServerLevel level:server.getAllLevels()){CURSORS.remove(level);Map<UUID,ServerBossEvent> bars=BARS.remove(level);if(bars!=null)bars.values().forEach(ServerBossEvent::removeAllPlayers);}}
}
