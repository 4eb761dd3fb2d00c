// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: an armour stand: a living entity with equipment and display flags.
package net.minecraft.world.entity.decoration;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ArmorStand extends LivingEntity {
    private boolean showArms;
    private boolean noBasePlate;
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityTypes.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public void setShowArms(boolean showArms) {
        this.showArms = showArms;
    }

    public void setNoBasePlate(boolean noBasePlate) {
        this.noBasePlate = noBasePlate;
    }

    private void setMarker(boolean marker) {
        this.marker = marker;
    }

    /**
     * Defers here; the game's stand swaps held items with its equipment.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
        return super.interact(player, hand, hit);
    }

    /**
     * Defers here; the game's stand breaks and drops under a player's hits.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }
}
