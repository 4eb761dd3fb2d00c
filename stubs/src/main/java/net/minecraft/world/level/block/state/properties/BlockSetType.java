// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockSetType: a door/trapdoor/button material set.
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType GOLD = new BlockSetType("gold", false);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType STONE = new BlockSetType("stone", true);

    /** The sound its doors make opening (a hand-opened set's the wooden door's, the others' the iron door's). */
    public net.minecraft.sounds.SoundEvent doorOpen() {
        return canOpenByHand ? net.minecraft.sounds.SoundEvents.WOODEN_DOOR_OPEN : net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN;
    }

    public net.minecraft.sounds.SoundEvent doorClose() {
        return canOpenByHand ? net.minecraft.sounds.SoundEvents.WOODEN_DOOR_CLOSE : net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE;
    }
}
