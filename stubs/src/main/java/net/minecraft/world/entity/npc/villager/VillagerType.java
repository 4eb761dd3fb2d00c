// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerType: the villager types (a villager's biome kind), each under its id.
package net.minecraft.world.entity.npc.villager;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public final class VillagerType {
    private final Identifier id;

    private VillagerType(Identifier id) {
        this.id = id;
    }

    /** Fills the villager type registry with the game's types. */
    public static void bootstrap(Registry<Object> registry) {
        for (String name : List.of("desert", "jungle", "plains", "savanna", "snow", "swamp", "taiga")) {
            Identifier id = Identifier.withDefaultNamespace(name);
            Registry.register(registry, id, new VillagerType(id));
        }
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
