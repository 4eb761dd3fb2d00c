/*
 * Defines a decorative block with four designs, where an integer index into IDS selects both the
 * registry id and the hitbox. create builds an unregistered block from that index, and createItem
 * wraps a block in a BlockItem under the same id. block and item look the registered instances up
 * by that id, so they only return these objects once registration has run. FORM is part of the
 * block state but plays no part in the shape.
 */
package dev.braritec.rpg.industry.pale;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PaleDecor extends Block {
    /**
     * List order fixes each design index, 0 to 3; any other index makes List.get throw
     * IndexOutOfBoundsException in every factory method below.
     */
    public static final List<String> IDS = List.of("fairy_sanctuary", "resin_heart_sculpture", "resin_garden_mosaic", "resin_crescent");
    /**
     * Allowed values 0 through 3, with 0 as the default set in the constructor.
     */
    public static final IntegerProperty FORM = IntegerProperty.create("form", 0, 3);
    public final int design;

    public PaleDecor(final int design, final BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        registerDefaultState(defaultBlockState().setValue(FORM, 0));
    }

    public static PaleDecor create(final int design) {
        // Starts from the decorated pot's properties, then sets hardness 1.5 and blast resistance
        // 3.0; noOcclusion keeps neighbouring faces rendered, since neither shape fills the cube.
        return new PaleDecor(design, BlockBehaviour.Properties.ofFullCopy(Blocks.DECORATED_POT).setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(IDS.get(design)))).strength(1.5F, 3.0F).noOcclusion());
    }

    public static PaleDecor block(final int design) {
        // The cast fails if the id resolves to a block that is not a PaleDecor.
        return (PaleDecor) BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id(IDS.get(design)));
    }

    public static Item item(final int design) {
        return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(IDS.get(design)));
    }

    public static Item createItem(final int design, final Block block) {
        return new BlockItem(block, IndustryCatalog.properties(IDS.get(design)).useBlockDescriptionPrefix());
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORM);
    }

    // Design 2 is a flat mosaic; the others are a base with an upright piece.
    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // Units are sixteenths of a block: the mosaic is 14 by 14 and 2 high, while the others
        // stack a 12 by 12 base 3 high with an 8 by 8 column from 3 to 15.
        return design == 2 ? Block.box(1, 0, 1, 15, 2, 15) : Shapes.or(Block.box(2, 0, 2, 14, 3, 14), Block.box(4, 3, 4, 12, 15, 12));
    }
}
