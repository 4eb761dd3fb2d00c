// Stand-in for Minecraft's net.minecraft.commands.Commands: builds brigadier nodes, registers the vanilla commands jobs need and runs commands through the server's dispatcher.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.GameType;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The vanilla commands, each for operators (the game master level), as the game registers them. */
    public Commands() {
        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode").requires(Commands::gameMaster);
        // Only the self form; Minecraft's gamemode also takes an optional target players argument.
        for (GameType type : GameType.values()) gamemode.then(literal(type.getName()).executes(context -> {
            if (!context.getSource().getPlayerOrException().setGameMode(type)) return 0;
            context.getSource().sendSuccess(() -> Component.translatable("commands.gamemode.success.self", Component.translatable("gameMode." + type.getName())), true);
            return 1;
        }));
        dispatcher.register(gamemode);
        // kill: the source's entity is killed; kill TARGETS: each entity named is killed.
        dispatcher.register(literal("kill").requires(Commands::gameMaster)
                .executes(context -> kill(context.getSource(), java.util.List.of(context.getSource().getEntityOrException())))
                .then(argument("targets", net.minecraft.commands.arguments.EntityArgument.entities())
                        .executes(context -> kill(context.getSource(), net.minecraft.commands.arguments.EntityArgument.getEntities(context, "targets")))));
        dispatcher.register(literal("reload").requires(Commands::gameMaster).executes(context -> {
            var source = context.getSource();
            source.sendSuccess(() -> Component.translatable("commands.reload.success"), true);
            // Reloads the selected packs as they stand; Minecraft's reload first rescans the pack
            // repository and adds newly found packs that are not disabled.
            source.getServer().reloadResources(source.getServer().getPackRepository().getSelectedIds()).exceptionally(error -> {
                source.sendFailure(Component.translatable("commands.reload.failure"));
                return null;
            });
            return 0;
        }));
        // difficulty NAME: every level's difficulty (a raid takes its waves from it).
        LiteralArgumentBuilder<CommandSourceStack> difficulty = literal("difficulty").requires(Commands::gameMaster);
        // No query form and no error when the difficulty is already set; Minecraft's difficulty
        // command has both.
        for (net.minecraft.world.Difficulty value : net.minecraft.world.Difficulty.values()) difficulty.then(literal(value.getKey()).executes(context -> {
            for (ServerLevel level : context.getSource().getServer().getAllLevels()) level.setDifficulty(value);
            context.getSource().sendSuccess(() -> Component.translatable("commands.difficulty.success", value.getDisplayName()), true);
            return 0;
        }));
        dispatcher.register(difficulty);
        // No duration argument; Minecraft's weather takes an optional one and returns the duration
        // it set.
        dispatcher.register(literal("weather").requires(Commands::gameMaster)
                .then(literal("clear").executes(context -> weather(context.getSource(), "clear", false, false)))
                .then(literal("rain").executes(context -> weather(context.getSource(), "rain", true, false)))
                .then(literal("thunder").executes(context -> weather(context.getSource(), "thunder", true, true))));
        // No noon or midnight and no unit suffixes such as 1d; Minecraft's time set accepts those
        // as well.
        dispatcher.register(literal("time").requires(Commands::gameMaster)
                .then(literal("set")
                        .then(literal("day").executes(context -> setTime(context.getSource(), 1000L)))
                        .then(literal("night").executes(context -> setTime(context.getSource(), 13000L)))
                        .then(argument("time", IntegerArgumentType.integer(0)).executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "time")))))
                .then(literal("add").then(argument("time", IntegerArgumentType.integer(0)).executes(context ->
                        setTime(context.getSource(), context.getSource().getServer().overworld().getDayTime() + IntegerArgumentType.getInteger(context, "time"))))));
        // xp add PLAYER AMOUNT [levels|points] (experience the same): gives the player levels or points.
        for (String name : new String[] {"experience", "xp"}) {
            // Only add, for one player; Minecraft's experience command takes several targets and
            // also has set and query.
            dispatcher.register(literal(name).requires(Commands::gameMaster).then(literal("add")
                    .then(argument("target", net.minecraft.commands.arguments.EntityArgument.player())
                            .then(argument("amount", IntegerArgumentType.integer()).executes(context -> experience(context, false))
                                    .then(literal("levels").executes(context -> experience(context, true)))
                                    .then(literal("points").executes(context -> experience(context, false)))))));
        }
        dispatcher.register(literal("effect").requires(Commands::gameMaster).then(literal("give")
                .then(argument("targets", net.minecraft.commands.arguments.EntityArgument.entities())
                        .then(argument("effect", net.minecraft.commands.arguments.IdentifierArgument.id())
                                .executes(context -> giveEffect(context, 30, 0))
                                .then(argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                        .executes(context -> giveEffect(context, IntegerArgumentType.getInteger(context, "seconds"), 0))
                                        .then(argument("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(context -> giveEffect(context, IntegerArgumentType.getInteger(context, "seconds"),
                                                        IntegerArgumentType.getInteger(context, "amplifier")))))))));
    }

    /** Kills each entity and reports it by name, or how many were killed when more than one. */
    private static int kill(CommandSourceStack source, java.util.Collection<? extends net.minecraft.world.entity.Entity> targets) {
        for (var entity : targets) entity.kill(source.getLevel());
        if (targets.size() == 1) source.sendSuccess(() -> Component.translatable("commands.kill.success.single", targets.iterator().next().getDisplayName()), true);
        else source.sendSuccess(() -> Component.translatable("commands.kill.success.multiple", targets.size()), true);
        return targets.size();
    }

    /** Adds experience levels or points to the target player. */
    private static int experience(com.mojang.brigadier.context.CommandContext<CommandSourceStack> context, boolean levels) throws CommandSyntaxException {
        var target = net.minecraft.commands.arguments.EntityArgument.getPlayer(context, "target");
        int amount = IntegerArgumentType.getInteger(context, "amount");
        if (levels) target.giveExperienceLevels(amount);
        else target.giveExperiencePoints(amount);
        context.getSource().sendSuccess(() -> Component.translatable("commands.experience.add." + (levels ? "levels" : "points") + ".success.single",
                amount, target.getDisplayName()), true);
        return 1;
    }

    /** Gives the target entities (living ones take it) an effect for a number of seconds at an amplifier, as /effect give does. */
    private static int giveEffect(com.mojang.brigadier.context.CommandContext<CommandSourceStack> context, int seconds, int amplifier)
            throws CommandSyntaxException {
        var targets = net.minecraft.commands.arguments.EntityArgument.getEntities(context, "targets");
        var id = net.minecraft.commands.arguments.IdentifierArgument.getId(context, "effect");
        var effect = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.get(id).orElse(null);
        if (effect == null) {
            context.getSource().sendFailure(Component.translatable("effect.effectNotFound", id.toString()));
            return 0;
        }
        java.util.List<net.minecraft.world.entity.Entity> given = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity target : targets) {
            // Seconds always become ticks here; Minecraft's effect give takes an instant effect's
            // seconds as ticks and defaults it to one tick, and also offers infinite and
            // hideParticles.
            if (target instanceof net.minecraft.world.entity.LivingEntity living
                    && living.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, seconds * 20, amplifier), context.getSource().getEntity())) given.add(target);
        }
        if (given.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("commands.effect.give.failed"));
            return 0;
        }
        if (given.size() == 1) context.getSource().sendSuccess(() -> Component.translatable("commands.effect.give.success.single",
                effect.value().getDisplayName(), given.getFirst().getDisplayName()), true);
        else context.getSource().sendSuccess(() -> Component.translatable("commands.effect.give.success.multiple",
                effect.value().getDisplayName(), given.size()), true);
        return given.size();
    }

    private static boolean gameMaster(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Sets the overworld's weather. */
    private static int weather(CommandSourceStack source, String kind, boolean raining, boolean thundering) {
        ServerLevel overworld = source.getServer().overworld();
        overworld.setRaining(raining);
        overworld.setThundering(thundering);
        source.sendSuccess(() -> Component.translatable("commands.weather.set." + kind), true);
        return 1;
    }

    /** Every level's time of day. */
    private static int setTime(CommandSourceStack source, long time) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(time);
        source.sendSuccess(() -> Component.translatable("commands.time.set", time), true);
        return (int) (time % 24000L);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(dispatcher.parse(command.startsWith("/") ? command.substring(1) : command, source), command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // Sends the exception's full message as one line; Minecraft sends its raw message and
            // then a separate line showing the input near the error.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.translatable("command.failed"));
        }
    }
}
