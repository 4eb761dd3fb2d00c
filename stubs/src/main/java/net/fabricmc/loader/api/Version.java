// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: a mod version as written in fabric.mod.json.
package net.fabricmc.loader.api;

public class Version {
    private final String text;

    public Version(String text) {
        this.text = text;
    }

    public String getFriendlyString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
