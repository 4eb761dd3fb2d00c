// Stand-in for Minecraft's net.minecraft.world.level.block.entity.JukeboxBlockEntity: a jukebox with its disc and song player.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;
    private final SongPlayer songPlayer = new SongPlayer();

    public JukeboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getTheItem() {
        return item;
    }

    public void setTheItem(ItemStack item) {
        this.item = item;
        setChanged();
    }

    public SongPlayer getSongPlayer() {
        return songPlayer;
    }

    public void tryForcePlaySong() {
        // Any non-empty item plays here, with no song chosen; Minecraft plays only an item that
        // carries a jukebox song.
        if (!item.isEmpty()) songPlayer.playing = true;
    }

    public static class SongPlayer {
        private boolean playing;

        public boolean isPlaying() {
            return playing;
        }

        public void stop(LevelAccessor level, BlockState state) {
            playing = false;
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.item = input.read("RecordItem", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!item.isEmpty()) output.store("RecordItem", ItemStack.CODEC, item);
    }
}
