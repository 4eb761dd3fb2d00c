/*
 * Runs a one-time setup that gives every registry named in CrossLoaderRegistryManifest.REGISTRIES,
 * plus the feature and placement modifier type registries, Fabric's OPTIONAL registry attribute.
 * It uses the same name list the manifest is captured and validated against, so both cover the
 * same registries.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.List;
import java.util.Objects;

import net.fabricmc.fabric.api.event.registry.RegistryAttribute;
import net.fabricmc.fabric.api.event.registry.RegistryAttributeHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class CrossLoaderRegistryCompatibility {
    private static boolean initialized;

    private CrossLoaderRegistryCompatibility() {
    }

    public static synchronized void initialize() {
        if (initialized) return;
        // The flag is set under the class lock before any work, so repeated or concurrent calls
        // return at once; if a later step throws, the flag stays set and later calls do not retry.
        initialized = true;
        RegistryConfigurationBridge.initialize();
        // Every shared manifest registry, plus the feature and placement modifier types, is marked optional
        // for Fabric's registry sync; the shared manifest registries must exist.
        for (String registryName : CrossLoaderRegistryManifest.REGISTRIES) {
            // A missing registry stops setup with a NullPointerException naming it, rather than
            // being skipped.
            Registry<?> registry = Objects.requireNonNull(
                    BuiltInRegistries.REGISTRY.getValue(Identifier.withDefaultNamespace(registryName)),
                    "Missing negotiated registry " + registryName
            );
            RegistryAttributeHolder.get(registry).addAttribute(RegistryAttribute.OPTIONAL);
        }
        RegistryAttributeHolder.get(BuiltInRegistries.FEATURE_TYPE).addAttribute(RegistryAttribute.OPTIONAL);
        RegistryAttributeHolder.get(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE).addAttribute(RegistryAttribute.OPTIONAL);
        // Logs how many shared registries were marked.
        BraritecRpgMod.LOGGER.info(
                "Registros compartidos Fabric/Forge marcados como negociables: {}",
                CrossLoaderRegistryManifest.REGISTRIES.size()
        );
    }
}
