// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: one loaded mod, its metadata and where it came from.
package net.fabricmc.loader.api;

import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * A class built from given values here, while Fabric Loader's ModContainer is an interface.
 */
public class ModContainer {
    private final ModMetadata metadata;
    private final ModOrigin origin;
    private final ModContainer containingMod;

    public ModContainer(ModMetadata metadata, ModOrigin origin, ModContainer containingMod) {
        this.metadata = metadata;
        this.origin = origin;
        this.containingMod = containingMod;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public ModOrigin getOrigin() {
        return origin;
    }

    public Optional<ModContainer> getContainingMod() {
        return Optional.ofNullable(containingMod);
    }
}
