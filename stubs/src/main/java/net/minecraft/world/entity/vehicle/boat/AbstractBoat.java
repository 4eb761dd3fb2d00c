// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractBoat: a boat that drops its item.
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class AbstractBoat extends VehicleEntity {
    private final Supplier<Item> dropItem;
    private final boolean[] paddleStates = new boolean[2];
    private final float[] paddlePositions = new float[2];

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level, Supplier<Item> dropItem) {
        super(type, level);
        this.dropItem = dropItem;
    }

    public boolean getPaddleState(int side) {
        return paddleStates[side];
    }

    public float getRowingTime(int side, float partialTick) {
        return paddleStates[side] ? paddlePositions[side] : 0.0F;
    }

    @Override
    public void tick() {
        super.tick();
        controlBoat();
        for (int side = 0; side < 2; side++) if (paddleStates[side]) paddlePositions[side] += (float) (Math.PI / 8.0);
    }

    private void controlBoat() {
        // Unlike Minecraft, which steers by the rider's inputs, this stub pushes forward 0.04 per
        // tick only when both paddles are set.
        if (!paddleStates[0] || !paddleStates[1]) return;
        float yaw = getYRot() * (float) (Math.PI / 180.0);
        setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * 0.04, 0.0, Math.cos(yaw) * 0.04));
    }
}
