// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: a sign with front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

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

    /** A player within reach writes the lines on one side of a sign that isn't waxed. */
    public void updateSignText(net.minecraft.world.entity.player.Player player, boolean front, java.util.List<String> lines) {
        // Only wax and reach are checked here; Minecraft also requires the player to be the one
        // allowed to edit the sign.
        if (isWaxed() || !player.isWithinBlockInteractionRange(getBlockPos(), 4.0)) return;
        SignText old = getText(front ? SignTextSlot.FRONT : SignTextSlot.BACK);
        java.util.List<net.minecraft.network.chat.Component> messages = lines.stream()
                .map(line -> (net.minecraft.network.chat.Component) net.minecraft.network.chat.Component.literal(line)).toList();
        // The raw lines double as the filtered ones here; Minecraft keeps them apart.
        setText(new SignText(messages, messages, old.getColor(), old.hasGlowingText()), front ? SignTextSlot.FRONT : SignTextSlot.BACK);
        if (level != null) level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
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

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.waxed = input.getBooleanOr("is_waxed", false);
        input.read("front_text", ComponentSerialization.CODEC.listOf()).ifPresent(lines -> frontText = new SignText(lines, lines, frontText.getColor(), frontText.hasGlowingText()));
        input.read("back_text", ComponentSerialization.CODEC.listOf()).ifPresent(lines -> backText = new SignText(lines, lines, backText.getColor(), backText.hasGlowingText()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("is_waxed", waxed);
        // Only the lines are saved, so colour and glow go back to their defaults on reload;
        // Minecraft saves the whole side.
        output.store("front_text", ComponentSerialization.CODEC.listOf(), frontText.getMessages(false));
        output.store("back_text", ComponentSerialization.CODEC.listOf(), backText.getMessages(false));
    }
}
