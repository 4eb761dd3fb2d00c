/*
 * Runs a tamed, saddle-only mount whose flight is a three-state machine kept in synced entity
 * data: grounded, powered flight and forced descent. Riding on the ground adds up horizontal
 * distance toward a training threshold. Once trained and rested, with enough air and food, a jump
 * starts powered flight from a recorded launch point. Each server tick drains air and food while
 * powered, drops to descent when any condition or the range and height box around the launch point
 * fails, and returns to grounded on touchdown. Movement comes from the ridden path through
 * getRiddenInput and travel, or from driveBridge reading the rider's raw client input when
 * DrakeProjection reports that rider as authenticated and available.
 */
package dev.braritec.rpg.industry.drake;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** Ridden creature with bounded energy and flight unlocked by ground training. */
public final class ChorusDrake extends AbstractHorse {
	/**
	 * Air in ticks: drops by one per powered tick and regains one per restingRecoveryTicks on the
	 * ground, up to flightTicks.
	 */
	private static final EntityDataAccessor<Integer> AIR = SynchedEntityData.defineId(ChorusDrake.class, EntityDataSerializers.INT);
	/**
	 * Food in ticks: set to feedingTicks by feeding, and drops by one per powered tick.
	 */
	private static final EntityDataAccessor<Integer> FOOD = SynchedEntityData.defineId(ChorusDrake.class, EntityDataSerializers.INT);
	/** Trained distance in sixteenths of a block for clients; the exact value remains on the server. */
	private static final EntityDataAccessor<Integer> TRAINING = SynchedEntityData.defineId(ChorusDrake.class, EntityDataSerializers.INT);
	/**
	 * State byte read through flight(); clients read it in travel and getRiddenInput so both sides
	 * apply the same motion rules.
	 */
	private static final EntityDataAccessor<Byte> FLIGHT = SynchedEntityData.defineId(ChorusDrake.class, EntityDataSerializers.BYTE);
	/**
	 * Block-rounded copy of launch, so the client's travel can enforce the range and height box
	 * without the exact server vector.
	 */
	private static final EntityDataAccessor<BlockPos> LAUNCH = SynchedEntityData.defineId(ChorusDrake.class, EntityDataSerializers.BLOCK_POS);

	/**
	 * Exact trained distance in blocks, kept only on the server and capped at trainingDistance
	 * while riding and at 256 on load.
	 */
	private double groundDistance;
	private boolean flightLimitWarned;
	private long birthEpoch;
	/**
	 * Reset to recoveryDelayTicks at takeoff and on every flight tick, then counts down on the
	 * ground; launch and air regain both wait for zero.
	 */
	private int restDelay;
	/**
	 * Consecutive ground ticks, capped at 40; a launch needs at least 20, and leaving the ground
	 * or landing resets it.
	 */
	private int grounded;
	/**
	 * After startFlight, landing is ignored for 10 ticks, so a drake still touching ground on the
	 * takeoff tick is not returned to state 0.
	 */
	private int takeoffGrace;
	/**
	 * flightHint stays silent until tickCount reaches this, limiting hints to one per 40 ticks.
	 */
	private long nextFlightNotice;
	private Vec3 launch = Vec3.ZERO;
	/**
	 * Position at the previous training tick, or null after any tick that failed the training
	 * conditions, so the first tick after a gap counts no distance.
	 */
	private Vec3 lastTraining;
	/**
	 * Set while the body is frozen as invalid; previousNoAi holds the NoAi flag to restore, and
	 * both are saved.
	 */
	private boolean recovering;
	private boolean previousNoAi;
	/**
	 * Jump key state from the last tick, so driveBridge acts only on a press edge and a held key
	 * launches once.
	 */
	private boolean bridgeJump;

	public ChorusDrake(EntityType<? extends ChorusDrake> type, Level level) {
		super(type, level);
		setPersistenceRequired();
		setCanPickUpLoot(false);
		this.xpReward = 0;
	}

