/*
 * Decides whether a player may use an artifact, carries out the use, and runs placed artifact
 * fields and frost arrows afterwards. activate first calls canUse, which checks player state,
 * cooldown, capacity and fuel against ArtifactLedger. It then prepares any field entities and
 * checks targets before anything is spawned or paid. Only after the effects succeed does it take
 * amethyst shards and TNT and record cooldowns. arrowLoaded fills the shared FIELDS set and marks
 * frost arrows, which frostHit then consumes. tickField runs each live field, and enemy, allied
 * and the installed pvp predicate decide who counts as a target.
 */
package dev.braritec.rpg.industry.artifact;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.WaveDefense;
import dev.braritec.rpg.classarena.WaveWorld;
import dev.braritec.rpg.combat.CombatControl;
import dev.braritec.rpg.combat.CombatSupport;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.jewelry.JewelryCasting;
import dev.braritec.rpg.industry.legends.LegendsRuntime;
import dev.braritec.rpg.industry.living.CohortDifficulty;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.spell.BoneGuardian;
import dev.braritec.rpg.industry.spell.EchoDecoy;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.weather.WeatherService;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server policy and visible effects for technical artifacts. */
public final class ArtifactRuntime {
    /**
     * Entity tag on an arrow that holds a pending frost charge; frostHit removes it so the charge
     * applies at most once.
     */
    public static final String FROST_TAG = "forest_artifact_frost";
    /**
     * Damage type used by source for every artifact hit, resolved from the registry at each call.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, IndustryCatalog.id("ritual"));
    /**
     * Until pvp(...) installs a predicate, every player-versus-player check through it fails, so
     * artifacts never hurt players by default.
     */
    private static BiPredicate<ServerPlayer, ServerPlayer> pvp = (a, b) -> false;
    /**
     * Weak keys let fields that vanish without being removed still be collected; the set is
     * synchronized because arrowLoaded adds to it and fields reads it.
     */
    private static final Set<ArtifactField> FIELDS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Iterating a synchronized set needs the manual lock. Removed entities are pruned first, and a
     * field is returned only if its level's UUID lookup yields this very instance.
     */
    public static List<ArtifactField> fields(ServerLevel level) { synchronized (FIELDS) { FIELDS.removeIf(Entity::isRemoved); return FIELDS.stream().filter(f -> f.level() == level && level.getEntity(f.getUUID()) == f).toList(); } }
    private ArtifactRuntime() {}

    public static void pvp(BiPredicate<ServerPlayer, ServerPlayer> predicate) { pvp = Objects.requireNonNull(predicate); }
    public static boolean protectionAllows(ServerPlayer actor, ServerPlayer target) { return pvp.test(actor, target); }
    /**
     * Adds to targetContext that the user must not be in astral or morph form, so such a player
     * can still be targeted but cannot use artifacts.
     */
    public static boolean context(ServerPlayer p) { return !AstralRuntime.active(p) && !MorphRuntime.active(p) && targetContext(p); }
    public static boolean targetContext(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !WoundedService.down(p) && !ClassArena.isolated(p)
                && !AdventureGames.borrowed(p) && (!WaveWorld.managed(p.level()) || WaveDefense.participant(p))
                && !CityProtection.city(p.level()) && !OfficialLobbyService.isLobbyPlayer(p);
    }
    /**
     * Inside a wave course, WaveDefense alone decides placement; everywhere else CreatureAccess
     * must allow the position for this player.
     */
    public static boolean ground(ServerPlayer p, BlockPos pos) { return WaveDefense.course(p) ? WaveDefense.ground(p, pos) : CreatureAccess.allows(p.level(), pos, p.getUUID()); }

