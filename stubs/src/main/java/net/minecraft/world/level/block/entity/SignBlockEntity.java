// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: a sign with front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SignText getText(SignTextSlot slot) {
        return slot == SignTextSlot.BACK ? backText : frontText;
    }

    public SignText getFrontText() {
        return frontText;
    }

    public SignText getBackText() {
        return backText;
    }

    public boolean setText(SignText text, SignTextSlot slot) {
        if (slot == SignTextSlot.BACK) backText = text;
        else frontText = text;
        setChanged();
        return true;
    }

    public boolean isWaxed() {
        return waxed;
    }

    public boolean setWaxed(boolean waxed) {
        if (this.waxed == waxed) return false;
        this.waxed = waxed;
        setChanged();
        return true;
    }
}
