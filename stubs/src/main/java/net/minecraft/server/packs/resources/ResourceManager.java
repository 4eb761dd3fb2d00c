// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: finds files by id in a stack of packs (the last pack wins).
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    default InputStream open(Identifier id) throws IOException {
        return getResourceOrThrow(id).open();
    }

    /**
     * Searches from the last pack back, as the game does; the game's lookup also applies pack
     * filters that hide lower packs' files, which this skips.
     */
    static ResourceManager of(PackType type, List<PackResources> packs) {
        return id -> {
            for (int i = packs.size() - 1; i >= 0; i--) {
                PackResources pack = packs.get(i);
                IoSupplier<InputStream> supplier = pack.getResource(type, id);
                if (supplier != null) return Optional.of(new Resource(pack, supplier));
            }
            return Optional.empty();
        };
    }
}