    /**
     * With explain set, the first failing check is shown to the player as an overlay message keyed
     * by its reason.
     */
    public static boolean canUse(ServerPlayer p, ArtifactKind k, boolean explain) {
        // If ArtifactToolReceipt.reconcile fails, the player gets the generic unavailable message
        // before any other check runs.
        if (!ArtifactToolReceipt.reconcile(p)) { if (explain) p.sendOverlayMessage(Component.translatable("artifact.braritec_rpg.unavailable")); return false; }
        // Cooldown time comes from the server-wide ledger in wall-clock milliseconds, not game
        // ticks.
        String reason = null; long now = System.currentTimeMillis(); ArtifactLedger ledger = ArtifactLedger.get(p.level().getServer()); long remaining = ledger.remaining(p.getUUID(), k, now);
        // Checks run in a fixed order: context, picnic during combat, cooldown, capacity, fuel,
        // TNT. Remaining milliseconds round up to whole seconds, so 1500 ms shows as
        // (1500+999)/1000 = 2.
        if (!context(p)) reason = "context"; else if (k == ArtifactKind.PICNIC && SurvivalCombat.active(p)) reason = "picnic_combat"; else if (remaining > 0L) { if (explain) p.sendOverlayMessage(Component.translatable("artifact.braritec_rpg.wait", (remaining + 999L) / 1000L)); return false; }
        else if (!ledger.room(p.getUUID(), now)) reason = "capacity"; else if (p.getInventory().countItem(Items.AMETHYST_SHARD) < k.cost) reason = "fuel"; else if (k == ArtifactKind.MINES && p.getInventory().countItem(Items.TNT) < 1) reason = "tnt";
        if (reason != null) { if (explain) p.sendOverlayMessage(Component.translatable("artifact.braritec_rpg." + reason)); return false; }
        return true;
    }

