// Stand-in for brigadier's LongArgumentType: a long argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class LongArgumentType implements ArgumentType<Long> {
    private static final DynamicCommandExceptionType TOO_SMALL = new DynamicCommandExceptionType(v -> new LiteralMessage("Long must not be less than " + v));
    private static final DynamicCommandExceptionType TOO_BIG = new DynamicCommandExceptionType(v -> new LiteralMessage("Long must not be more than " + v));

    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg() {
        return longArg(Long.MIN_VALUE);
    }

    public static LongArgumentType longArg(long min) {
        return longArg(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    public long getMinimum() {
        return minimum;
    }

    public long getMaximum() {
        return maximum;
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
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
        // Unlike brigadier, which prints longArg() or longArg(min) when a bound is left at its
        // extreme, this stub always prints both bounds, so longArg() reads
        // longArg(-9223372036854775808, 9223372036854775807).
        return "longArg(" + minimum + ", " + maximum + ")";
    }
}
