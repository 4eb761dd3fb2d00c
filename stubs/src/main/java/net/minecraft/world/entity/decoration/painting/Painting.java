// Stand-in for Minecraft's net.minecraft.world.entity.decoration.painting.Painting: a painting with its variant and facing.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.level.Level;

public class Painting extends BlockAttachedEntity {
    private Holder<PaintingVariant> variant;
    private Direction direction = Direction.SOUTH;

    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }

    public Painting(Level level, BlockPos pos, Direction direction, Holder<PaintingVariant> variant) {
        this(EntityTypes.PAINTING, level);
        this.pos = pos.immutable();
        this.direction = direction;
        this.variant = variant;
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public Holder<PaintingVariant> getVariant() {
        return variant;
    }

    public Direction getDirection() {
        return direction;
    }
}
