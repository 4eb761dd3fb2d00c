// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: id, version and name read from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public class ModMetadata {
    private final String id;
    private final Version version;
    private final String name;

    public ModMetadata(String id, Version version, String name) {
        this.id = id;
        this.version = version;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
