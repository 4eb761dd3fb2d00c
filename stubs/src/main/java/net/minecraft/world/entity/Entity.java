// Stand-in for Minecraft's net.minecraft.world.entity.Entity: keeps its level, position, rotation, UUID, tags, name, passengers and removal reason.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.impl.attachment.AttachmentTargetImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps its state in plain fields and moves itself from level to level. Unlike Minecraft's, it
 * defines the shared-flags byte and the no-gravity flag as synced data but never writes them.
 * Invisibility, sprinting, the shift key, no gravity and pose stay on the server's object, while a
 * client's copy keeps its defaults.
 */
public class Entity implements AttachmentTargetImpl {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;
    /** Stand-in: why the entity was made (EntityType.create), which the level hands to Fabric's ALLOW_LOAD when it is added; null when made directly. */
    public EntitySpawnReason spawnReason;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public float yRotO;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean needsSync;
    public boolean syncVelocity;
    protected boolean onGround;
    public double fallDistance;
    private boolean permanentlyInvulnerable, invisible, silent, noGravity, invulnerable, shiftKeyDown, sprinting, swimming;
    private int remainingFireTicks;
    private int airSupply = 300;
    private int ticksFrozen;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private AABB boundingBox;
    private final java.util.Map<DataComponentType<?>, Object> components = new java.util.HashMap<>();
    private net.minecraft.world.level.block.Portal portal;
    private BlockPos portalPos;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_NO_GRAVITY, false);
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> accessor) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel server ? server.getServer() : null;
    }

    public DamageSources damageSources() {
        // The level's, whose damage types are the registry's (bound to their tags), as the game's; one without a level keeps its own.
        return level != null ? level.damageSources() : DAMAGE_SOURCES;
    }

    public RandomSource getRandom() {
        return random;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public void tick() {
        baseTick();
    }

    /** A player touched this entity; most take no notice. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
    }

    /** On the server, the entity takes the effects of the blocks it is inside, then goes through a portal it stepped in. */
    public void baseTick() {
        yRotO = yRot;
        tickCount++;
        // Lava sets the entity alight and hurts it (4); burning hurts it once a second (1), unless it doesn't burn.
        if (level instanceof ServerLevel server && !fireImmune()) {
            if (isInLava()) {
                igniteForSeconds(15.0F);
                hurtServer(server, damageSources().lava(), 4.0F);
            } else if (remainingFireTicks > 0 && remainingFireTicks % 20 == 0) {
                hurtServer(server, damageSources().onFire(), 1.0F);
            }
        }
        // Fire runs down one tick at a time even on a fire-immune entity, where Minecraft's runs
        // it down four at a time for a fire-immune one.
        if (remainingFireTicks > 0) setRemainingFireTicks(remainingFireTicks - 1);
        // Fallen out of the world: gone.
        if (level != null && y < level.getMinY() - 64) discard();
        if (level instanceof ServerLevel) {
            checkInsideBlocks();
            handlePortal();
        }
    }

    /** Each block the entity's box is in acts on it (entityInside), as a pressure plate or a portal does. */
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox().deflate(1.0E-7);
        InsideBlockEffectApplier effects = new InsideBlockEffectApplier() { };
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (isRemoved()) return;
            BlockPos at = pos.immutable();
            level.getBlockState(at).entityInside(level, at, this, effects, true);
        }
    }

    /** A portal block the entity is in keeps it for the entity's portal step. */
    public void setAsInsidePortal(net.minecraft.world.level.block.Portal portal, BlockPos pos) {
        this.portal = portal;
        this.portalPos = pos.immutable();
    }

    /** The portal step: the portal the entity stepped in takes it to its destination, when it has one and the entity may go there. */
    protected void handlePortal() {
        if (portal == null) return;
        net.minecraft.world.level.block.Portal entered = portal;
        BlockPos pos = portalPos;
        portal = null;
        portalPos = null;
        net.minecraft.world.level.portal.TeleportTransition transition = entered.getPortalDestination((ServerLevel) level, this, pos);
        if (transition != null && canTeleport(level, transition.newLevel())) teleport(transition);
    }

    /** The entity moves to the transition's level and position: it leaves its level's entities and joins the other's. */
    public Entity teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        Level from = level;
        if (transition.newLevel() != from) from.onEntityRemoved(this);
        setLevel(transition.newLevel());
        snapTo(transition.position(), transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement());
        if (transition.newLevel() != from) transition.newLevel().addFreshEntity(this);
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    public int getTickCount() {
        return tickCount;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public void turn(double yaw, double pitch) {
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot + (float) pitch * 0.15F));
        this.yRot += (float) yaw * 0.15F;
    }

    /**
     * A made-up depth: the entity's height within its block plus 0.5 when that block's fluid
     * matches, so 0.75 at y 64.25. Minecraft's measures the fluid over the entity's whole box.
     */
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return level.getFluidState(blockPosition()).is(fluid) ? y - Math.floor(y) + 0.5 : 0.0;
    }

    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(fluid);
    }

    public net.minecraft.util.ProblemReporter.PathElement problemPath() {
        return () -> getType() + "@" + getStringUUID();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    /**
     * Always 0.85 of the box height, where Minecraft takes the eye height the dimensions set (1.62
     * for a standing player, whose box is 1.8 high).
     */
    public float getEyeHeight() {
        return dimensions.height() * 0.85F;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    /**
     * partialTick is ignored: this gives the current eye position, where Minecraft's interpolates
     * from the last tick's.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.boundingBox = null;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPosRaw(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void snapTo(Vec3 pos) {
        setPos(pos);
    }

    public void snapTo(BlockPos pos, float yRot, float xRot) {
        snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Within its level the entity moves there; to another level it goes through teleport, leaving one level's entities for the other's. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (this.level != null && level != this.level) {
            teleport(new net.minecraft.world.level.portal.TeleportTransition(level, new Vec3(x, y, z), getDeltaMovement(), yRot, xRot, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
            return true;
        }
        this.level = level;
        snapTo(x, y, z, yRot, xRot);
        return true;
    }

    /**
     * Moves by the movement as far as the collision shapes around let the entity's box go (blocks, and what the level adds
     * as entity collisions), up or down first, then along each horizontal axis; blocked sideways while on the ground, it
     * steps up onto what is no higher than its step height. Sets horizontalCollision, verticalCollision and onGround, and
     * stops its velocity along a blocked axis.
     */
    public void move(MoverType type, Vec3 movement) {
        // MoverType is ignored, and no fall distance is added up or landed on, where Minecraft's
        // move counts the fall and deals fall damage on landing.
        Vec3 allowed = noPhysics || level == null ? movement : collide(movement);
        double dy = allowed.y;
        // Nothing falls below the level's floor (the stand-in's levels have no terrain).
        if (dy < 0.0 && !noPhysics && level != null && y >= level.getMinY() && y + dy < level.getMinY()) dy = level.getMinY() - y;
        setPos(x + allowed.x, y + dy, z + allowed.z);
        if (noPhysics) {
            if (movement.y != 0.0) onGround = false;
            return;
        }
        boolean blockedX = Math.abs(allowed.x - movement.x) > 1.0E-7, blockedZ = Math.abs(allowed.z - movement.z) > 1.0E-7;
        horizontalCollision = blockedX || blockedZ;
        verticalCollision = dy != movement.y;
        if (horizontalCollision) deltaMovement = new Vec3(blockedX ? 0.0 : deltaMovement.x, deltaMovement.y, blockedZ ? 0.0 : deltaMovement.z);
        if (movement.y != 0.0) {
            onGround = movement.y < 0.0 && dy != movement.y;
            if (dy != movement.y) deltaMovement = new Vec3(deltaMovement.x, 0.0, deltaMovement.z);
        }
    }

    /** How high the entity steps up onto a block in its way without jumping (none for most entities). */
    public float maxUpStep() {
        return 0.0F;
    }

    /** The part of the movement the entity's box can make among the collision shapes around it, with a step up where that gets it further. */
    protected Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        float step = maxUpStep();
        List<AABB> shapes = collisionsAround(box.expandTowards(movement).expandTowards(0.0, step, 0.0));
        Vec3 plain = collideBox(box, movement, shapes);
        boolean blocked = plain.x != movement.x || plain.z != movement.z;
        boolean grounded = onGround || movement.y < 0.0 && plain.y != movement.y;
        if (step <= 0.0F || !blocked || !grounded) return plain;
        // The step: up by the step height, across, then down onto what it stands on.
        Vec3 up = collideBox(box, new Vec3(0.0, step, 0.0), shapes);
        Vec3 across = collideBox(box.move(up), new Vec3(movement.x, 0.0, movement.z), shapes);
        Vec3 down = collideBox(box.move(up).move(across), new Vec3(0.0, -up.y + Math.min(movement.y, 0.0), 0.0), shapes);
        Vec3 stepped = up.add(across).add(down);
        return stepped.horizontalDistanceSqr() > plain.horizontalDistanceSqr() + 1.0E-7 ? stepped : plain;
    }

    /** The collision boxes of the blocks in and just below the area (a shape may reach above its block), and the entity collisions the level has there. */
    private List<AABB> collisionsAround(AABB area) {
        List<AABB> shapes = new ArrayList<>();
        net.minecraft.world.phys.shapes.CollisionContext context = net.minecraft.world.phys.shapes.CollisionContext.of(this);
        for (int bx = (int) Math.floor(area.minX); bx <= (int) Math.floor(area.maxX); bx++)
            for (int bz = (int) Math.floor(area.minZ); bz <= (int) Math.floor(area.maxZ); bz++)
                for (int by = (int) Math.floor(area.minY) - 1; by <= (int) Math.floor(area.maxY); by++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    for (AABB part : level.getBlockState(pos).getCollisionShape(level, pos, context).move(bx, by, bz).toAabbs())
                        if (part.intersects(area)) shapes.add(part);
                }
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.getEntityCollisions(this, area)) shapes.addAll(shape.toAabbs());
        return shapes;
    }

    /** The movement the box can make among the shapes: up or down first, then the longer horizontal axis, then the other. */
    private static Vec3 collideBox(AABB box, Vec3 movement, List<AABB> shapes) {
        double dy = clip(box, shapes, net.minecraft.core.Direction.Axis.Y, movement.y);
        box = box.move(0.0, dy, 0.0);
        boolean xFirst = Math.abs(movement.x) >= Math.abs(movement.z);
        double dx = 0.0, dz = 0.0;
        if (xFirst) {
            dx = clip(box, shapes, net.minecraft.core.Direction.Axis.X, movement.x);
            box = box.move(dx, 0.0, 0.0);
        }
        dz = clip(box, shapes, net.minecraft.core.Direction.Axis.Z, movement.z);
        box = box.move(0.0, 0.0, dz);
        if (!xFirst) dx = clip(box, shapes, net.minecraft.core.Direction.Axis.X, movement.x);
        return new Vec3(dx, dy, dz);
    }

    /** How far the box goes along the axis before a shape that overlaps it across the other two axes stops it. */
    private static double clip(AABB box, List<AABB> shapes, net.minecraft.core.Direction.Axis axis, double distance) {
        if (distance == 0.0) return 0.0;
        final double eps = 1.0E-7;
        for (AABB part : shapes) {
            boolean across = switch (axis) {
                case X -> part.maxY > box.minY + eps && part.minY < box.maxY - eps && part.maxZ > box.minZ + eps && part.minZ < box.maxZ - eps;
                case Y -> part.maxX > box.minX + eps && part.minX < box.maxX - eps && part.maxZ > box.minZ + eps && part.minZ < box.maxZ - eps;
                case Z -> part.maxX > box.minX + eps && part.minX < box.maxX - eps && part.maxY > box.minY + eps && part.minY < box.maxY - eps;
            };
            if (!across) continue;
            if (distance > 0.0 && part.min(axis) >= box.max(axis) - eps) distance = Math.min(distance, part.min(axis) - box.max(axis));
            else if (distance < 0.0 && part.max(axis) <= box.min(axis) + eps) distance = Math.max(distance, part.max(axis) - box.min(axis));
        }
        return distance;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /**
     * The head turns with the body here: getYHeadRot gives yRot and setYHeadRot sets it, where
     * Minecraft's base entity gives 0 and ignores the call.
     */
    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float rot) {
        this.yRot = rot;
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    /**
     * partialTick is ignored: this gives the current look, where Minecraft's interpolates the
     * rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    public static Vec3 calculateViewVector(float xRot, float yRot) {
        double f = xRot * (Math.PI / 180.0);
        double g = -yRot * (Math.PI / 180.0);
        double h = Math.cos(g), i = Math.sin(g), j = Math.cos(f), k = Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 movement) {
        this.deltaMovement = movement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void addDeltaMovement(Vec3 movement) {
        this.deltaMovement = deltaMovement.add(movement);
    }

    public void push(double x, double y, double z) {
        this.deltaMovement = deltaMovement.add(x, y, z);
    }

    public void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 scaled = (length > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(yRot * (Math.PI / 180.0));
        double cos = Math.cos(yRot * (Math.PI / 180.0));
        deltaMovement = deltaMovement.add(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return type == null ? dimensions : type.getDimensions();
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public AABB getBoundingBox() {
        if (boundingBox != null) return boundingBox;
        double w = dimensions.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + dimensions.height(), z + w);
    }

    public void setBoundingBox(AABB box) {
        this.boundingBox = box;
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        BlockPos pos = blockPosition();
        return new net.minecraft.world.level.ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    /**
     * partialTick is ignored: this gives the current position, where Minecraft's interpolates from
     * the last tick's.
     */
    public Vec3 getPosition(float partialTick) {
        return position();
    }

    public net.minecraft.world.phys.HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(range));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
            fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public net.minecraft.world.scores.PlayerTeam getTeam() {
        MinecraftServer server = getServer();
        return server == null ? null : server.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type == null ? Component.literal("entity") : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public java.util.stream.Stream<Entity> getSelfAndPassengers() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
        // The passenger sits on top of the vehicle's box, where Minecraft places it by the
        // vehicle's and passenger's attachment points.
        if (hasPassenger(passenger)) move.accept(passenger, x, y + dimensions.height(), z);
    }

    /** A passenger's tick: it ticks as itself, carried rather than moving on its own, then its vehicle puts it in its seat. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /** The vehicle this entity rides and steers, if it does. */
    public Entity getControlledVehicle() {
        return vehicle != null && vehicle.getControllingPassenger() == this ? vehicle : null;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    /**
     * No check that the vehicle does not already ride this entity, and sendEvent is ignored,
     * unlike Minecraft's.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this || vehicle == null) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (this.vehicle != null) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    public List<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity passenger : passengers) {
            all.add(passenger);
            all.addAll(passenger.getIndirectPassengers());
        }
        return all;
    }

    public boolean hasIndirectPassenger(Entity entity) {
        return getIndirectPassengers().contains(entity);
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return vehicle != null && getRootVehicle() == other.getRootVehicle();
    }

    public boolean isAlive() {
        return removalReason == null;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Marks the entity removed; its level lets go of it. */
    public void setRemoved(RemovalReason reason) {
        // A later call replaces the reason here, where Minecraft keeps the first. Only a
        // destroying reason unseats the passengers here, where Minecraft unseats them on any
        // removal.
        this.removalReason = reason;
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
        if (level != null) level.onEntityRemoved(this);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isPermanentlyInvulnerable() {
        return permanentlyInvulnerable;
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.permanentlyInvulnerable = invulnerable;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    /** An invulnerable entity takes no damage but what bypasses invulnerability (a kill, the void). */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Only the invulnerable flag counts here. Minecraft's also spares a removed entity and a
        // fire-immune one from fire, and lets a creative player's attack through.
        return invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean isInvisibleTo(Player player) {
        // Team rules are skipped: Minecraft's lets a teammate who may see invisible friends see
        // this entity.
        return invisible && !player.isSpectator();
    }

    public boolean shouldShowName() {
        return customNameVisible && customName != null;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return isAlive();
    }

    public boolean isAttackable() {
        return true;
    }

    /** Whether a projectile flying into the entity hits it (living entities, a dragon's parts, crystals and bullets). */
    public boolean canBeHitByProjectile() {
        return false;
    }

    /**
     * Only the fluid in the block at the entity's feet counts, here and in isInLava. Minecraft's
     * keeps flags set from fluid touching the entity's box during the tick.
     */
    public boolean isInWater() {
        return level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isUnderWater() {
        return isEyeInFluid(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isInLava() {
        return level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.LAVA);
    }

    public boolean isInWaterOrRain() {
        return isInWater() || level.isRainingAt(blockPosition());
    }

    public boolean isInLiquid() {
        return isInWater() || isInLava();
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        this.remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    public boolean fireImmune() {
        return type != null && type.fireImmune();
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public boolean canFreeze() {
        return true;
    }

    public void resetFallDistance() {
        this.fallDistance = 0;
    }

    public boolean isAlliedTo(Entity other) {
        // Always false, where Minecraft's counts entities on the same team as allies.
        return false;
    }

    public ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.level.ItemLike item) {
        return spawnAtLocation(level, new ItemStack(item));
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    /**
     * Plays nothing, where Minecraft's plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public void playSound(SoundEvent sound) {
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    public boolean canUsePortal(boolean allowPassengers) {
        // Always true, where Minecraft's refuses for a dead entity and for a passenger unless
        // allowPassengers.
        return true;
    }

    public boolean canTeleport(Level from, Level to) {
        return true;
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public ItemStack getWeaponItem() {
        return null;
    }

    public net.minecraft.core.Direction getDirection() {
        return net.minecraft.core.Direction.from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    public ItemStack getPickResult() {
        return null;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
        return InteractionResult.PASS;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return interact(player, hand, position());
    }

    public SlotAccess getSlot(int slot) {
        return null;
    }

    public Vec3 getRopeHoldPosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight() * 0.7, 0.0);
    }

    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return new ClientboundAddEntityPacket(getId(), getUUID(), x, y, z, xRot, yRot, type, 0, deltaMovement, getYHeadRot());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> component) {
        return (T) components.get(component);
    }

    public <T> void setComponent(DataComponentType<T> component, T value) {
        components.put(component, value);
    }

    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * Reads fewer fields than Minecraft's (no fall distance, frozen ticks, glowing or portal
     * cooldown), and a non-finite position is not refused as Minecraft refuses it.
     */
    public void load(ValueInput input) {
        java.util.List<Double> pos = input.listOrEmpty("Pos", Codec.DOUBLE).stream().toList();
        if (pos.size() == 3) setPos(pos.get(0), pos.get(1), pos.get(2));
        java.util.List<Float> rotation = input.listOrEmpty("Rotation", Codec.FLOAT).stream().toList();
        if (rotation.size() == 2) {
            yRot = rotation.get(0);
            xRot = rotation.get(1);
        }
        java.util.List<Double> motion = input.listOrEmpty("Motion", Codec.DOUBLE).stream().toList();
        if (motion.size() == 3) deltaMovement = new Vec3(motion.get(0), motion.get(1), motion.get(2));
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> this.uuid = id);
        customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        silent = input.getBooleanOr("Silent", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        remainingFireTicks = input.getShortOr("Fire", (short) 0);
        airSupply = input.getIntOr("Air", getMaxAirSupply());
        onGround = input.getBooleanOr("OnGround", false);
        tags.clear();
        input.listOrEmpty("Tags", Codec.STRING).stream().forEach(tags::add);
        readAdditionalSaveData(input);
        readAttachments(input);
    }

    /** Fabric API's attachment persistence: the registered persistent attachments saved under "fabric:attachments" are attached again. */
    private void readAttachments(ValueInput input) {
        net.minecraft.nbt.CompoundTag saved = input.read("fabric:attachments", net.minecraft.nbt.CompoundTag.CODEC).orElse(null);
        if (saved == null) return;
        var attached = net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl.attachments(this);
        for (String key : saved.keySet()) {
            Identifier id = Identifier.tryParse(key);
            net.fabricmc.fabric.api.attachment.v1.AttachmentType<?> type = id == null ? null : net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl.get(id);
            if (type == null || !type.isPersistent()) continue;
            type.persistenceCodec().parse(net.minecraft.nbt.NbtOps.INSTANCE, saved.get(key)).result().ifPresent(value -> attached.put(type, value));
        }
    }

    /** Fabric API's attachment persistence: the persistent attachments are written under "fabric:attachments". */
    private void writeAttachments(ValueOutput output) {
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        fabric_getAttachments().forEach((type, value) -> {
            if (type.isPersistent()) encodeAttachment(saved, type, value);
        });
        if (!saved.isEmpty()) output.store("fabric:attachments", net.minecraft.nbt.CompoundTag.CODEC, saved);
    }

    @SuppressWarnings("unchecked")
    private static <A> void encodeAttachment(net.minecraft.nbt.CompoundTag saved, net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type, Object value) {
        type.persistenceCodec().encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, (A) value).result().ifPresent(tag -> saved.put(type.identifier().toString(), tag));
    }

    public boolean save(ValueOutput output) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        Identifier id = type == null ? null : EntityType.getKey(type);
        if (id == null) return false;
        output.putString("id", id.toString());
        saveWithoutId(output);
        return true;
    }

    public boolean saveAsPassenger(ValueOutput output) {
        return !isPassenger() && save(output);
    }

    /**
     * Saves no passengers, where Minecraft's writes them under Passengers. It also writes fewer
     * fields (no fall distance, frozen ticks or glowing).
     */
    public void saveWithoutId(ValueOutput output) {
        ValueOutput.TypedOutputList<Double> pos = output.list("Pos", Codec.DOUBLE);
        pos.add(x);
        pos.add(y);
        pos.add(z);
        ValueOutput.TypedOutputList<Double> motion = output.list("Motion", Codec.DOUBLE);
        motion.add(deltaMovement.x);
        motion.add(deltaMovement.y);
        motion.add(deltaMovement.z);
        ValueOutput.TypedOutputList<Float> rotation = output.list("Rotation", Codec.FLOAT);
        rotation.add(yRot);
        rotation.add(xRot);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.storeNullable("CustomName", ComponentSerialization.CODEC, customName);
        if (customNameVisible) output.putBoolean("CustomNameVisible", true);
        if (silent) output.putBoolean("Silent", true);
        if (noGravity) output.putBoolean("NoGravity", true);
        output.putBoolean("Invulnerable", invulnerable);
        output.putShort("Fire", (short) remainingFireTicks);
        output.putInt("Air", airSupply);
        output.putBoolean("OnGround", onGround);
        if (!tags.isEmpty()) {
            ValueOutput.TypedOutputList<String> list = output.list("Tags", Codec.STRING);
            tags.forEach(list::add);
        }
        addAdditionalSaveData(output);
        writeAttachments(output);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " at " + x + "," + y + "," + z + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
