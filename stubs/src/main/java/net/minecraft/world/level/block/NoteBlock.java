// Stand-in for Minecraft's net.minecraft.world.level.block.NoteBlock: the note block, played by a click (which tunes it) or a rising redstone signal.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

public class NoteBlock extends Block {
    public static final EnumProperty<NoteBlockInstrument> INSTRUMENT = BlockStateProperties.NOTEBLOCK_INSTRUMENT;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final IntegerProperty NOTE = IntegerProperty.create("note", 0, 24);

    public NoteBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(INSTRUMENT, POWERED, NOTE);
    }

    public static float getPitchFromNote(int note) {
        return (float) Math.pow(2.0, (note - 12) / 12.0);
    }

    /** A rising redstone signal plays the note; the block keeps whether it is powered. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
        boolean signal = level.hasNeighborSignal(pos);
        if (signal == state.getValue(POWERED)) return;
        if (signal) playNote(null, state, level, pos);
        level.setBlock(pos, state.setValue(POWERED, signal), Block.UPDATE_ALL);
    }

    /** A click tunes the block a note up and plays it. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        state = state.cycle(NOTE);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        playNote(player, state, level, pos);
        return InteractionResult.CONSUME;
    }

    /**
     * The note sounds where its instrument can play (a mob head's on top, any other with air above): its sound, at the
     * pitch of its note for a tunable instrument, and the note block's game event, which listeners such as an allay hear.
     */
    private void playNote(Entity source, BlockState state, Level level, BlockPos pos) {
        NoteBlockInstrument instrument = state.getValue(INSTRUMENT);
        if (!instrument.worksAboveNoteBlock() && !level.getBlockState(pos.above()).isAir()) return;
        float pitch = instrument.isTunable() ? getPitchFromNote(state.getValue(NOTE)) : 1.0F;
        level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, instrument.getSoundEvent(), SoundSource.RECORDS, 3.0F, pitch);
        level.gameEvent(source, GameEvent.NOTE_BLOCK_PLAY, pos);
    }
}
