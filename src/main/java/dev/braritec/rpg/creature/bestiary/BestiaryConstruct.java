/*
 * Implements an owned iron-golem troop whose behaviour is driven by its BestiaryKind. It picks
 * targets, heals allied golems, spends charges as ammo for the cannon kinds, and can spawn
 * short-lived cobblestone helpers. tick first checks whether a lease or parent link has expired,
 * then scans for targets once a second, then runs the MEND support ability. mobInteract lets only
 * the creator inspect, refill, summon or repair the construct. The creator UUID gates almost
 * everything: with none set, the construct stands still and never attacks. Charges, cooldown and
 * helper lifetime are shared between tick and mobInteract, and they are saved and clamped on load.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.city.GolemAbilities;
import dev.braritec.rpg.industry.city.MaterialGolem;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class BestiaryConstruct extends IronGolem implements OwnableEntity {
	/**
	 * Byte synched to clients; this class sets it to 1 after a MEND heal and back to 0 when a
	 * non-damaging kind's cooldown has ended.
	 */
	private static final EntityDataAccessor<Byte> POSE =
		SynchedEntityData.defineId(BestiaryConstruct.class, EntityDataSerializers.BYTE);
	public final BestiaryKind kind;
	/**
	 * creator is the owning player's UUID; parent is set only on helpers spawned by a CREATE
	 * construct and names the construct that spawned them.
	 */
	private UUID creator, parent;
	/**
	 * charges is capped at 9 by every refill path and by loading; cooldown drops by one per server
	 * tick and blocks abilities while positive; lifetime is a helper's remaining ticks.
	 */
	private int charges, cooldown, lifetime;
	/**
	 * Wall-clock milliseconds at which a leased summon is removed; 0 means there is no lease.
	 */
	private long summonExpires;
	private BestiaryAttackGoal combat;

	/** Synched data id of the POSE accessor. */
	public static int bridgeMetadataBoundary() { return POSE.id(); }
	/**
	 * registerGoals is left empty and the goals are added here instead, after kind is assigned,
	 * because the combat goal is built from kind.
	 */
	public BestiaryConstruct(EntityType<? extends BestiaryConstruct> type, Level level, BestiaryKind kind) {
		super(type, level);
		this.kind = kind;
		setPlayerCreated(true);
		xpReward = 0;
		combat = new BestiaryAttackGoal(this, kind);
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(2, combat);
		this.goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.6D));
		this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
	}
	@Override protected void registerGoals() {}

	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(POSE, (byte) 0);
	}
	public byte pose() { return entityData.get(POSE); }
	public void pose(byte pose) { this.entityData.set(POSE, pose); }
	public java.util.UUID creator() { return creator; }
	/**
	 * Setting an owner also marks the entity persistent, so it does not despawn like a wild mob.
	 */
	public void owner(java.util.UUID owner) { this.creator = owner; setPersistenceRequired(); }
	@Override public EntityReference<LivingEntity> getOwnerReference() { return creator == null ? null : EntityReference.of(creator); }
	/**
	 * Without a creator nothing is attackable, which also keeps unowned constructs passive in
	 * tick.
	 */
	public boolean mayAttack(LivingEntity entity) { return creator != null && GolemAbilities.hostile(this, entity); }
	public int charges() { return charges; }
	public int troopCost() { return kind.troopCost; }
	/**
	 * Only the two cannon kinds use charges as ammo; every other kind counts as always loaded.
	 */
	public boolean canonicalAmmo() { return kind == BestiaryKind.CANON_FURNACE_GOLEM || kind == BestiaryKind.CANON_MELON_GOLEM; }
	public boolean hasCanonicalCharge() { return !canonicalAmmo() || charges > 0; }
	/**
	 * For non-ammo kinds this returns true without spending anything; for ammo kinds it takes one
	 * charge, or returns false when charges are at zero.
	 */
	public boolean spendCanonicalCharge() {
		if (!canonicalAmmo()) return true;
		if (charges <= 0) return false;
		charges--;
		return true;
	}
	/**
	 * Helpers (parent set) and leased summons are temporary, which bars them from refills,
	 * summoning and repair in mobInteract.
	 */
	public boolean temporary() { return parent != null || summonExpires > 0L; }
	public boolean leased() { return summonExpires > 0L; }

	/** Expires the summon after the given number of ticks (clamped to 1..400), measured in wall-clock time. */
	public void lease(int ticks) {
		// The lease lasts ticks times 50 ms, computed as a long: 20 ticks gives 1000 ms, and
		// anything above 400 is capped at 20000 ms.
		summonExpires = System.currentTimeMillis() + Math.clamp(ticks, 1, 400) * 50L;
	}

	@Override
	public void tick() {
		// The lease check runs before super.tick so a discarded summon does no further work this
		// tick. The lease ends when time runs out, the owner is offline or in another level, the
		// owner's artifact context no longer holds, or the area stops allowing the creator.
		if (summonExpires > 0L && level() instanceof ServerLevel level) {
			ServerPlayer owner = creator == null ? null : level.getServer().getPlayerList().getPlayer(creator);
			if (System.currentTimeMillis() >= summonExpires || owner == null || owner.level() != level
					|| !ArtifactRuntime.context(owner) || !CreatureAccess.allows(level, blockPosition(), creator)) {
				// The troop order entry is removed before discard so it no longer refers to this
				// entity.
				TroopOrders.get(level).remove(getUUID());
				discard();
				return;
			}
		}
		super.tick();
		if (!(level() instanceof ServerLevel level) || kind == null) return;
		// A helper loses one lifetime tick per server tick and vanishes when lifetime reaches 0 or
		// its parent is missing or dead, so a helper spawned with 600 lasts at most 600 ticks.
		if (parent != null && (--lifetime <= 0 || !(level.getEntity(parent) instanceof BestiaryConstruct p) || !p.isAlive())) { discard(); return; }
		// An ownerless construct drops its target and stops moving.
		if (creator == null) { setTarget(null); getNavigation().stop(); return; }
		BestiaryDiscovery.discover(this, level);
		if (cooldown > 0) cooldown--;
		// Every 20 ticks it clears a target that is no longer attackable. Then, for damaging kinds
		// kept active by the troop budget, it picks the nearest attackable entity within 12 blocks
		// and targets it only if it is in line of sight.
		if (tickCount % 20 == 0) {
			if (getTarget() != null && !mayAttack(getTarget())) setTarget(null);
			if (getTarget() == null && kind.damage > 0.0 && TroopBudget.active(this)) {
				LivingEntity nearest = level.getEntitiesOfClass(LivingEntity.class,
						getBoundingBox().inflate(12.0), this::mayAttack).stream()
					.min(java.util.Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
				if (nearest != null && hasLineOfSight(nearest)) setTarget(nearest);
			}
		}
		// Support needs an active troop slot, permission at the current position and no cooldown.
		// Because of this early return, cooldown is always 0 below unless a heal has just reset
		// it.
		if (!TroopBudget.active(this) || creator == null
				|| !CreatureAccess.allows(level, blockPosition(), creator) || cooldown > 0) return;
		if (kind.ability == BestiaryKind.Ability.MEND && charges > 0) {
			// Picks the golem with the lowest health fraction among visible, same-owner, active,
			// player-created golems within 6 blocks; one at 50/100 (0.5) is chosen over one at
			// 30/40 (0.75).
			IronGolem injured = level.getEntitiesOfClass(IronGolem.class, getBoundingBox().inflate(6.0),
				e -> e != this && e.isPlayerCreated() && e.getHealth() < e.getMaxHealth() && hasLineOfSight(e) && sameOwner(e) && TroopBudget.active(e))
				.stream().min(java.util.Comparator.comparingDouble(e -> e.getHealth() / e.getMaxHealth())).orElse(null);
			if (injured != null) {
				injured.heal(4.0F);
				// Each heal spends one charge and blocks further support for 200 ticks.
				charges--; cooldown = 200; pose((byte) 1);
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, injured.getX(), injured.getY() + 1.0, injured.getZ(), 8, 0.3, 0.3, 0.3, 0.0);
			}
		}
		// This only runs with cooldown 0 when no heal happened, so a heal's pose lasts until its
		// cooldown ends; damaging kinds are left untouched here.
		if (cooldown == 0 && kind.damage == 0.0) pose((byte) 0);
	}

	/**
	 * Only other constructs and material golems can share an owner; any other iron golem never
	 * counts.
	 */
	private boolean sameOwner(IronGolem golem) {
		return golem instanceof BestiaryConstruct other ? Objects.equals(other.creator, creator) :
			golem instanceof MaterialGolem material ? Objects.equals(material.creator(), creator) : false;
	}
	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		if (!Objects.equals(creator, player.getUUID())) return InteractionResult.FAIL;
		ItemStack held = player.getItemInHand(hand);
		if (held.is(Items.BRUSH)) {
			if (player instanceof ServerPlayer server) {
				BestiaryDiscovery.describe(server, kind);
				server.sendSystemMessage(net.minecraft.network.chat.Component.literal("Tropa: " + troopCost() + " / 24 · Cargas: " + charges + " / 9 · " + (TroopBudget.active(this) ? "Activa" : "En reserva")));
			}
			return InteractionResult.SUCCESS;
		}
		// The client reports success without changing state; the server decides the real outcome.
		if (!(level() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
		if (!CreatureAccess.allows(level, blockPosition(), creator) || temporary()) return InteractionResult.FAIL;
		if (canonicalAmmo()) {
			Item ammo = kind == BestiaryKind.CANON_FURNACE_GOLEM ? Items.COAL : Items.MELON_SLICE;
			int amount = kind == BestiaryKind.CANON_FURNACE_GOLEM ? 8 : 4;
			// A load happens only if it keeps charges at 9 or below: coal adds 8, so it needs 1
			// charge or fewer, and a melon slice adds 4, so it needs 5 or fewer. Otherwise the
			// player is told the ammo item and amount, and the use passes.
			if (held.is(ammo) && charges + amount <= 9) {
				charges += amount;
				held.consume(1, player);
				if (player instanceof ServerPlayer server) server.sendOverlayMessage(ProcessPresentation.text("troop.loaded", charges, 9));
				return InteractionResult.SUCCESS;
			}
			if (player instanceof ServerPlayer server) server.sendOverlayMessage(ProcessPresentation.text("troop.ammo", new ItemStack(ammo).getHoverName(), amount, charges, 9));
			return InteractionResult.PASS;
		}
		// Refills of 3 are accepted only up to 6 charges, so the total never passes 9.
		if (kind.ability == BestiaryKind.Ability.MEND && held.is(Items.HONEYCOMB) && charges <= 6) {
			charges += 3; held.consume(1, player); return InteractionResult.SUCCESS;
		}
		if (kind.ability == BestiaryKind.Ability.CREATE && held.is(Items.AMETHYST_SHARD) && charges <= 6) {
			charges += 3; held.consume(1, player); return InteractionResult.SUCCESS;
		}
		// Summoning needs a charge, no cooldown and an active slot. The defense pool must hold
		// fewer than 8 troops, and the selected troops' cost plus the helper's cost must stay
		// within 24.
		if (kind.ability == BestiaryKind.Ability.CREATE && held.is(Items.STICK)) {
			if (charges <= 0 || cooldown > 0 || !TroopBudget.active(this)) return InteractionResult.FAIL;
			// The helper appears two blocks along +x, centred on its block, owned by the same
			// creator, linked to this construct as parent, and given 600 ticks of life.
			BlockPos at = blockPosition().offset(2, 0, 0);
			BestiaryKind child = BestiaryKind.COBBLESTONE_GOLEM;
			List<PathfinderMob> defense = TroopBudget.defensePool(this);
			if (defense == null || defense.size() >= 8
					|| TroopBudget.select(defense).stream().mapToInt(TroopBudget::cost).sum() + child.troopCost > 24)
				return InteractionResult.FAIL;
			BestiaryConstruct summon = (BestiaryConstruct) BestiaryTypes.type(child).create(level, EntitySpawnReason.MOB_SUMMONED);
			if (summon == null || !CreatureAccess.allows(level, at, creator)) return InteractionResult.FAIL;
			summon.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5); summon.owner(creator); summon.parent = getUUID(); summon.lifetime = 600;
			CreativeMobContexts.inherit(summon, this);
			// Spawning fails without spending a charge if the spot collides, has no solid block
			// beneath, or the level rejects the entity.
			if (!level.noCollision(summon) || !level.getBlockState(at.below()).isSolid() || !level.addFreshEntity(summon))
				return InteractionResult.FAIL;
			charges--; cooldown = 200; return InteractionResult.SUCCESS;
		}
		// Fallback repair: each item of the kind's material heals 8 health, and nothing is
		// consumed at full health.
		if (!held.is(repairMaterial()) || getHealth() >= getMaxHealth()) return InteractionResult.PASS;
		heal(8.0F);
		held.consume(1, player);
		return InteractionResult.SUCCESS;
	}

	/**
	 * Kinds not listed repair with cobblestone.
	 */
	private Item repairMaterial() { return switch (kind) { case PLANK_GOLEM -> Items.OAK_PLANKS; case MOSSY_GOLEM -> Items.MOSS_BLOCK; case FIRST_DIORITE -> Items.DIORITE; default -> Items.COBBLESTONE; }; }
	@Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		boolean hurt = super.hurtServer(level, source, amount);
		// Any hit that lands interrupts the combat goal.
		if (hurt && combat != null) combat.interrupt();
		return hurt;
	}
	/**
	 * Left empty so this override adds no death loot.
	 */
	@Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource damage, boolean recentlyHit) {}
	@Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output);
		output.storeNullable("ForestCreator", UUIDUtil.CODEC, creator);
		output.storeNullable("ForestParent", UUIDUtil.CODEC, parent); output.putInt("ForestCharges", charges);
		output.putInt("ForestSupportCooldown", cooldown); output.putInt("ForestTemporaryLife", lifetime);
		output.putLong("ForestSummonExpires", summonExpires); }
	/**
	 * Loading clamps charges to 0..9, cooldown to 0..200 and lifetime to 0..600, turns a negative
	 * expiry into 0, and sets the player-created flag again; missing keys fall back to 0 or null.
	 */
	@Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input);
		creator = input.read("ForestCreator", UUIDUtil.CODEC).orElse(null); parent = input.read("ForestParent", UUIDUtil.CODEC).orElse(null);
		charges = Math.clamp(input.getIntOr("ForestCharges", 0), 0, 9); cooldown = Math.clamp(input.getIntOr("ForestSupportCooldown", 0), 0, 200);
		lifetime = Math.clamp(input.getIntOr("ForestTemporaryLife", 0), 0, 600);
		summonExpires = Math.max(0L, input.getLongOr("ForestSummonExpires", 0L));
		setPlayerCreated(true); }
}
