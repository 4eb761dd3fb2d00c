// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModOrigin: the paths (jar or folder) a mod was read from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public class ModOrigin {
    private final List<Path> paths;

    public ModOrigin(List<Path> paths) {
        this.paths = List.copyOf(paths);
    }

    public List<Path> getPaths() {
        return paths;
    }
}
