// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: a pack with its id and how to open its layers.
package net.minecraft.server.packs.repository;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;

public class Pack {
    private final String id;
    private final Component title;
    private final Supplier<List<PackResources>> layers;

    public Pack(String id, Component title, Supplier<List<PackResources>> layers) {
        this.id = id;
        this.title = title;
        this.layers = layers;
    }

    public String getId() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    /**
     * Streams the layers; the game's open returns one PackResources for the pack.
     */
    public Stream<PackResources> open() {
        return layers.get().stream();
    }
}
