// Stand-in for Fabric API's RegistryAttribute: flags a registry can carry.
package net.fabricmc.fabric.api.event.registry;

public enum RegistryAttribute {
    OPTIONAL
}
