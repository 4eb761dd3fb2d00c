// Stand-in for Minecraft's net.minecraft.util.valueproviders.ConstantInt: always the same int.
package net.minecraft.util.valueproviders;

public class ConstantInt extends IntProvider {
    public static final ConstantInt ZERO = new ConstantInt(0);

    protected ConstantInt(int value) {
        super(value, value);
    }

    public static ConstantInt of(int value) {
        return value == 0 ? ZERO : new ConstantInt(value);
    }

    public int getValue() {
        return getMinValue();
    }
}
