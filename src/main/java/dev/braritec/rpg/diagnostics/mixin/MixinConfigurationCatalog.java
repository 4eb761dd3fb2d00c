/*
 * Reads a JSON mixin catalog from the classpath, checks each mixin configuration it lists, and
 * reports which declared mixins will actually apply. selection() opens the index and filters
 * entries by loader array and side. It then reads every referenced config and collects fully
 * qualified mixin names, and the OPTIONAL table marks those whose target class file is missing as
 * inactive. MixinLoadAuditPlugin also calls inactiveOptional and inactiveOptionalTarget during
 * Mixin's own lifecycle, so both places agree on which optional mixins to skip. Every failure is
 * an IllegalStateException, so a bad catalog stops the caller instead of yielding a partial set.
 */
package dev.braritec.rpg.diagnostics.mixin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MixinConfigurationCatalog {

    /**
     * Maps a fully qualified, dot-separated mixin class name to the dot-separated target class it
     * needs; Map.of makes the table immutable and rejects duplicate keys when the class
     * initializes.
     */
    public static final Map<String, String> OPTIONAL = Map.of(
            "dev.braritec.rpg.compat.mixin.FloodgateSkinShutdownMixin",
                    "org.geysermc.floodgate.core.skin.SkinUploadManager",
            "dev.braritec.rpg.industry.mixin.XaeroWaypointUiMixin",
                    "xaero.common.gui.GuiWaypoints",
            "dev.braritec.rpg.industry.mixin.XaeroWaypointTeleportMixin",
                    "xaero.hud.minimap.waypoint.WaypointTeleport",
            "dev.braritec.rpg.industry.mixin.XaeroMapTeleportMixin",
                    "xaero.map.teleport.MapTeleporter",
            "dev.braritec.rpg.industry.mixin.XaeroPlayerTeleportMixin",
                    "xaero.map.radar.tracker.PlayerTeleporter"
    );

    /**
     * Result of selection(): declared holds every mixin for the current side, active is declared
     * minus inactiveOptional, and all three are immutable copies.
     */
    public record Selection(
            Set<String> declared,
            Set<String> active,
            Set<String> inactiveOptional
    ) {}

    /**
     * True only for a mixin listed in OPTIONAL whose target class file cannot be found, so
     * unlisted mixins are never inactive; probing the .class resource answers the question without
     * loading the target class.
     */
    public static boolean inactiveOptional(String mixin, ClassLoader loader) {
        String target = OPTIONAL.get(mixin);
        return target != null
                && loader.getResource(target.replace('.', '/') + ".class") == null;
    }

    public static boolean inactiveOptionalTarget(
            String target,
            ClassLoader loader
    ) {
        // Accepts slash- or dot-separated names: the name is turned into dot form to match the
        // OPTIONAL values, then back into a resource path, e.g. a/b/C becomes a.b.C and then
        // a/b/C.class.
        target = target.replace('/', '.');
        return OPTIONAL.containsValue(target)
                && loader.getResource(target.replace('.', '/') + ".class") == null;
    }

    /**
     * The stream is closed by try-with-resources; only IOException is wrapped, so Gson's unchecked
     * parse errors and a non-object root pass through as they are.
     */
    private static JsonObject read(ClassLoader loader, String name) {
        try (InputStream stream = loader.getResourceAsStream(name)) {
            if (stream == null) {
                throw new IllegalStateException(
                        "Missing native mixin catalog resource: " + name);
            }
            return JsonParser.parseReader(new InputStreamReader(
                    stream,
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot read native mixin catalog",
                    exception);
        }
    }

    public static Selection selection(
            boolean forge,
            boolean client,
            ClassLoader loader
    ) {
        // The index name is fixed, and read throws if this loader cannot find it.
        JsonObject index = read(
                loader,
                "braritec_rpg.mixin-catalog.json");
        if (index.get("schema").getAsInt() != 1) {
            throw new IllegalStateException(
                    "Unsupported native mixin catalog");
        }
        // Only the array for the current loader is read, and it must hold between 1 and 128
        // entries, so an empty or oversized list fails before any config is opened.
        JsonArray entries = index.getAsJsonArray(forge ? "forge" : "fabric");
        if (entries.size() < 1 || entries.size() > 128) {
            throw new IllegalStateException("Unbounded native mixin catalog");
        }
        Set<String> all = new HashSet<>();
        Set<String> seen = new HashSet<>();
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            // An entry without environment applies to both sides; client entries are skipped on a
            // server, server entries on a client, and any other value is kept on both.
            String side = entry.has("environment")
                    ? entry.get("environment").getAsString()
                    : "*";
            if ((client && side.equals("server"))
                    || (!client && side.equals("client"))) continue;
            String name = entry.get("config").getAsString();
            // Names must be plain file names made of letters, digits, dots, underscores or hyphens
            // and ending in .json, and each config may appear only once in the chosen array.
            if (!name.matches("[A-Za-z0-9_.-]+\\.json") || !seen.add(name)) {
                throw new IllegalStateException(
                        "Invalid or duplicate native mixin registration");
            }
            JsonObject config = read(loader, name);
            // Every config must be marked required, route its callbacks through
            // MixinLoadAuditPlugin and set defaultRequire to 1, so each listed mixin is seen by
            // the audit plugin.
            if (!config.get("required").getAsBoolean()
                    || !config.get("plugin").getAsString()
                            .equals(MixinLoadAuditPlugin.class.getName())
                    || config.getAsJsonObject("injectors")
                            .get("defaultRequire").getAsInt() != 1) {
                throw new IllegalStateException(
                        "Unobserved required native mixin configuration: "
                                + name);
            }
            // Mixin entries are relative to the config's package, e.g. package a.b with entry C
            // yields a.b.C.
            String prefix = config.get("package").getAsString() + ".";
            // Clients read both the mixins and client arrays, servers only mixins; an absent array
            // is skipped.
            for (String section : client
                    ? List.of("mixins", "client")
                    : List.of("mixins")) {
                if (!config.has(section)) continue;
                for (JsonElement mixin : config.getAsJsonArray(section)) {
                    String id = prefix + mixin.getAsString();
                    // A name listed twice, within one config or across several, aborts the whole
                    // selection.
                    if (!all.add(id)) {
                        throw new IllegalStateException(
                                "Mixin registered more than once: " + id);
                    }
                }
            }
        }
        // Inactive mixins are found only after all configs are read, using the same loader that
        // supplied the catalog.
        Set<String> inactive = new HashSet<>();
        for (String name : all) {
            if (inactiveOptional(name, loader)) inactive.add(name);
        }
        Set<String> active = new HashSet<>(all);
        active.removeAll(inactive);
        return new Selection(
                Set.copyOf(all),
                Set.copyOf(active),
                Set.copyOf(inactive));
    }

    private MixinConfigurationCatalog() {}
}
