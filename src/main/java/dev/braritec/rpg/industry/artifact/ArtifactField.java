/*
 * A stationary, goalless mob that stands for a temporary artifact field placed by a player. It
 * keeps its artifact kind in synched data and counts down both a tick budget and a wall-clock
 * deadline, discarding itself when any liveness check fails. activate sets owner, kind and
 * lifetime; activateJewelry and activateConfluence call it first and then narrow radius,
 * interception count and lifetime. Each server tick validates owner and limits, then hands the
 * effects to ArtifactRuntime.tickField and refreshes ArtifactProjection. Saving and loading
 * round-trip this state, except that a confluence expires on reload and unreadable jewelry data
 * marks the field invalid.
 */
package dev.braritec.rpg.industry.artifact;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.jewelry.JewelFieldSnapshot;
import dev.braritec.rpg.industry.jewelry.JewelKind;
import dev.braritec.rpg.industry.jewelry.JewelryCasting;
import dev.braritec.rpg.industry.ritual.RitualService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ArtifactField extends PathfinderMob implements OwnableEntity {
  /**
   * Holds the ArtifactKind ordinal as a byte so clients see the kind too; every reader clamps it
   * into the enum range.
   */
  private static final EntityDataAccessor<Byte> SPELL =
      SynchedEntityData.defineId(ArtifactField.class, EntityDataSerializers.BYTE);
  /** Player that created the field. */
  private UUID creator;
  /** Ticks left before the field expires. */
  private int remaining;
  /**
   * Counted by intercept(); for SHIELDING fields tick discards the entity once this reaches
   * interceptionLimit().
   */
  private int intercepted;
  /** Real-time expiry backstop, in epoch milliseconds. */
  private long deadline;
  /**
   * Set by the first trigger() call and saved, so a one-shot effect stays spent after a reload.
   */
  private boolean triggered;
  /**
   * When set, radius is capped at 2.5 blocks, the interception limit becomes confluenceLimit, and
   * each tick also requires RitualService.live.
   */
  private boolean confluence;
  /**
   * paid * interceptions from the latest contribution; also used as the field's maximum health.
   */
  private int confluenceLimit;
  /**
   * Wall-clock and game-time stamps of the first contribution; later contributions measure
   * lifetime from them, so topping up does not restart the clock.
   */
  private long confluenceBorn;
  private long confluenceTick;
  /**
   * Snapshot that caps radius, interceptions and duration; null for plain fields.
   */
  private JewelFieldSnapshot jewelry;
  /**
   * Set only on load when jewelry data cannot be used; the next tick discards the field, and
   * saving keeps the schema marker so it stays invalid.
   */
  private boolean invalidJewelry;

  /**
   * No experience drop and no distance despawn; the lifetime is governed only by tick.
   */
  public ArtifactField(EntityType<? extends ArtifactField> type, Level level) {
    super(type, level);
    xpReward = 0;
    setPersistenceRequired();
  }

  /**
   * No AI goals, and tick also zeroes motion, so the field never moves by itself.
   */
  @Override
  protected void registerGoals() {}

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    super.defineSynchedData(builder);
    // REGENERATION is the placeholder kind until activate or a load sets the real one.
    builder.define(SPELL, (byte) ArtifactKind.REGENERATION.ordinal());
  }

  public static int firstCustomDataId() {
    // ID of the first synched key defined by this class.
    return SPELL.id();
  }

  @Override
  public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
    // Publishes the field to ArtifactProjection each time a tracking client is sent the spawn
    // packet.
    ArtifactProjection.publish(this);
    return super.getAddEntityPacket(tracker);
  }

  /** Entity construction may refresh dimensions before synched data exists. */
  public ArtifactKind kind() {
    // The clamp keeps a bad stored byte from indexing outside the enum: -1 reads as the first
    // kind, 25 as the last.
    return entityData == null
        ? ArtifactKind.REGENERATION
        : ArtifactKind.values()[
            Math.clamp(entityData.get(SPELL), 0, ArtifactKind.values().length - 1)];
  }

  public UUID creator() {
    return creator;
  }

  @Override
  public EntityReference<LivingEntity> getOwnerReference() {
    return creator == null ? null : EntityReference.of(creator);
  }

  /**
   * duration is in ticks and the deadline uses 50 ms per tick, so REGENERATION's 140 ticks give a
   * 7000 ms backstop; dimensions are refreshed because MINES uses a smaller hitbox.
   */
  public void activate(ServerPlayer player, ArtifactKind spell) {
    creator = player.getUUID();
    entityData.set(SPELL, (byte) spell.ordinal());
    remaining = spell.duration;
    deadline = System.currentTimeMillis() + spell.duration * 50L;
    setCustomName(Component.translatable("item.braritec_rpg." + spell.id));
    refreshDimensions();
    ArtifactProjection.refresh(this);
  }

  public void activateJewelry(
      ServerPlayer player, ArtifactKind spell, JewelFieldSnapshot snapshot, long paidAt) {
    // Rejects the spell before any state changes.
    if (!JewelKind.supports(spell)) {
      throw new IllegalArgumentException("Unsupported jewelry field");
    }
    activate(player, spell);
    jewelry = Objects.requireNonNull(snapshot);
    // The earlier of the two deadlines wins, so time between payment and placement shortens the
    // field.
    deadline = Math.min(deadline, paidAt + snapshot.duration() * 50L);
    long minimum = deadline - System.currentTimeMillis();
    // Milliseconds are rounded up to ticks, capped at the snapshot duration and floored at 0.
    // Example: duration 100, paid 1000 ms ago gives minimum 4000 and (4000+49)/50 = 80 ticks.
    remaining =
        (int)
            Math.max(0L, Math.min(snapshot.duration(), (minimum + 49L) / 50L));
  }

  public JewelFieldSnapshot jewelry() {
    return jewelry;
  }

  public boolean confluence() {
    return confluence;
  }

  public void activateConfluence(
      ServerPlayer player, int paid, int ticks, int interceptions) {
    // Each contribution must pay 1..4, last 80..120 ticks and allow 1..2 interceptions.
    if (paid < 1
        || paid > 4
        || ticks < 80
        || ticks > 120
        || interceptions < 1
        || interceptions > 2) {
      throw new IllegalArgumentException("Confluence budget");
    }
    // A later contribution must raise the limit strictly, otherwise it is rejected as a repeat.
    if (confluence && paid * interceptions <= confluenceLimit) {
      throw new IllegalStateException("Repeated confluence contribution");
    }
    float beforeHealth = confluence ? getHealth() : 0f;
    int previousLimit = confluence ? confluenceLimit : 0;
    // The first contribution creates the field as a floating SHIELDING field and stamps its birth
    // times.
    if (!confluence) {
      if (jewelry != null || (creator != null && !player.getUUID().equals(creator))) {
        throw new IllegalStateException("Confluence owner");
      }
      activate(player, ArtifactKind.SHIELDING);
      setNoGravity(true);
      confluenceBorn = System.currentTimeMillis();
      confluenceTick = level().getGameTime();
      confluence = true;
      setCustomName(RitualService.text("title"));
    }
    // Runs after creation, so a contribution from a player other than the creator, or onto a
    // jewelry field, throws.
    if (!player.getUUID().equals(creator) || kind() != ArtifactKind.SHIELDING || jewelry != null) {
      throw new IllegalStateException("Confluence owner");
    }
    confluenceLimit = paid * interceptions;
    // Game ticks already elapsed are subtracted. Example: paid 2, ticks 100 gives 200; a paid-3
    // top-up 50 ticks later gives 300 - 50 = 250.
    remaining = (int) Math.max(0L, paid * ticks - (level().getGameTime() - confluenceTick));
    deadline = confluenceBorn + paid * ticks * 50L;
    AttributeInstance maximum = getAttribute(Attributes.MAX_HEALTH);
    // Maximum health is raised first because setHealth clamps to the current maximum.
    maximum.setBaseValue(confluenceLimit);
    // Health grows by the limit increase. Example: limit 2 with health 1, then paid 3
    // interceptions 2: limit 6, health min(6, 1 + 6 - 2) = 5.
    setHealth(Math.min(confluenceLimit, beforeHealth + confluenceLimit - previousLimit));
  }

  public double effectRadius(double original) {
    // Never enlarges the caller's radius: confluence caps it at 2.5, jewelry at the snapshot
    // radius.
    return confluence ? Math.min(original, 2.5D) : jewelry == null ? original : Math.min(original, jewelry.radius());
  }

  private int interceptionLimit() {
    // Plain fields allow 6 interceptions.
    return confluence ? confluenceLimit : jewelry == null ? 6 : jewelry.interceptions();
  }

  @Override
  public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    super.onSyncedDataUpdated(key);
    // A kind change can change the hitbox and projection on either side.
    if (SPELL.equals(key)) {
      refreshDimensions();
      ArtifactProjection.refresh(this);
    }
  }

  @Override
  public void tick() {
    super.tick();
    if (!isAlive()) {
      discard();
      return;
    }
    // The entity owns only its temporary life; runtime logic belongs to ArtifactRuntime.
    setDeltaMovement(0D, 0D, 0D);
    // Client copies stop here; every expiry check runs on the server only.
    if (!(level() instanceof ServerLevel world)) {
      return;
    }
    ServerPlayer owner =
        creator == null ? null : world.getServer().getPlayerList().getPlayer(creator);
    // Short-circuit order matters: remaining is only decremented while the owner checks pass, and
    // the interception limit applies only to SHIELDING fields.
    if (owner == null
        || owner.level() != world
        || !owner.isAlive()
        || --remaining <= 0
        || System.currentTimeMillis() >= deadline
        || (kind() == ArtifactKind.SHIELDING && intercepted >= interceptionLimit())
        || !ArtifactRuntime.context(owner)
        || !CreatureAccess.allows(world, blockPosition(), creator)) {
      discard();
      return;
    }
    if (invalidJewelry) {
      discard();
      return;
    }
    if (confluence && !RitualService.live(this, owner)) {
      discard();
      return;
    }
    if (!JewelryCasting.tick(this, owner)) {
      discard();
      return;
    }
    // Every 10 ticks the field emits kind-specific particles.
    if (tickCount % 10 == 0) {
      world.sendParticles(
          kind() == ArtifactKind.MINES
              ? ParticleTypes.DUST_PLUME
              : kind() == ArtifactKind.REGENERATION
                  ? ParticleTypes.HAPPY_VILLAGER
                  : ParticleTypes.ENCHANT,
          getX(),
          getY() + 0.5D,
          getZ(),
          4,
          0.4D,
          0.3D,
          0.4D,
          0D);
    }
    if (jewelry != null && tickCount % 20 == 0) {
      // Four markers 90 degrees apart trace the jewelry radius once per second.
      for (int n = 0; n < 4; n++) {
        double a = n * Math.PI / 2D;
        world.sendParticles(
            ParticleTypes.END_ROD,
            getX() + Math.cos(a) * jewelry.radius(),
            getY() + 0.05D,
            getZ() + Math.sin(a) * jewelry.radius(),
            1,
            0D,
            0D,
            0D,
            0D);
      }
    }
    if (confluence && tickCount % 20 == 0) {
      // Eight markers 45 degrees apart trace the 2.5-block confluence radius.
      for (int n = 0; n < 8; n++) {
        double angle = n * Math.PI / 4D;
        world.sendParticles(
            ParticleTypes.END_ROD,
            getX() + Math.cos(angle) * 2.5D,
            getY() + 0.05D,
            getZ() + Math.sin(angle) * 2.5D,
            1,
            0D,
            0D,
            0D,
            0D);
      }
    }
    // Effects run only after every expiry check has passed this tick.
    ArtifactRuntime.tickField(this, owner);
    ArtifactProjection.refresh(this);
  }

  public int remaining() {
    return remaining;
  }

  public boolean armed() {
    // MINES arm only after 20 ticks of existence; other kinds count as armed at once.
    return kind() != ArtifactKind.MINES || tickCount >= 20;
  }

  /**
   * Wall-clock milliseconds, not ticks.
   */
  public long manifestationDeadline() {
    return deadline;
  }

  /** Returns true only on the first call. */
  public boolean trigger() {
    if (triggered) {
      return false;
    }
    triggered = true;
    return true;
  }

  /** Returns whether the shield survives the counted interception. */
  public boolean intercept() {
    // Counts before comparing, so with a limit of 6 the sixth call returns false and the next tick
    // discards a SHIELDING field.
    intercepted++;
    return intercepted < interceptionLimit();
  }

  @Override
  public EntityDimensions getDefaultDimensions(Pose pose) {
    // MINES sit as a low 0.65 by 0.3 box.
    return kind() == ArtifactKind.MINES
        ? EntityDimensions.scalable(0.65F, 0.3F)
        : super.getDefaultDimensions(pose);
  }

  /** Fields drop nothing when they die. */
  @Override
  protected void dropCustomDeathLoot(ServerLevel level, DamageSource damage, boolean recently) {}

  @Override
  protected void dropEquipment(ServerLevel level) {}

  @Override
  protected void addAdditionalSaveData(ValueOutput output) {
    super.addAdditionalSaveData(output);
    output.storeNullable("ForestArtifactOwner", UUIDUtil.CODEC, creator);
    output.putInt("ForestArtifactSpell", kind().ordinal());
    output.putInt("ForestArtifactRemaining", remaining);
    output.putLong("ForestArtifactDeadline", deadline);
    output.putBoolean("ForestArtifactTriggered", triggered);
    output.putInt("ForestArtifactIntercepted", intercepted);
    if (confluence) {
      output.putInt("ForestConfluenceSchema", 1);
    }
    if (jewelry != null) {
      output.putInt("ForestJewelrySchema", 1);
      output.store("ForestJewelry", CompoundTag.CODEC, jewelry.save());
    } else if (invalidJewelry) {
      output.putInt("ForestJewelrySchema", 1);
    }
  }

  @Override
  protected void readAdditionalSaveData(ValueInput input) {
    super.readAdditionalSaveData(input);
    // A missing owner loads as null, which makes the next tick discard the field.
    creator = input.read("ForestArtifactOwner", UUIDUtil.CODEC).orElse(null);
    entityData.set(
        SPELL,
        (byte)
            Math.clamp(
                input.getIntOr("ForestArtifactSpell", ArtifactKind.REGENERATION.ordinal()),
                0,
                ArtifactKind.values().length - 1));
    // remaining is clamped to 0..240, which is the MINES duration and the largest in ArtifactKind;
    // intercepted is clamped to 0..6.
    remaining = Math.clamp(input.getIntOr("ForestArtifactRemaining", 0), 0, 240);
    deadline = input.getLongOr("ForestArtifactDeadline", 0L);
    triggered = input.getBooleanOr("ForestArtifactTriggered", false);
    intercepted = Math.clamp(input.getIntOr("ForestArtifactIntercepted", 0), 0, 6);
    // Reset so that only the saved data decides the jewelry state.
    jewelry = null;
    invalidJewelry = false;
    confluence = input.getIntOr("ForestConfluenceSchema", 0) != 0;
    if (confluence) {
      remaining = 0; // a reloaded confluence expires on its next tick
    }
    CompoundTag j = input.read("ForestJewelry", CompoundTag.CODEC).orElse(null);
    // Jewelry is kept only with schema 1, parseable data and a supporting kind; data without the
    // marker or a marker without data marks the field invalid.
    if (j != null || input.getIntOr("ForestJewelrySchema", 0) != 0) {
      Optional<JewelFieldSnapshot> parsed = j == null ? Optional.empty() : JewelFieldSnapshot.load(j);
      if (input.getIntOr("ForestJewelrySchema", 0) == 1
          && !parsed.isEmpty()
          && JewelKind.supports(kind())) {
        jewelry = parsed.get();
        remaining = Math.min(remaining, jewelry.duration());
      } else {
        invalidJewelry = true;
      }
    }
    // The loaded kind may differ from the default, so the hitbox and projection are refreshed.
    refreshDimensions();
    ArtifactProjection.refresh(this);
  }
}
