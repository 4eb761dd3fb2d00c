// Stand-in for Fabric API's CommandRegistrationCallback: listeners add their command trees to the server's dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess, environment) -> {
        for (CommandRegistrationCallback listener : listeners) listener.register(dispatcher, registryAccess, environment);
    });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, HolderLookup.Provider registryAccess, Environment environment);

    // Which kind of server the commands are registered for.
    enum Environment {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
