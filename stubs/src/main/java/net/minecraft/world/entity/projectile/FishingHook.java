// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: a fishing hook with its owner and hooked entity; cast a short way along its angler's look, it sinks to water, where a fish bites after a wait and, reeled in on the bite, brings a catch from the fishing loot table; an entity it touches is hooked and pulled in.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public class FishingHook extends Projectile {
    // The hook lands this many blocks along the angler's look; in water a fish bites after BITE_WAIT ticks and stays on the line NIBBLE_TIME.
    private static final double CAST_DISTANCE = 3.0;
    private static final int BITE_WAIT = 100;
    private static final int NIBBLE_TIME = 40;
    private Entity hookedIn;
    private boolean openWater = true;
    private int nibble;
    private int lureSpeed;
    private int timeUntilLured = BITE_WAIT;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    /**
     * A hook the player casts: it starts a short way along the player's look from its eyes and is the player's line until it
     * goes. A lure shortens the bite wait by lureSpeed ticks; luck the stand-in's loot rolls don't weigh.
     */
    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityTypes.FISHING_BOBBER, level);
        this.lureSpeed = lureSpeed;
        setOwner(player);
        Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(CAST_DISTANCE));
        setPos(at.x, at.y, at.z);
        player.fishing = this;
    }

    public Entity getHookedIn() {
        return hookedIn;
    }

    public Player getPlayerOwner() {
        return getOwner() instanceof Player player ? player : null;
    }

    public boolean isOpenWaterFishing() {
        return openWater;
    }

    /**
     * Out of water the hook sinks half a block a tick through air, and rests on what it meets; in water the bite timer runs:
     * a fish bites when it runs out and gets away when the nibble runs out, and the wait starts again.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel)) return;
        Player owner = getPlayerOwner();
        if (owner == null || shouldStopFishing(owner)) {
            discard();
            return;
        }
        if (hookedIn != null) {
            // A hooked entity carries the hook with it, until it goes.
            if (hookedIn.isRemoved() || hookedIn.level() != level()) hookedIn = null;
            else setPos(hookedIn.getX(), hookedIn.getY(0.8), hookedIn.getZ());
            return;
        }
        // The hook catches on an entity it touches (other than its angler).
        for (Entity touched : level().getEntities(this, getBoundingBox(), this::canHitEntity)) {
            hookedIn = touched;
            return;
        }
        if (!isInWater()) {
            nibble = 0;
            timeUntilLured = BITE_WAIT - lureSpeed;
            if (getY() <= level().getMinY()) discard();
            else if (level().getBlockState(blockPosition()).isAir()) setPos(getX(), getY() - 0.5, getZ());
            return;
        }
        if (nibble > 0) {
            if (--nibble == 0) timeUntilLured = BITE_WAIT - lureSpeed;
        } else if (--timeUntilLured <= 0) {
            nibble = NIBBLE_TIME;
        }
    }

    public int retrieve(ItemStack rod) {
        int damage = hookedIn != null ? 5 : 0;
        if (hookedIn != null && level() instanceof ServerLevel) pullEntity(hookedIn);
        if (hookedIn == null && nibble > 0 && level() instanceof ServerLevel server) {
            // A fish bites: the catch is rolled from the fishing loot table at the hook, with the rod, and thrown toward the angler.
            LootParams params = new LootParams.Builder(server).withParameter(LootContextParams.ORIGIN, position())
                    .withParameter(LootContextParams.TOOL, rod).create(LootContextParamSets.FISHING);
            LootTable table = server.registryAccess().lookupOrThrow(Registries.LOOT_TABLE).getOptional(BuiltInLootTables.FISHING).orElse(LootTable.EMPTY);
            Player angler = getPlayerOwner();
            for (ItemStack caught : table.getRandomItems(params)) {
                ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), caught);
                if (angler != null) item.setDeltaMovement(angler.position().subtract(position()).scale(0.1));
                level().addFreshEntity(item);
            }
            if (angler != null) angler.awardStat(Stats.FISH_CAUGHT);
            damage = 1;
        }
        discard();
        return damage;
    }

    /** The rod pulls a hooked entity toward its angler. */
    protected void pullEntity(Entity entity) {
        Entity angler = getOwner();
        if (angler == null) return;
        Vec3 pull = new Vec3(angler.getX() - getX(), angler.getY() - getY(), angler.getZ() - getZ()).scale(0.1);
        entity.setDeltaMovement(entity.getDeltaMovement().add(pull));
    }

    /** A hook that goes lets go of its angler's line. */
    @Override
    public void remove(RemovalReason reason) {
        if (getPlayerOwner() instanceof Player owner && owner.fishing == this) owner.fishing = null;
        super.remove(reason);
    }

    private boolean shouldStopFishing(Player player) {
        return player.isRemoved() || !player.isAlive() || !(player.getMainHandItem().is(Items.FISHING_ROD) || player.getOffhandItem().is(Items.FISHING_ROD))
                || distanceToSqr(player) > 1024.0;
    }
}
