// Stand-in for Fabric Loader's net.fabricmc.api.DedicatedServerModInitializer: the "server" entrypoint the host creates and calls.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
