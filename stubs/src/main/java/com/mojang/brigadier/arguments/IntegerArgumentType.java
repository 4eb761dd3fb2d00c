// Stand-in for brigadier's IntegerArgumentType: an int argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/**
 * No getExamples, equals or hashCode here; brigadier's integer type gives examples and compares by
 * its bounds.
 */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private static final DynamicCommandExceptionType TOO_SMALL = new DynamicCommandExceptionType(v -> new LiteralMessage("Integer must not be less than " + v));
    private static final DynamicCommandExceptionType TOO_BIG = new DynamicCommandExceptionType(v -> new LiteralMessage("Integer must not be more than " + v));

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < minimum) {
            reader.setCursor(start);
            throw TOO_SMALL.createWithContext(reader, minimum + ", found " + value);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw TOO_BIG.createWithContext(reader, maximum + ", found " + value);
        }
        return value;
    }

    @Override
    public String toString() {
        // Always prints both bounds, so integer() shows as integer(-2147483648, 2147483647);
        // brigadier omits unset bounds.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
