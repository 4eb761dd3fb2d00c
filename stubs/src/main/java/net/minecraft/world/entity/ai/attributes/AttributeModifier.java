// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: a modifier with its id, amount and operation.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public static final Codec<AttributeModifier> CODEC = null;

    public boolean is(Identifier other) {
        return id.equals(other);
    }

    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL
    }
}
