// Stand-in for Minecraft's net.minecraft.nbt.EndTag: the empty tag.
package net.minecraft.nbt;

public class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    protected EndTag() {
    }

    @Override
    public byte getId() {
        return 0;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
