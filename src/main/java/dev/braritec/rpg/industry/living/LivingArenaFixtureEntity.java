/*
 * Block entity that binds one arena fixture to a boss mob for a short timed window. use checks
 * access, observation, kind, the nearest eligible boss and the bucket, reserves the boss in
 * BallistaControlState, and then calls arm, which records the boss, the player and an activation
 * and expiry tick. Both tick and active re-run permitted, so the binding drops as soon as the
 * player, the boss or access is lost, and release clears it early for its boss. The ACTIVE
 * block-state property follows the window and changes only through state. A fixture is either
 * placed by a player or authored at an origin, never both.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.spawn.RegionalBossArena;

import java.util.Comparator;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public final class LivingArenaFixtureEntity extends BlockEntity {
    private UUID placedBy;
    private UUID boss;
    private UUID actor;
    private BlockPos origin;
    /**
     * Absolute game ticks of this level; both are zero when unarmed, and the window never exceeds
     * 200 ticks.
     */
    private long activates, expires;
    private boolean authored;

    public LivingArenaFixtureEntity(BlockPos pos, BlockState state) {
        // type() looks the type up in the registry, so it must be registered before any instance
        // is built.
        super(type(), pos, state);
    }

    public static BlockEntityType<LivingArenaFixtureEntity> createType() {
        // The valid-block set is every kind's block, so all kinds share one type; those blocks
        // must already be registered.
        return new BlockEntityType<>(LivingArenaFixtureEntity::new, new HashSet<>(LivingArenaFixtures.KINDS.stream().map(LivingArenaFixtures::block).toList()));
    }

    @SuppressWarnings("unchecked")
    public static BlockEntityType<LivingArenaFixtureEntity> type() {
        return (BlockEntityType<LivingArenaFixtureEntity>) BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(IndustryCatalog.id("living_arena_fixture"));
    }

    public String kind() {
        // Casts the current block, so this entity must sit on a LivingArenaFixtureBlock.
        return ((LivingArenaFixtureBlock) getBlockState().getBlock()).kind;
    }

    public void placedBy(UUID id) {
        placedBy = id;
        authored = false;
        origin = null;
        setChanged();
    }

    public void authored(BlockPos at) {
        authored = true;
        origin = at.immutable();
        placedBy = null;
        setChanged();
    }

    public boolean authoredAt(BlockPos at) {
        return authored && at.equals(origin);
    }

    public boolean testBy(UUID id) {
        // False for authored fixtures and for a null id, since authored clears placedBy.
        return !authored && id != null && id.equals(placedBy);
    }

    private static Component text(String code, Object... arguments) {
        return Component.translatable("living.braritec_rpg.arena." + code, arguments);
    }

    public boolean active(Mob mob) {
        // True only for the bound boss, from activates inclusive to expires exclusive, while the
        // block shows ACTIVE and permitted holds; armed at tick 1000 with delay 20 and effect 160,
        // it is true for ticks 1020 through 1179.
        return boss != null && boss.equals(mob.getUUID()) && level instanceof ServerLevel l
                && l.getGameTime() >= activates && l.getGameTime() < expires
                && getBlockState().getValue(LivingArenaFixtureBlock.ACTIVE) && permitted();
    }

    // The arming player must still be online, in range rights, and the boss alive within 16 blocks.
    private boolean permitted() {
        if (!(level instanceof ServerLevel l) || actor == null) return false;
        ServerPlayer player = l.getServer().getPlayerList().getPlayer(actor);
        return player != null && player.level() == l && l.getEntity(boss) instanceof Mob source && source.isAlive()
                && source.level() == l && source.blockPosition().distSqr(worldPosition) <= 256
                && LivingTools.access(player, worldPosition, false);
    }

    public boolean arm(Mob mob, ServerPlayer player, int delayTicks, int effectTicks) {
        // Effect windows must be 1 to 200 ticks and delays 0 to 60, the limits that tick and
        // loadAdditional also rely on.
        if (!(level instanceof ServerLevel l) || effectTicks < 1 || effectTicks > 200 || delayTicks < 0 || delayTicks > 60
                || !RegionalBossArena.belongs(mob, this) || !LivingTools.access(player, worldPosition, false)) return false;
        boss = mob.getUUID();
        actor = player.getUUID();
        activates = l.getGameTime() + delayTicks;
        expires = activates + effectTicks;
        setChanged();
        // With no delay the block lights at once; otherwise tick turns it on when activates is
        // reached.
        if (delayTicks == 0) state(true);
        return true;
    }

    public void use(ServerPlayer p) {
        // Each check sends its own overlay message, and nothing changes until arm succeeds; only
        // the last step consumes the bucket.
        if (!p.isAlive() || p.isSpectator() || !p.isWithinBlockInteractionRange(worldPosition, 0) || !LivingTools.access(p, worldPosition, false)) {
            p.sendOverlayMessage(text("permission"));
            return;
        }
        if (authored && LivingSiteObservation.at(p.level(), worldPosition).pending()) {
            p.sendOverlayMessage(text("unobserved"));
            return;
        }
        if (kind().equals("cover")) {
            p.sendOverlayMessage(text("cover_hint"));
            return;
        }
        // Picks the eligible mob nearest the player within 16 blocks of the fixture, breaking
        // distance ties by UUID so the choice is stable.
        Mob target = p.level().getEntitiesOfClass(Mob.class, new AABB(worldPosition).inflate(16),
                mob -> mob.blockPosition().distSqr(worldPosition) <= 256 && RegionalBossArena.eligible(p, mob) && RegionalBossArena.belongs(mob, this)).stream()
                .min(Comparator.<Mob>comparingDouble(p::distanceToSqr).thenComparing(Entity::getUUID)).orElse(null);
        if (target == null) {
            p.sendOverlayMessage(text("no_encounter"));
            return;
        }
        // A live binding blocks reuse until its expiry tick passes, even if tick has not cleared
        // it yet.
        if (boss != null && expires > p.level().getGameTime()) {
            p.sendOverlayMessage(text("in_progress"));
            return;
        }
        if (kind().equals("cooler") && !p.getMainHandItem().is(Items.WATER_BUCKET)) {
            p.sendOverlayMessage(text("water_required"));
            return;
        }
        // The reservation is keyed by the target's UUID and runs on overworld game time, while the
        // window set by arm uses this level's time.
        long now = p.level().getServer().overworld().getGameTime();
        if (!BallistaControlState.get(p.level().getServer()).reserve(target.getUUID(), now, 0, 120)) {
            p.sendOverlayMessage(text("control_rest"));
            return;
        }
        // Zero delay and 160 ticks light the fixture at once; a false result here comes from arm's
        // own checks.
        if (!arm(target, p, 0, 160)) {
            p.sendOverlayMessage(text("permission"));
            return;
        }
        if (kind().equals("cooler"))
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemUtils.createFilledResult(p.getMainHandItem(), p, new ItemStack(Items.BUCKET)));
        p.sendOverlayMessage(text("used." + kind()));
    }

    public void release(Mob source) {
        // Any other mob is ignored, so one boss cannot clear a fixture bound to another.
        if (boss != null && boss.equals(source.getUUID())) {
            boss = null;
            actor = null;
            expires = 0;
            activates = 0;
            state(false);
            setChanged();
        }
    }

    private void state(boolean active) {
        // Writes only while this entity still owns its position and the property really differs;
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        if (level != null && level.getBlockEntity(worldPosition) == this && getBlockState().getBlock() instanceof LivingArenaFixtureBlock
                && getBlockState().getValue(LivingArenaFixtureBlock.ACTIVE) != active)
            level.setBlock(worldPosition, getBlockState().setValue(LivingArenaFixtureBlock.ACTIVE, active), Block.UPDATE_ALL);
    }

    public void tick() {
        if (!(level instanceof ServerLevel l)) return;
        if (boss == null) {
            // An unbound fixture with expires 0 is forced inactive, which turns off a block left
            // ACTIVE after loading or release.
            if (expires == 0) state(false);
            return;
        }
        long now = l.getGameTime();
        // Clears the binding at expiry, when the clock reads more than 60 ticks before activation
        // (a gap arm never creates), or when permitted fails.
        if (now >= expires || now < activates - 60 || !permitted()) {
            boss = null;
            actor = null;
            expires = 0;
            activates = 0;
            state(false);
            setChanged();
            return;
        }
        if (now >= activates) state(true);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Nullable fields are left out when null and read back as null by loadAdditional.
        out.putBoolean("authored12", authored);
        out.storeNullable("origin12", BlockPos.CODEC, origin);
        out.storeNullable("placer12", UUIDUtil.CODEC, placedBy);
        out.storeNullable("boss12", UUIDUtil.CODEC, boss);
        out.storeNullable("actor12", UUIDUtil.CODEC, actor);
        out.putLong("activates12", activates);
        out.putLong("expires12", expires);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        authored = in.getBooleanOr("authored12", false);
        origin = in.read("origin12", BlockPos.CODEC).orElse(null);
        placedBy = in.read("placer12", UUIDUtil.CODEC).orElse(null);
        boss = in.read("boss12", UUIDUtil.CODEC).orElse(null);
        actor = in.read("actor12", UUIDUtil.CODEC).orElse(null);
        activates = in.getLongOr("activates12", 0);
        expires = in.getLongOr("expires12", 0);
        // Drops a saved window that is reversed, negative or longer than 200 ticks, the same
        // limits arm enforces.
        if (expires < activates || expires - activates > 200 || expires < 0) {
            boss = null;
            actor = null;
            expires = 0;
            activates = 0;
        }
        // Authored without an origin could never match authoredAt, so it falls back to unauthored.
        if (origin == null) authored = false;
    }
}
