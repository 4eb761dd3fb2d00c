// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer: the "main" entrypoint the host creates and calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
