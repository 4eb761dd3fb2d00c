// Stand-in for Geyser's GeyserImpl: the running Geyser instance, its configuration and its start, which loads its resource packs and fires the define events.
package org.geysermc.geyser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;
import org.geysermc.geyser.api.pack.PackCodec;
import org.geysermc.geyser.api.pack.ResourcePack;
import org.geysermc.geyser.registry.Registries;
import org.geysermc.geyser.registry.type.ItemMapping;
import org.geysermc.geyser.registry.type.ItemMappings;
import org.geysermc.geyser.item.type.Item;
import org.geysermc.geyser.api.item.custom.v2.NonVanillaCustomItemDefinition;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomBlocksEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomItemsEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent;
import org.geysermc.geyser.configuration.GeyserConfig;

public class GeyserImpl {
    private static final GeyserImpl INSTANCE = new GeyserImpl();
    /** The Bedrock protocol version the stand-in's sessions speak (one palette). */
    public static final int BEDROCK_PROTOCOL = 819;
    private final GeyserConfig config = new GeyserConfig();

    protected GeyserImpl() {
    }

    public static GeyserImpl getInstance() {
        return INSTANCE;
    }

    public GeyserConfig config() {
        return config;
    }

    /**
     * Geyser starts: it reads its configuration and the resource packs in its folder (config/Geyser-Fabric: config.yml's
     * force-resource-packs, and each .mcpack or .zip in packs/, known by its SHA-256), then asks its listeners for their
     * custom items, blocks, entity properties and entities.
     */
    public void start() {
        Path folder = FabricLoader.getInstance().getConfigDir().resolve("Geyser-Fabric");
        try {
            Path file = folder.resolve("config.yml");
            if (Files.isRegularFile(file)) for (String line : Files.readAllLines(file)) {
                String[] setting = line.strip().split(":\\s*", 2);
                if (setting.length == 2 && setting[0].equals("force-resource-packs")) config.gameplay().forceResourcePacks(Boolean.parseBoolean(setting[1].strip()));
            }
            Path packs = folder.resolve("packs");
            if (Files.isDirectory(packs)) try (Stream<Path> files = Files.list(packs)) {
                for (Path pack : files.filter(path -> path.toString().endsWith(".mcpack") || path.toString().endsWith(".zip")).sorted().toList()) {
                    byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pack));
                    Registries.RESOURCE_PACKS.get().put(pack.getFileName().toString(), new ResourcePack(new PackCodec(sha256)));
                }
            }
        } catch (IOException | NoSuchAlgorithmException failure) {
            throw new IllegalStateException("Geyser could not read its folder " + folder, failure);
        }
        // Custom blocks come first: a custom item may place one of them.
        GeyserApi.api().eventBus().fire(new GeyserDefineCustomBlocksEvent());
        GeyserDefineCustomItemsEvent items = new GeyserDefineCustomItemsEvent();
        GeyserApi.api().eventBus().fire(items);
        // The item palette of the Bedrock protocol the sessions speak maps each modded Java item to the custom item registered for it.
        ItemMappings palette = new ItemMappings();
        for (NonVanillaCustomItemDefinition item : items.nonVanillaItems()) {
            palette.put(item.javaId(), new ItemMapping(new Item(item.bedrockIdentifier().toString(), item.javaId()), item.bedrockIdentifier().toString()));
        }
        Registries.ITEMS.get().put(BEDROCK_PROTOCOL, palette);
        GeyserApi.api().eventBus().fire(new GeyserDefineEntityPropertiesEvent());
        GeyserApi.api().eventBus().fire(new GeyserDefineEntitiesEvent());
    }
}
