// Stand-in for Minecraft's net.minecraft.commands.synchronization.ArgumentTypeInfos: the command argument types the game registers, each under its id (the argument's class standing for its info).
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.Registry;

public class ArgumentTypeInfos {
    private ArgumentTypeInfos() {
    }

    /** Fills the command argument type registry with the argument types the stand-in's commands have. */
    public static void bootstrap(Registry<Object> registry) {
        Registry.register(registry, "brigadier:bool", BoolArgumentType.class);
        Registry.register(registry, "brigadier:integer", IntegerArgumentType.class);
        Registry.register(registry, "brigadier:long", LongArgumentType.class);
        Registry.register(registry, "brigadier:string", StringArgumentType.class);
        Registry.register(registry, "minecraft:entity", EntityArgument.class);
        Registry.register(registry, "minecraft:block_pos", BlockPosArgument.class);
        Registry.register(registry, "minecraft:resource_location", IdentifierArgument.class);
        Registry.register(registry, "minecraft:uuid", UuidArgument.class);
    }
}