    /**
     * A player is always allied with themselves, so self-targeting checks such as picnic may
     * include the user.
     */
    public static boolean allied(ServerPlayer p, ServerPlayer target) { return target == p || WaveDefense.sameRound(p, target) || CohortDifficulty.linked(p, target); }
    /**
     * Hostility toward a player needs every gate to pass: not allied, the target eligible, the PVP
     * game rule, vanilla canHarmPlayer and the installed pvp predicate.
     */
    public static boolean playerHostility(ServerPlayer p, ServerPlayer v) { return !allied(p,v) && targetContext(v) && p.level().getGameRules().get(GameRules.PVP) && p.canHarmPlayer(v) && pvp.test(p,v); }
    public static boolean enemy(ServerPlayer p, LivingEntity target) {
        // A bone guardian counts as an enemy exactly when its player owner would; a guardian with
        // no player owner is never an enemy.
        if (target instanceof BoneGuardian guardian) return guardian.getOwner() instanceof ServerPlayer owner && enemy(p, owner);
        // In a wave course, WaveDefense.attackAllowed replaces the spectator, self, CreatureAccess
        // and hostile-mob checks below.
        if (WaveDefense.course(p)) return target.isAlive() && !target.isInvulnerable() && p.hasLineOfSight(target) && WaveDefense.attackAllowed(p, target);
        if (target == p || !target.isAlive() || target.isInvulnerable() || target.isSpectator() || !p.hasLineOfSight(target) || !CreatureAccess.allows(p.level(), target.blockPosition(), p.getUUID())) return false;
        if (target instanceof ServerPlayer v) return playerHostility(p, v);
        // Tamed or owned creatures of allied players are spared; owned creatures of other players
        // fall through to the hostile-mob test.
        if (target instanceof OwnableEntity owned && owned.getOwner() instanceof ServerPlayer owner && allied(p, owner)) return false;
        return target instanceof Enemy;
    }
    /**
     * The owner is the causing entity and direct is the hitting entity, such as the field itself
     * or the player.
     */
    public static DamageSource source(ServerPlayer owner, Entity direct) { return new DamageSource(owner.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DAMAGE), direct, owner); }
    public static BlockPos aimedGround(ServerPlayer p) { return aimedGround(p, null); }
    /**
     * The ray length comes from JewelryCasting.reach for the kind. It returns null if either end
     * lies in an unloaded chunk or nothing is hit, otherwise the block space in front of the face
     * that was hit.
     */
    public static BlockPos aimedGround(ServerPlayer p, ArtifactKind kind) { Vec3 start = p.getEyePosition(), end = start.add(p.getLookAngle().scale(JewelryCasting.reach(p, kind))); if (!p.level().hasChunksAt(BlockPos.containing(start), BlockPos.containing(end))) return null; BlockHitResult hit = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos().relative(hit.getDirection()) : null; }
    /**
     * Every slot is searched, the off hand too, as canUse counted them. canUse has already counted
     * the items, so a shortfall here throws rather than giving the artifact away cheaply.
     */
    private static void remove(ServerPlayer p, Item item, int count) { for (int i = 0; i < p.getInventory().getContainerSize() && count > 0; i++) { ItemStack s = p.getInventory().getItem(i); if (!s.is(item)) continue; int n = Math.min(count, s.getCount()); s.shrink(n); count -= n; } if (count != 0) throw new IllegalStateException("Validated artifact payment changed on the server thread"); }

    public static boolean activate(ServerPlayer p, ArtifactKind k, ItemStack stack, InteractionHand hand, BlockPos ground) {
        if (!(stack.getItem() instanceof ArtifactItem item) || item.kind != k || !canUse(p, k, true)) return false;
        // A nonzero result means JewelryCasting handled the use itself, with a positive value
        // meaning success; zero falls through to the normal path.
        int decorated = JewelryCasting.tryActivate(p, k, stack, hand, ground); if (decorated != 0) return decorated > 0;
        ServerLevel l = p.level(); long now = System.currentTimeMillis();
        // Frost fails silently while the ledger's frost timer is running or the player carries no
        // arrow of any of the three kinds.
        if (k == ArtifactKind.FROST && (ArtifactLedger.get(l.getServer()).frost(p.getUUID(), now) > 0 || p.getInventory().countItem(Items.ARROW)+p.getInventory().countItem(Items.TIPPED_ARROW)+p.getInventory().countItem(Items.SPECTRAL_ARROW) < 1)) return false;
        if (k == ArtifactKind.FOG && p.hasEffect(MobEffects.INVISIBILITY)) return false;
        List<ArtifactField> fields = new ArrayList<>();
        // Fields must target ground within 6 blocks. The caps count fields, echo decoys and
        // weather entities together: 128 per level and 4 per player, so a player with two fields
        // trying MINES gets 2+3 = 5 and is denied.
        if (k.field()) { if (ground == null || !ground.closerToCenterThan(p.position(), 6.0) || !ground(p, ground)) return denied(p,"ground"); int count = k == ArtifactKind.MINES ? 3 : 1; List<ArtifactField> live = fields(l); if (live.size() + EchoDecoy.count(l,null) + WeatherService.count(l,null) + count > 128L || live.stream().filter(e -> p.getUUID().equals(e.creator())).count() + EchoDecoy.count(l,p.getUUID()) + WeatherService.count(l,p.getUUID()) + count > 4L) return denied(p,"capacity");
            // MINES places three fields at x offsets -2, 0 and +2. Each spot needs a sturdy top
            // face below, no fluid, no collision and line of sight. The fields are only built here
            // and not yet added, so a denial leaves nothing in the world.
            for (int n=0;n<count;n++){ BlockPos pos = count == 3 ? ground.offset((n-1)*2, 0, 0) : ground; if(!ground(p,pos)||!l.getBlockState(pos.below()).isFaceSturdy(l,pos.below(),Direction.UP)||!l.getFluidState(pos).isEmpty()) return denied(p,"ground"); ArtifactField field = ArtifactTypes.type().create(l, EntitySpawnReason.MOB_SUMMONED); if (field == null) return false; field.setPos(pos.getX()+0.5,pos.getY(),pos.getZ()+0.5); field.activate(p,k); if(!l.noCollision(field)||!p.hasLineOfSight(field)) return denied(p,"ground"); fields.add(field);} }
        // Up to six enemies within 4 blocks, nearest first; the box is inflated by 4 and then
        // trimmed to the sphere by the squared-distance test against 16.
        List<LivingEntity> targets = k == ArtifactKind.HORN || k == ArtifactKind.HARVESTER ? l.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(4), e -> p.distanceToSqr(e)<=16 && enemy(p,e)).stream().sorted(Comparator.comparingDouble(p::distanceToSqr)).limit(6L).toList() : List.of();
        if ((k == ArtifactKind.HORN || k == ArtifactKind.HARVESTER) && targets.isEmpty()) return denied(p,"target");
        if (k == ArtifactKind.PICNIC && !picnic(p)) return denied(p,"food");
        // Original kinds that are not fields are carried out by DungeonsArtifacts before any field
        // spawns, so its failure costs nothing.
        if (k.original() && !k.field() && !DungeonsArtifacts.activate(p,k)) return denied(p,"unavailable");
        // If any spawn fails, every prepared field is discarded, including ones already added, and
        // no payment or cooldown is taken.
        for (ArtifactField field : fields) if (!l.addFreshEntity(field)) { fields.forEach(Entity::discard); return false; }
        switch (k) {
            // Each hit target is repelled only when the block two blocks beyond it, along the
            // horizontal line away from the player, is loaded and has solid ground under it.
            case HORN -> { for (LivingEntity target : targets) if (target.hurtServer(l, source(p,p), 1.0F)) { Vec3 d = target.position().subtract(p.position()).multiply(1,0,1).normalize(); BlockPos next = BlockPos.containing(target.position().add(d.scale(2))); if (l.hasChunkAt(next) && l.getBlockState(next.below()).isSolid()) CombatControl.repel(target, source(p,p), 0.45, -d.x, -d.z); } }
            case FOG -> { p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,60,0), p); l.sendParticles(ParticleTypes.POOF,p.getX(),p.getY()+1,p.getZ(),16,.5,.6,.5,.02); }
            case HARVESTER -> { for (LivingEntity target : targets) target.hurtServer(l, source(p,p), 4.0F); l.sendParticles(ParticleTypes.SOUL,p.getX(),p.getY()+1,p.getZ(),24,2,.7,2,.02); }
            default -> { }
        }
        // Payment happens only after all effects succeed.
        if (k.cost > 0) remove(p, Items.AMETHYST_SHARD, k.cost); if (k == ArtifactKind.MINES) remove(p, Items.TNT, 1);
        // Besides the ledger entry, every artifact item gets a 120-tick shared cooldown, then the
        // used stack gets its kind's own cooldown and loses one durability.
        ArtifactLedger ledger = ArtifactLedger.get(l.getServer()); ledger.spend(p.getUUID(), k, now); LegendsRuntime.sharedCooldown(p); for (ArtifactKind kind : ArtifactKind.values()) p.getCooldowns().addCooldown(new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(kind.id))), 120); p.getCooldowns().addCooldown(stack,k.cooldown); stack.hurtAndBreak(1,p,hand==InteractionHand.MAIN_HAND?EquipmentSlot.MAINHAND:EquipmentSlot.OFFHAND); p.getInventory().setChanged(); p.containerMenu.broadcastChanges(); p.sendOverlayMessage(Component.translatable("artifact.braritec_rpg.used", Component.translatable("item.braritec_rpg."+k.id))); return true;
    }
    private static boolean denied(ServerPlayer p,String k){p.sendOverlayMessage(Component.translatable("artifact.braritec_rpg."+k));return false;}

    /**
     * Chooses up to three eligible allied players within 6 blocks, in UUID order so the choice is
     * stable; the owner may be one of them.
     */
    private static boolean picnic(ServerPlayer owner) { if (SurvivalCombat.active(owner)) return false; List<ServerPlayer> people = owner.level().players().stream()
            .filter(p -> context(p) && !SurvivalCombat.active(p) && p.distanceToSqr(owner) <= 36 && owner.hasLineOfSight(p) && allied(owner,p) && p.canEat(false) && !p.getAbilities().instabuild)
            .sorted(Comparator.comparing(Entity::getUUID)).limit(3L).toList(); int eaten = 0;
        // Each chosen player eats the first acceptable food from the owner's slots 0 to 35.
        // Leftover items from eating go back to the owner or are dropped, and the loop stops when
        // the owner runs out of food.
        for (ServerPlayer target : people) { int slot = -1; for (int i=0;i<36;i++) { ItemStack food=owner.getInventory().getItem(i); if(healthy(food)){slot=i;break;} } if(slot<0)break; ItemStack meal = owner.getInventory().removeItem(slot,1); ItemStack remainder = meal.finishUsingItem(owner.level(), target); if(!remainder.isEmpty() && !owner.getInventory().add(remainder)) owner.drop(remainder,false,Prediction.SERVER_ONLY); eaten++; }
        return eaten > 0; }
    /**
     * Excludes foods whose vanilla eating effects are harmful or random.
     */
    private static boolean healthy(ItemStack s){ return s.has(DataComponents.FOOD)&&!s.is(Items.ROTTEN_FLESH)&&!s.is(Items.SPIDER_EYE)&&!s.is(Items.PUFFERFISH)&&!s.is(Items.POISONOUS_POTATO)&&!s.is(Items.CHICKEN)&&!s.is(Items.SUSPICIOUS_STEW)&&!s.is(Items.CHORUS_FRUIT); }

    /**
     * Despite its name, it also records every loaded ArtifactField in FIELDS.
     */
    public static void arrowLoaded(Entity e, ServerLevel l) { if (e instanceof ArtifactField field) FIELDS.add(field);
        // Adding the seen tag returns true only the first time, so a reloaded arrow never takes a
        // second charge. Only moving arrows (speed above 0.1) from a player in context can take a
        // frost charge from the ledger.
        if (e instanceof AbstractArrow arrow && arrow.entityTags().add("forest_artifact_arrow_seen") && arrow.getDeltaMovement().lengthSqr() > 0.01 && arrow.getOwner() instanceof ServerPlayer p && context(p) && ArtifactLedger.get(l.getServer()).consumeFrost(p.getUUID(), System.currentTimeMillis())) arrow.entityTags().add(FROST_TAG); }
    /**
     * The frost tag is removed before the other checks, so a hit on a non-enemy still uses up the
     * charge.
     */
    public static void frostHit(AbstractArrow arrow, LivingEntity target) { if (arrow.entityTags().remove(FROST_TAG) && arrow.getOwner() instanceof ServerPlayer p && context(p) && enemy(p, target)) CombatControl.effect(target, new MobEffectInstance(MobEffects.SLOWNESS,40,0), p); }

    public static void tickField(ArtifactField f, ServerPlayer owner) {
        // Original kinds are ticked entirely by DungeonsArtifacts.
        if (f.kind().original()) { DungeonsArtifacts.tickField(f, owner); return; }
        ServerLevel l = owner.level();
        // Shielding reverses incoming, non-piercing arrows at a quarter of their speed and tags
        // them so each bounces once. Arrows from allied players or moving away are ignored, and
        // confluence fields bounce only enemy shots. Each bounce costs the field one hit, and it
        // stops early once the field is gone.
        if (f.kind() == ArtifactKind.SHIELDING) { double radius = f.effectRadius(3); for (AbstractArrow a : l.getEntitiesOfClass(AbstractArrow.class, f.getBoundingBox().inflate(radius), a -> a.distanceToSqr(f) <= radius * radius && a.getPierceLevel()==0 && a.getDeltaMovement().lengthSqr()>0.01 && !a.entityTags().contains("forest_artifact_bounced"))) { if(f.confluence()&&!(a.getOwner() instanceof LivingEntity source&&enemy(owner,source))||a.getOwner() instanceof ServerPlayer shooter&&allied(owner,shooter)||!f.hasLineOfSight(a)||a.getDeltaMovement().dot(f.position().subtract(a.position()))<=0) continue; a.entityTags().add("forest_artifact_bounced"); Vec3 v=a.getDeltaMovement().scale(-.25); a.setDeltaMovement(v); boolean remains=f.intercept(); f.hurtServer(l,source(owner,f),1); if(!remains)f.discard(); if(!f.isAlive()||f.isRemoved()) return; } return; }
        // Every 40 ticks, players are visited in UUID order and CombatSupport.totem is called for
        // those who qualify. The count stops at three successes because && skips the call once
        // healed reaches 3.
        if (f.kind() == ArtifactKind.REGENERATION) { if((f.tickCount%40)!=0)return; double radius = f.effectRadius(3); int healed=0; for(ServerPlayer p:l.players().stream().sorted(Comparator.comparing(Entity::getUUID)).toList()) if(healed<3&&context(p)&&allied(owner,p)&&p.distanceToSqr(f)<radius*radius&&f.hasLineOfSight(p)&&p.getHealth()<p.getMaxHealth()&&CombatSupport.totem(p)) healed++; return; }
        // Unarmed mines do nothing.
        if (f.kind() == ArtifactKind.MINES && !f.armed()) return;
        // Other fields act every 10 ticks, mines within 1.4 blocks and the rest within 2.5.
        if ((f.tickCount % 10) != 0) return; double radius = f.kind() == ArtifactKind.MINES ? 1.4 : 2.5;
        List<LivingEntity> victims = l.getEntitiesOfClass(LivingEntity.class, f.getBoundingBox().inflate(radius), victim -> victim.distanceToSqr(f) <= radius * radius && enemy(owner, victim) && f.hasLineOfSight(victim)).stream().sorted(Comparator.comparingDouble(f::distanceToSqr)).limit(6L).toList();
        // A mine fires only when victims exist and trigger() agrees. It deals 4 damage to up to
        // six nearest victims, then removes itself.
        if (f.kind() == ArtifactKind.MINES) { if (!victims.isEmpty() && f.trigger()) { for (LivingEntity v : victims) v.hurtServer(l,source(owner,f),4.0F); l.sendParticles(ParticleTypes.POOF,f.getX(),f.getY()+0.4,f.getZ(),16,1,.4,1,.02); f.discard(); } return; }
        // BREW applies weakness and other fields slowness, for 30 ticks; since this repeats every
        // 10 ticks, the effect lasts while the victim stays in range.
        for (LivingEntity v : victims) CombatControl.effect(v,new MobEffectInstance(f.kind() == ArtifactKind.BREW ? MobEffects.WEAKNESS : MobEffects.SLOWNESS,30,0), owner);
    }
}
