/*
 * Checks the loader-switch preparation of world records: the server start stamps the world as
 * fabric, a forge-stamped world is switched and restamped, and unknown or ambiguous states are refused.
 */
package dev.braritec.rpg.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/**
 * Reads the stamp file data/braritec_rpg/loader-state.json, once in the running server's world and
 * otherwise in temporary world folders made for each case.
 */
class LoaderWorldDataTest {
    /**
     * A missing file or key makes this helper throw, which fails the test.
     */
    private static String stamp(Path world, String key) throws Exception {
        return JsonParser.parseString(Files.readString(world.resolve("data/braritec_rpg/loader-state.json"))).getAsJsonObject().get(key).getAsString();
    }

    @Test
    void serverStartStampsTheWorldAsFabric() throws Exception {
        assertEquals("fabric", stamp(TestServer.host().server().getWorldPath(LevelResource.ROOT), "loader"));
    }

    /**
     * The world is stamped with schema 1 and loader forge. Preparing it for fabric rewrites
     * loader, records forge under previous, and leaves no loader-switch.pending.json behind.
     */
    @Test
    void forgeWorldIsSwitchedToFabricAndRestamped() throws Exception {
        Path world = Files.createTempDirectory("loader-switch");
        Files.createDirectories(world.resolve("data/braritec_rpg"));
        Files.writeString(world.resolve("data/braritec_rpg/loader-state.json"), "{\"schema\":1,\"loader\":\"forge\"}");
        LoaderWorldData.prepare(world, "fabric");
        assertEquals("fabric", stamp(world, "loader"));
        assertEquals("forge", stamp(world, "previous"));
        assertFalse(Files.exists(world.resolve("data/braritec_rpg/loader-switch.pending.json")));
    }

    @Test
    void unknownTargetsSchemasAndAmbiguousWorldsAreRefused() throws Exception {
        assertThrows(IllegalStateException.class, () -> LoaderWorldData.prepare(Files.createTempDirectory("loader-bad"), "quilt"));
        Path schema = Files.createTempDirectory("loader-schema");
        Files.createDirectories(schema.resolve("data/braritec_rpg"));
        Files.writeString(schema.resolve("data/braritec_rpg/loader-state.json"), "{\"schema\":2,\"loader\":\"forge\"}");
        assertThrows(IllegalStateException.class, () -> LoaderWorldData.prepare(schema, "fabric"));
        Path both = Files.createTempDirectory("loader-both");
        Files.createDirectories(both.resolve("data/braritec_rpg"));
        Files.write(both.resolve("data/braritec_rpg/beacon_claims.dat"), new byte[0]);
        Files.write(both.resolve("data/braritec_rpg/forge_beacon_claims.dat"), new byte[0]);
        assertThrows(IllegalStateException.class, () -> LoaderWorldData.prepare(both, "fabric"));
    }
}
