// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument: reads "x y z" with optional ~.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_LOADED = new SimpleCommandExceptionType(Component.translatable("argument.pos.unloaded"));

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        // Unlike Minecraft, a height outside the world is not rejected here, and with no level
        // nothing is checked.
        if (context.getSource().getLevel() != null && !context.getSource().getLevel().hasChunkAt(pos)) throw ERROR_NOT_LOADED.create();
        return pos;
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) reader.expect(' ');
            // Unlike Minecraft, ^ local coordinates are not read, and after ~ only an int offset
            // is read where Minecraft reads a double.
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readInt() : 0;
            } else {
                v[i] = reader.readInt();
            }
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}