	@Override protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(AIR, 0); b.define(FOOD, 0); b.define(TRAINING, 0);
		b.define(FLIGHT, (byte) 0); b.define(LAUNCH, BlockPos.ZERO);
	}

	/**
	 * Because defineId numbers accessors in declaration order, the other four custom accessors
	 * follow this id.
	 */
	public static int firstCustomDataId() { return AIR.id(); }
	public int air() { return entityData.get(AIR); }
	public int food() { return entityData.get(FOOD); }
	/** Synced trained distance in sixteenths of a block. */
	public int training() { return entityData.get(TRAINING); }
	/** 0 grounded, 1 powered flight, 2 controlled descent. */
	public int flight() { return entityData.get(FLIGHT); }
	public long birthEpoch() { return birthEpoch; }

	/** Sets up a newly born drake for its owner. */
	public void initialize(ServerPlayer p, long epoch) {
		setOwner(p); setTamed(true); this.birthEpoch = epoch;
		// A negative age makes the drake a baby that grows toward age 0 over maturityTicks.
		setAge(-settings().maturityTicks());
		entityData.set(AIR, 0); entityData.set(FOOD, 0);
		DrakeProjection.publish(this);
	}

	/** Adopts the drake as an adult with no stored air, food or ground distance. */
	public void initializeCreative(ServerPlayer p) {
		setOwner(p); setTamed(true); this.birthEpoch = 0L; setAge(0);
		entityData.set(AIR, 0); entityData.set(FOOD, 0); groundDistance = 0;
		DrakeProjection.publish(this);
	}

	/**
	 * Servers without a config get DISABLED; clients always use DEFAULT, so client-side checks
	 * rest on default values.
	 */
	private DrakeConfig settings() {
		return level() instanceof ServerLevel l
			? DrakeConfig.get(l.getServer()).orElse(DrakeConfig.DISABLED)
			: DrakeConfig.DEFAULT;
	}

	/**
	 * The server compares the exact distance with a small tolerance; the client compares synced
	 * sixteenths, e.g. trainingDistance 12.5 needs TRAINING of at least 200.
	 */
	public boolean trained() {
		return level() instanceof ServerLevel
			? groundDistance + 1.0E-6 >= settings().trainingDistance()
			: training() >= Math.ceil(settings().trainingDistance() * 16.0);
	}

	/**
	 * False when the drake has no owner reference.
	 */
	public boolean owns(Player p) { return getOwnerReference() != null && getOwnerReference().getUUID().equals(p.getUUID()); }
	public boolean liveBody() { return !(level() instanceof ServerLevel l) || DrakeService.live(l, this); }

	/**
	 * Non-server players skip the server-only checks; an authenticated server player also needs
	 * DrakeProjection.available(). Owner, adult, live body, living non-spectator rider, arena,
	 * wounded and area access must all pass.
	 */
	private boolean mayRide(Player p) {
		return (!(p instanceof ServerPlayer sp)
			|| (!DrakeProjection.authenticated(sp.getUUID()) || DrakeProjection.available()))
			&& owns(p) && !isBaby() && liveBody() && p.isAlive() && !p.isSpectator()
			&& (!(p instanceof ServerPlayer sp)
				|| (!ClassArena.activityLocked(sp) && !ClassArena.borrowedProfile(sp)
					&& ClassArena.authorized(sp) && !WoundedService.down(sp)
					&& CreatureAccess.allows(sp.level(), blockPosition(), sp.getUUID())));
	}

	@Override public LivingEntity getControllingPassenger() {
		LivingEntity passenger = super.getControllingPassenger();
		// On the server a rider who fails mayRide keeps riding but stops steering.
		return passenger instanceof Player p && (!(level() instanceof ServerLevel) || mayRide(p)) ? passenger : null;
	}
	/**
	 * Only a single player passenger is accepted, and only one who may ride.
	 */
	@Override protected boolean canAddPassenger(Entity e) { return e instanceof Player p && getPassengers().isEmpty() && mayRide(p); }
	@Override public boolean canUseSlot(EquipmentSlot slot) { return slot == EquipmentSlot.SADDLE; }
	@Override protected boolean canDispenserEquipIntoSlot(EquipmentSlot slot) { return false; }
	public boolean isFood(ItemStack s) { return s.is(Items.POPPED_CHORUS_FRUIT); }
	@Override public boolean canFallInLove() { return false; }
	@Override public ChorusDrake getBreedOffspring(ServerLevel l, AgeableMob other) { return null; }
	@Override protected void randomizeAttributes(RandomSource r) {}
	@Override protected boolean handleEating(Player p, ItemStack s) {
		// Owner-only, server-only and never during flight.
		if (!owns(p) || !liveBody() || !isFood(s) || !(p instanceof ServerPlayer sp)
			|| !EconomyRealm.player(sp)
			|| !CreatureAccess.allows(sp.level(), blockPosition(), sp.getUUID()) || flight() != 0) return false;
		DrakeConfig cfg = settings();
		// Refused only when food is already full, health is full and the drake is adult; otherwise
		// feeding resets food to feedingTicks rather than adding to it.
		if (food() >= cfg.feedingTicks() && getHealth() >= getMaxHealth() && !isBaby()) return false;
		heal(2f); entityData.set(FOOD, cfg.feedingTicks());
		// Feeding a baby also accelerates its maturation.
		if (isBaby()) ageUp(20);
		playSound(SoundEvents.FOX_EAT, 0.5f, 0.8f);
		return true;
	}

	/**
	 * On the server, non-owners and invalid bodies fail before any item handling, and a brush
	 * opens the drake screen; on the client a brush just reports success.
	 */
	@Override public InteractionResult mobInteract(Player p, InteractionHand hand) {
		if (level() instanceof ServerLevel) {
			if (!owns(p) || !liveBody()) return InteractionResult.FAIL;
			if (!(p instanceof ServerPlayer sp) || !EconomyRealm.player(sp)
				|| !CreatureAccess.allows(sp.level(), blockPosition(), sp.getUUID())) return InteractionResult.FAIL;
			if (p.getItemInHand(hand).is(Items.BRUSH)) {
				DrakeService.open(sp, this);
				return InteractionResult.SUCCESS_SERVER;
			}
		} else if (p.getItemInHand(hand).is(Items.BRUSH)) return InteractionResult.SUCCESS;
		// Popped chorus fruit goes through fedFood before the inherited horse interaction.
		if (isFood(p.getItemInHand(hand))) return fedFood(p, p.getItemInHand(hand));
		return super.mobInteract(p, hand);
	}

	@Override public void openCustomInventoryScreen(Player p) {
		if (!(level() instanceof ServerLevel) || mayRide(p)) super.openCustomInventoryScreen(p);
	}
	public boolean canJump() { return isSaddled() && !isBaby(); }
	@Override public void onPlayerJump(int power) { super.onPlayerJump(power); }
	/**
	 * On the server a launchable rider's jump starts flight in place of the horse jump; any other
	 * jump runs normally and may show a throttled hint.
	 */
	@Override public void handleStartJump(int power) {
		if (level() instanceof ServerLevel && getControllingPassenger() instanceof Player p && launchable(p)) {
			startFlight();
		} else {
			super.handleStartJump(power);
			if (getControllingPassenger() instanceof ServerPlayer p) flightHint(p);
		}
	}
	@Override public void handleStopJump() { super.handleStopJump(); }

	/**
	 * Every condition must hold at once, including at least 40 air and 40 food and 20 ground
	 * ticks.
	 */
	private boolean launchable(Player p) {
		DrakeConfig cfg = settings();
		return cfg.enabled() && mayRide(p) && isSaddled() && trained() && air() >= 40 && food() >= 40
			&& onGround() && grounded >= 20 && restDelay == 0 && !isInWater();
	}

	private void startFlight() {
		takeoffGrace = 10; flightLimitWarned = false;
		// Launch is stored both exactly for the server and as a block for clients; gravity is
		// turned off for the whole flight.
		launch = position(); entityData.set(LAUNCH, blockPosition()); setNoGravity(true); syncVelocity = true;
		entityData.set(FLIGHT, (byte) 1); grounded = 0; restDelay = settings().recoveryDelayTicks();
		// An upward push of 0.25 and clearing onGround lift the drake so the landing check does
		// not fire on the takeoff tick.
		setDeltaMovement(getDeltaMovement().x, 0.25, getDeltaMovement().z);
		setOnGround(false);
		playSound(SoundEvents.ENDER_DRAGON_FLAP, 0.4f, 1.5f);
	}

	/**
	 * In powered flight, climb follows pitch only while moving forward: looking up 30 degrees at
	 * full forward gives 30/60 = 0.5, within the 0.55 clamp. On the ground it lifts with 1.0;
	 * descent forces -0.7 and cuts forward to a fifth.
	 */
	@Override protected Vec3 getRiddenInput(Player p, Vec3 input) {
		if (flight() == 0) return super.getRiddenInput(p, input);
		double forward = p.zza;
		double strafe = p.xxa * 0.45;
		double vertical = flight() == 1 ? (onGround() ? 1.0
			: Math.clamp(-p.getXRot() / 60.0, -0.55, 0.55) * Math.max(0.0, forward)) : -0.7;
		return new Vec3(strafe, vertical, flight() == 1 ? forward : forward * 0.2);
	}

	/**
	 * Flight uses a fixed 0.18 ridden speed.
	 */
	@Override protected float getRiddenSpeed(Player p) { return flight() == 0 ? super.getRiddenSpeed(p) : 0.18F; }

	@Override public void travel(Vec3 input) {
		if (flight() != 0) {
			setNoGravity(true);
			Vec3 v = input;
			if (flight() == 2) v = new Vec3(input.x * 0.2, -0.7, input.z * 0.2);
			// Old velocity decays by a quarter each tick before the new input is added.
			setDeltaMovement(getDeltaMovement().scale(0.75));
			moveRelative(0.075f, v);
			Vec3 step = getDeltaMovement();
			double horizontal = step.horizontalDistance();
			double cap = flight() == 1 ? 0.30 : 0.05;
			// Horizontal speed is scaled to the cap keeping direction: (0.4, y, 0.3) has length
			// 0.5 and becomes (0.24, y, 0.18) under the 0.30 powered cap.
			if (horizontal > cap) step = new Vec3(step.x * cap / horizontal, step.y, step.z * cap / horizontal);
			// Descent sinks at a fixed 0.15; powered vertical speed stays within 0.16 either way.
			step = new Vec3(step.x, flight() == 2 ? -0.15 : Math.clamp(step.y, -0.16, 0.16), step.z);
			Vec3 origin = level() instanceof ServerLevel ? launch : Vec3.atBottomCenterOf(entityData.get(LAUNCH));
			DrakeConfig cfg = settings();
			Vec3 next = position().add(step);
			// Past flightRange all horizontal motion stops; above the height ceiling only upward
			// motion is removed.
			if (next.subtract(origin).horizontalDistance() > cfg.flightRange()) step = new Vec3(0, step.y, 0);
			if (next.y > origin.y + cfg.flightHeight() && step.y > 0) step = new Vec3(step.x, 0, step.z);
			setDeltaMovement(step);
			move(MoverType.SELF, step);
			// Clearing fall distance prevents fall damage when the flight ends.
			fallDistance = 0;
		} else {
			setNoGravity(false);
			super.travel(input);
		}
	}

	@Override public void tick() {
		super.tick();
		// Clients stop after the base tick; all state changes below happen on the server.
		if (!(level() instanceof ServerLevel l)) return;
		DrakeConfig cfg = settings();
		// Freeze the body while it is not the valid registered one, remembering its previous AI state.
		if (!DrakeService.validBody(l, this)) {
			if (!recovering) {
				recovering = true; previousNoAi = isNoAi(); ejectPassengers();
				setNoAi(true); setDeltaMovement(Vec3.ZERO);
			}
			DrakeService.invalidBody(l, this);
			return;
		}
		if (recovering) { recovering = false; setNoAi(previousNoAi); }
		setNoGravity(flight() != 0);
		if (takeoffGrace > 0) takeoffGrace--;
		if (flight() != 0) {
			// Holding restDelay at its maximum means the rest countdown starts only after landing.
			restDelay = cfg.recoveryDelayTicks();
			if (flight() == 1) {
				entityData.set(AIR, Math.max(0, air() - 1));
				entityData.set(FOOD, Math.max(0, food() - 1));
				// Exactly 40 is hit once as air drains, so the warning shows once per pass.
				if (air() == 40 && getControllingPassenger() instanceof ServerPlayer p) {
					p.sendOverlayMessage(DrakeService.text("low_flight"));
				}
				// Warns once per flight within 1.5 blocks of the range or 1 block of the ceiling.
				if (!flightLimitWarned && (position().subtract(launch).horizontalDistance() >= cfg.flightRange() - 1.5
					|| getY() >= launch.y + cfg.flightHeight() - 1.0)
					&& getControllingPassenger() instanceof ServerPlayer p) {
					flightLimitWarned = true;
					p.sendOverlayMessage(DrakeService.text("flight_boundary"));
				}
				// Any failed condition moves to descent; this code never returns state 2 to state
				// 1, only landing returns it to 0.
				boolean powered = cfg.enabled() && getControllingPassenger() instanceof Player p && mayRide(p) && air() > 0 && food() > 0
					&& position().subtract(launch).horizontalDistance() <= cfg.flightRange()
					&& getY() <= launch.y + cfg.flightHeight()
					&& CreatureAccess.allows(l, blockPosition(), getOwnerReference().getUUID());
				if (!powered) entityData.set(FLIGHT, (byte) 2);
				else if (tickCount % 12 == 0) playSound(SoundEvents.ENDER_DRAGON_FLAP, 0.25f, 1.8f);
			}
			// Keeps descent sinking at least 0.10 per tick.
			if (flight() == 2 && getDeltaMovement().y > -0.1) setDeltaMovement(getDeltaMovement().x, -0.10, getDeltaMovement().z);
			// Landing is checked on even ticks after the grace period and clears grounded, so the
			// 20-tick rest starts over.
			if (onGround() && takeoffGrace == 0 && tickCount % 2 == 0) { entityData.set(FLIGHT, (byte) 0); setNoGravity(false); grounded = 0; }
		} else if (onGround()) {
			grounded = Math.min(40, grounded + 1);
			// Air returns only once restDelay is zero and food remains: with restingRecoveryTicks
			// 5, 20 ground ticks return 4 air.
			if (restDelay > 0) restDelay--;
			else if (tickCount % cfg.restingRecoveryTicks() == 0 && food() > 0 && air() < cfg.flightTicks()) entityData.set(AIR, air() + 1);
		} else grounded = 0;

		// Bridged riders move through driveBridge; otherwise the jump edge memory is cleared.
		if (getControllingPassenger() instanceof ServerPlayer rider
			&& DrakeProjection.authenticated(rider.getUUID()) && DrakeProjection.available()) {
			driveBridge(rider);
		} else bridgeJump = false;

		// Clients get the drake state every 5 ticks.
		if (tickCount % 5 == 0) DrakeProjection.publish(this);

		// Training counts only ground riding with food, outside flight.
		if (onGround() && getControllingPassenger() instanceof Player p && mayRide(p) && food() > 0 && flight() == 0) {
			if (lastTraining != null) {
				double d = position().subtract(lastTraining).horizontalDistance();
				// Only steps up to 0.8 blocks count, so teleports and large jumps add nothing; 100
				// ticks at 0.3 blocks add 30 blocks, synced as 480.
				if (d > 0 && d <= 0.8) {
					groundDistance = Math.min(cfg.trainingDistance(), groundDistance + d);
					entityData.set(TRAINING, (int) Math.floor(groundDistance * 16.0 + 1.0E-6));
				}
			}
			lastTraining = position();
		} else lastTraining = null;
		// A riderless drake in flight is put into descent.
		if (flight() != 0 && getControllingPassenger() == null) entityData.set(FLIGHT, (byte) 2);
	}

	private void flightHint(ServerPlayer p) {
		if (tickCount < nextFlightNotice) return;
		nextFlightNotice = tickCount + 40;
		// The first failing check picks the hint key, in this priority order.
		String key = !settings().enabled() ? "disabled" : !trained() ? "training"
			: food() < 40 ? "food" : isInWater() ? "water"
			: restDelay > 0 || grounded < 20 || air() < 40 ? "rest"
			: !mayRide(p) ? "permission" : "ready";
		p.sendOverlayMessage(DrakeService.text("takeoff." + key));
	}

	/**
	 * Builds one tick of movement from the rider's raw keys and moves the drake directly, applying
	 * the same state speeds and launch box as travel.
	 */
	private void driveBridge(ServerPlayer p) {
		var input = p.getLastClientInput();
		boolean jump = input.jump() && !bridgeJump;
		bridgeJump = input.jump();
		boolean launched = jump && launchable(p);
		if (launched) startFlight();
		else if (jump && flight() == 0) flightHint(p);
		double forward = (input.forward() ? 1 : 0) - (input.backward() ? 1 : 0);
		double side = (input.left() ? 1 : 0) - (input.right() ? 1 : 0);
		// Diagonals are normalised: forward and side both 1 give length √2, so each becomes about
		// 0.707.
		double length = Math.max(1, Math.hypot(forward, side));
		forward /= length; side /= length;
		double speed = flight() == 1 ? 0.30 : flight() == 2 ? 0.05 : 0.16;
		double yaw = p.getYRot() * Math.PI / 180.0;
		// Vertical speed: 0.20 on launch, pitch-based climb scaled by 0.3 in powered flight, a
		// fixed -0.15 in descent, 0.42 for a ground jump or -0.04 to stay grounded, and otherwise
		// 0.08 more downward per tick down to -0.6.
		double dy = launched ? 0.20
			: flight() == 1 ? Math.clamp(-p.getXRot() / 60.0, -0.6, 0.6)
				* Math.max(0, forward) * 0.3
			: flight() == 2 ? -0.15
			: onGround() ? (jump ? 0.42 : -0.04) : Math.max(-0.6, getDeltaMovement().y - 0.08);
		// Yaw 0 moves toward +z; side input is halved.
		Vec3 step = new Vec3((-Math.sin(yaw) * forward + Math.cos(yaw) * side * 0.5) * speed, dy,
			(Math.cos(yaw) * forward + Math.sin(yaw) * side * 0.5) * speed);
		Vec3 next = position().add(step);
		if (flight() != 0 && next.subtract(launch).horizontalDistance() > settings().flightRange()) step = new Vec3(0, step.y, 0);
		if (flight() != 0 && next.y > launch.y + settings().flightHeight() && step.y > 0) step = new Vec3(step.x, 0, step.z);
		BlockPos at = BlockPos.containing(position().add(step));
		// When the target block denies the rider access, horizontal motion is dropped and only
		// downward motion is kept.
		if (!CreatureAccess.allows(p.level(), at, p.getUUID())) step = new Vec3(0, Math.min(0, dy), 0);
		// The drake faces the rider's view, with pitch halved.
		setYRot(p.getYRot()); setXRot(p.getXRot() * 0.5f); yHeadRot = getYRot(); yBodyRot = getYRot();
		setDeltaMovement(step); move(MoverType.SELF, step);
		if (flight() != 0) fallDistance = 0;
	}

	@Override public void remove(Entity.RemovalReason reason) {
		DrakeProjection.forget(this);
		super.remove(reason);
	}

	/**
	 * Portals are refused during flight.
	 */
	@Override public boolean canUsePortal(boolean allowPassengers) { return flight() == 0 && super.canUsePortal(allowPassengers); }
	@Override protected SoundEvent getAmbientSound() { return SoundEvents.FOX_AMBIENT; }
	@Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.FOX_HURT; }
	@Override protected SoundEvent getDeathSound() { return SoundEvents.FOX_DEATH; }
	@Override protected SoundEvent getEatingSound() { return SoundEvents.FOX_EAT; }

	@Override public void die(DamageSource source) {
		super.die(source);
		// DrakeService is told only when the drake is still dead after the base die.
		if (level() instanceof ServerLevel l && !isAlive()) DrakeService.confirmedDeath(l, this);
	}

	/**
	 * The launch point is saved exactly, not as a block.
	 */
	@Override protected void addAdditionalSaveData(ValueOutput o) {
		super.addAdditionalSaveData(o);
		o.putBoolean("ForestDrakePaused", recovering);
		o.putBoolean("ForestDrakePreviousNoAi", previousNoAi);
		o.putLong("ForestDrakeEpoch", birthEpoch);
		o.putInt("ForestDrakeAir", air()); o.putInt("ForestDrakeFood", food());
		o.putInt("ForestDrakeTraining", training());
		o.putDouble("ForestDrakeGroundDistance", groundDistance);
		o.putInt("ForestDrakeFlight", flight()); o.putInt("ForestDrakeRest", restDelay);
		o.putDouble("ForestDrakeLaunchX", launch.x); o.putDouble("ForestDrakeLaunchY", launch.y);
		o.putDouble("ForestDrakeLaunchZ", launch.z);
	}
	@Override protected void readAdditionalSaveData(ValueInput i) {
		super.readAdditionalSaveData(i);
		recovering = i.getBooleanOr("ForestDrakePaused", false);
		previousNoAi = i.getBooleanOr("ForestDrakePreviousNoAi", false);
		birthEpoch = Math.max(0L, i.getLongOr("ForestDrakeEpoch", 0L));
		// Loaded values are clamped: air 0 to 300, food 0 to 2400, flight 0 to 2 and rest 0 to
		// 1200, with a default of 60.
		entityData.set(AIR, Math.clamp(i.getIntOr("ForestDrakeAir", 0), 0, 300));
		entityData.set(FOOD, Math.clamp(i.getIntOr("ForestDrakeFood", 0), 0, 2400));
		// Without a stored ground distance, the training sixteenths are used: 480 gives 30 blocks.
		groundDistance = i.getDoubleOr("ForestDrakeGroundDistance",
			Math.clamp(i.getIntOr("ForestDrakeTraining", 0), 0, 4096) / 16.0);
		if (!Double.isFinite(groundDistance) || groundDistance < 0) groundDistance = 0;
		groundDistance = Math.min(256.0, groundDistance);
		// Rebuild the synced training value from the authoritative distance.
		entityData.set(TRAINING, (int) Math.floor(groundDistance * 16.0 + 1.0E-6));
		entityData.set(FLIGHT, (byte) Math.clamp(i.getIntOr("ForestDrakeFlight", 0), 0, 2));
		restDelay = Math.clamp(i.getIntOr("ForestDrakeRest", 60), 0, 1200);
		// A missing launch coordinate defaults to the current position.
		launch = new Vec3(i.getDoubleOr("ForestDrakeLaunchX", getX()),
			i.getDoubleOr("ForestDrakeLaunchY", getY()), i.getDoubleOr("ForestDrakeLaunchZ", getZ()));
		if (!Double.isFinite(launch.x) || !Double.isFinite(launch.y) || !Double.isFinite(launch.z)) {
			launch = position();
			// A corrupt launch anchor is never trusted as a flight origin; force a descent.
			entityData.set(FLIGHT, (byte) 2);
		}
		entityData.set(LAUNCH, BlockPos.containing(launch));
		// Clearing these means loading counts neither as rest ticks nor as a training step.
		grounded = 0; lastTraining = null;
		DrakeProjection.publish(this);
	}
}
