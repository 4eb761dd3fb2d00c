// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper: a creeper with its swell and charge, which swells near its target or when lit and explodes.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final EntityDataAccessor<Boolean> DATA_IS_POWERED = SynchedEntityData.defineId(Creeper.class, EntityDataSerializers.BOOLEAN);
    private int swell;
    private int oldSwell;
    private int swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public float getSwelling(float partialTick) {
        return (oldSwell + (swell - oldSwell) * partialTick) / 28.0F;
    }

    public int getSwellDir() {
        return swellDir;
    }

    public boolean isPowered() {
        return getEntityData().get(DATA_IS_POWERED);
    }

    public boolean isIgnited() {
        return ignited;
    }

    public void ignite() {
        this.ignited = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_POWERED, false);
    }

    /** The creeper walks at the nearest player it sees. */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, false));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** The creeper swells while lit or within 3 blocks of its target (else it shrinks back), and explodes once fully swollen (30 ticks). */
    @Override
    public void tick() {
        // Swell only advances on the server here, so a client's getSwelling stays at zero, unlike
        // Minecraft, where the swell direction is synced and clients count swell too.
        if (isAlive() && level() instanceof ServerLevel) {
            oldSwell = swell;
            LivingEntity target = getTarget();
            swellDir = ignited || target != null && target.isAlive() && distanceToSqr(target) < 9.0 && getSensing().hasLineOfSight(target) ? 1 : -1;
            swell = Math.max(0, swell + swellDir);
            if (swell >= 30) {
                swell = 30;
                explodeCreeper();
            }
        }
        super.tick();
    }

    /** Flint and steel (or a fire charge) used on a creeper lights it. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE)) return super.mobInteract(player, hand);
        ignite();
        if (stack.isDamageableItem()) stack.hurtAndBreak(1, player, hand);
        else stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    private void explodeCreeper() {
        if (level().isClientSide()) return;
        // No lingering cloud of the creeper's potion effects is left here, unlike Minecraft, which
        // spreads them after the blast.
        level().explode(this, getX(), getY(), getZ(), isPowered() ? 6.0F : 3.0F, Level.ExplosionInteraction.MOB);
        discard();
    }
}
