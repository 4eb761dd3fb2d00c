// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.VehicleEntity: a vehicle that takes damage and drops itself.
package net.minecraft.world.entity.vehicle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    protected VehicleEntity(EntityType<? extends VehicleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Minecraft breaks a damaged vehicle here; this stub only defers to Entity.
        return super.hurtServer(level, source, amount);
    }
}
