// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity: a lectern holding one book.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;
    private int page;

    public LecternBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getBook() {
        return book;
    }

    public boolean hasBook() {
        return !book.isEmpty();
    }

    public void setBook(ItemStack book) {
        this.book = book;
        setChanged();
    }

    public void setBook(ItemStack book, Player player) {
        // The player is ignored here; Minecraft uses it to resolve the book's contents and also
        // resets the page.
        setBook(book);
    }

    public int getPage() {
        return page;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.book = input.read("Book", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!book.isEmpty()) output.store("Book", ItemStack.CODEC, book);
    }
}
