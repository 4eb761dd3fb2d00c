// Stand-in for Minecraft's net.minecraft.world.entity.decoration.painting.Painting: a painting with its variant and facing, saved and loaded with its data.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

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
        // Sits at the block's bottom centre whatever its facing or size; the game's painting is
        // placed against the wall by both.
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public Holder<PaintingVariant> getVariant() {
        return variant;
    }

    public Direction getDirection() {
        return direction;
    }

    /** Saves its facing (south 0, west 1, north 2, east 3) and variant id. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putByte("facing", (byte) direction.get2DDataValue());
        if (variant != null) variant.unwrapKey().ifPresent(key -> output.putString("variant", key.identifier().toString()));
    }

    /** Loads its facing and its variant from the painting variant registry, as a summon's data gives them. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        direction = Direction.from2DDataValue(input.getByteOr("facing", (byte) 0));
        input.getString("variant").map(Identifier::parse).flatMap(id -> level().registryAccess().lookupOrThrow(Registries.PAINTING_VARIANT)
                .get(ResourceKey.create(Registries.PAINTING_VARIANT, id))).ifPresent(holder -> variant = holder);
    }
}
