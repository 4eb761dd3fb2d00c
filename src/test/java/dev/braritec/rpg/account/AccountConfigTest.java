/*
 * Checks the account configuration file: defaults are written on first run, an older file gets the
 * Discord grace default, and remote services, foreign invites and oversized files are refused.
 */
package dev.braritec.rpg.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class AccountConfigTest {
    /**
     * Every call writes the same file name in dir and replaces the previous contents, so each load
     * reads only the latest JSON.
     */
    private static Path write(Path dir, JsonObject json) throws Exception {
        return Files.writeString(dir.resolve("forest-accounts.json"), json.toString());
    }

    @Test
    void loadWritesDefaultsAndValidatesTheFile() throws Exception {
        Path dir = Files.createTempDirectory("h7-accounts");
        // The file lies under a config folder that does not exist yet, and load has to create it,
        // write the defaults and return DEFAULT.
        Path file = dir.resolve("config/forest-accounts.json");
        assertEquals(AccountConfig.DEFAULT, AccountConfig.load(file));
        assertTrue(Files.exists(file));
        // The JSON starts as DEFAULT serialized, so every field is valid and each step below
        // changes only the field it names.
        JsonObject json = JsonParser.parseString(Appearance.JSON.toJson(AccountConfig.DEFAULT)).getAsJsonObject();
        // Without graceSeconds, load supplies 86,400, one day in seconds, while the mirrorCost of
        // 3 written into the file is kept.
        json.remove("graceSeconds");
        json.addProperty("mirrorCost", 3);
        AccountConfig old = AccountConfig.load(write(dir, json));
        assertEquals(86_400, old.graceSeconds());
        assertEquals(3, old.mirrorCost());
        // A private-network address is refused, while the loopback address set next passes.
        json.addProperty("serviceUrl", "http://10.0.0.5:8189");
        assertThrows(RuntimeException.class, () -> AccountConfig.load(write(dir, json)));
        json.addProperty("serviceUrl", "http://127.0.0.1:8189");
        // An invite not on discord.gg is refused.
        json.addProperty("invite", "https://example.com/join");
        assertThrows(RuntimeException.class, () -> AccountConfig.load(write(dir, json)));
        // A discord.gg invite padded past nine thousand characters is expected to fail with
        // IllegalArgumentException specifically.
        json.addProperty("invite", "https://discord.gg/x" + "y".repeat(9000));
        assertThrows(IllegalArgumentException.class, () -> AccountConfig.load(write(dir, json)));
    }
}
