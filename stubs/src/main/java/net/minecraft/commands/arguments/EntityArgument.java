// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: reads a player name or selector.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));
    public static final SimpleCommandExceptionType UNKNOWN_OPTION = new SimpleCommandExceptionType(Component.translatable("argument.entity.options.unknown"));
    public static final SimpleCommandExceptionType INVALID_TYPE = new SimpleCommandExceptionType(Component.translatable("argument.entity.options.type.invalid"));
    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single) {
        this(single, true);
    }

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** Any entities: a player's name, an entity's UUID, @s, @p, @a or @e. */
    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static java.util.Collection<? extends net.minecraft.world.entity.Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        java.util.List<? extends net.minecraft.world.entity.Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if (kind == 'e' && !playersOnly) return readOptions(reader, new EntitySelector(null, false, false, true, true));
            // Here @r, an unknown letter, @e with playersOnly and @a with single all give a
            // selector with no flag set, unlike Minecraft, which supports @r and rejects the other
            // three at parse time.
            return new EntitySelector(null, kind == 's', kind == 'p', kind == 'a' && !single);
        }
        return new EntitySelector(reader.readUnquotedString(), false, false, false);
    }

    /** The selector's options in brackets, of which the type one: [type=ID] keeps entities of that type, [type=!ID] the others. */
    private static EntitySelector readOptions(StringReader reader, EntitySelector selector) throws CommandSyntaxException {
        // Only the type option is read, so Minecraft's other options, such as limit or distance,
        // throw UNKNOWN_OPTION here.
        if (!reader.canRead() || reader.peek() != '[') return selector;
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            String option = reader.readUnquotedString();
            reader.expect('=');
            if (!option.equals("type")) throw UNKNOWN_OPTION.create();
            boolean not = reader.canRead() && reader.peek() == '!';
            if (not) reader.skip();
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
            String id = reader.getString().substring(start, reader.getCursor());
            net.minecraft.resources.Identifier parsed = net.minecraft.resources.Identifier.tryParse(id);
            if (parsed == null || !net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(parsed)) throw INVALID_TYPE.create();
            selector.addType(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(parsed), not);
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        reader.expect(']');
        return selector;
    }
}
