/*
 * Applies a restricted map profile to up to two optional map modules, found by reflection, when a
 * server starts, and records the outcome per server. start first reads a world-level settings file
 * that can turn enforcement off, then a bundled policy resource naming the profile and options to
 * force off, and for each module it finds, it rewrites every server profile and checks that the
 * writes took effect. The recorded State is later sent to each joining player through the
 * installed sender and shown by the mapaforest command. stop drops the record when the server
 * shuts down.
 */
package dev.braritec.rpg.industry.maps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.official.AntiXrayConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class XaeroServerPolicy {
    /**
     * observation is one of the state words that MapPolicyView accepts, and observedAt is epoch
     * milliseconds, where 0 marks a fallback that was never observed.
     */
    private record State(boolean enforce, String observation, long observedAt) {
        State(boolean enforce, String observation) { this(enforce, observation, System.currentTimeMillis()); }
    }
    /**
     * Keyed by server identity: start writes an entry and stop removes it, so a stopped server's
     * State is not kept.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();
    /**
     * No-op until sender is called, so join notices are dropped until a port is installed.
     */
    private static BiConsumer<ServerPlayer, MapPolicyView> sender = (player, view) -> {};
    private static final String OPTION = "xaero.lib.common.config.option.ConfigOption";
    private static final String PROFILE = "xaero.lib.common.config.profile.ConfigProfile";

    public static void sender(BiConsumer<ServerPlayer, MapPolicyView> port) { sender = Objects.requireNonNull(port); }
    private XaeroServerPolicy() { }

    public static void start(MinecraftServer server) {
        boolean enforce = true;
        try {
            // If the settings file is missing, it is first written with enforcement on, so a fresh
            // world enforces by default.
            Path file = server.getWorldPath(LevelResource.ROOT).resolve("forest-map-access.json");
            if (!Files.exists(file)) { ArenaFiles.atomic(file, "{\"schema\":1,\"enforce\":true}\n".getBytes(StandardCharsets.UTF_8)); }
            // Symbolic links and files over 4096 bytes are rejected through the catch below, which
            // makes them count as invalid configuration.
            if (Files.isSymbolicLink(file) || Files.size(file) > 4096) { throw new IllegalArgumentException(); }
            JsonObject values = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // The object must have exactly the keys schema and enforce, schema must be exactly the
            // integer 1 (for 1.5, intValueExact throws), and enforce must be a JSON boolean.
            if (!values.keySet().equals(Set.of("schema", "enforce")) || values.get("schema").getAsBigDecimal().intValueExact() != 1 || !values.getAsJsonPrimitive("enforce").isBoolean()) {
                throw new IllegalArgumentException();
            }
            enforce = values.get("enforce").getAsBoolean();
        } catch (Exception ignored) {
            // Any failure while reading the settings keeps enforce true and records
            // invalid_configuration. The existing file is left unchanged.
            STATES.put(server, new State(true, "invalid_configuration"));
            LoggerFactory.getLogger("ForestMaps").error("Map access settings invalid; original retained and client restrictions remain requested");
            return;
        }
        // Enforcement turned off records absent and skips the reflection, so the client is told
        // restrictions are not requested.
        if (!enforce) { STATES.put(server, new State(false, "absent")); return; }
        JsonObject policy;
        try { policy = policy(); } catch (IOException | RuntimeException ignored) {
            STATES.put(server, new State(true, "invalid_configuration"));
            LoggerFactory.getLogger("ForestMaps").error("Map policy resource invalid; client restrictions remain requested and no server profile is reported as applied");
            return;
        }
        int available = 0;
        int applied = 0;
        try {
            // available counts modules whose main class loads, and applied counts modules that
            // went through every step. One exception ends the whole loop, so a later module is not
            // tried.
            for (String id : List.of("minimap", "worldmap")) {
                Class<?> api;
                String owner = id.equals("minimap") ? "xaero.common.HudMod" : "xaero.map.WorldMap";
                try { api = Class.forName(owner); }
                catch (ClassNotFoundException ignored) { continue; }
                available++;
                Object module = api.getField("INSTANCE").get(null);
                // A loaded module without an instance counts as available but not applied, which
                // leads to partial.
                if (module == null) { continue; }
                Object channel = module.getClass().getMethod(id.equals("minimap") ? "getHudConfigs" : "getConfigs").invoke(module);
                Object manager = call(channel, "getServerConfigManager");
                // Skips a module whose server config manager belongs to a different server
                // instance.
                if (call(manager, "getServer") != server) { continue; }
                Object commonManager = call(channel, "getPrimaryCommonConfigManager");
                Object config = call(commonManager, "getConfig");
                String commonType = id.equals("minimap")
                        ? "xaero.hud.minimap.common.config.primary.option.MinimapPrimaryCommonConfigOptions"
                        : "xaero.map.common.config.primary.option.WorldMapPrimaryCommonConfigOptions";
                Object commonOption = Class.forName(commonType).getField("REGISTER_EFFECTS").get(null);
                // The profile is only changed when this common option reads exactly FALSE; any
                // other value, including null, skips the module.
                if (!Boolean.FALSE.equals(get(config, commonOption))) { continue; }
                Object options = call(channel, "getConfigOptionManager");
                Object profiles = call(manager, "getProfileManager");
                String profileId = policy.get("profile").getAsString();
                Object profile = profiles.getClass().getMethod("get", String.class).invoke(profiles, profileId);
                // When no profile has the policy's id, a new one is built over the module's option
                // manager, allowing null values, then named and added to the manager.
                if (profile == null) {
                    Object builder = Class.forName(PROFILE + "$Builder").getMethod("begin").invoke(null);
                    builder.getClass().getMethod("setId", String.class).invoke(builder, profileId);
                    builder.getClass().getMethod("setOptions", Class.forName("xaero.lib.common.config.option.ConfigOptionManager")).invoke(builder, options);
                    builder.getClass().getMethod("setAllowNullValues", boolean.class).invoke(builder, true);
                    profile = builder.getClass().getMethod("build").invoke(builder);
                    Object profileName = Class.forName("xaero.lib.common.config.option.BuiltInProfiledConfigOptions").getField("PROFILE_NAME").get(null);
                    set(profile, profileName, "Forest");
                    profiles.getClass().getMethod("add", Class.forName(PROFILE)).invoke(profiles, profile);
                }
                ArrayList<Object> allPlayerProfiles = new ArrayList<>();
                for (Object value : (Iterable<?>) profiles) {
                    // More than 64 profiles throws, which the outer catch turns into a partial
                    // result.
                    if (allPlayerProfiles.size() >= 64) { throw new IllegalStateException("Server profile limit"); }
                    allPlayerProfiles.add(value);
                }
                String holderName = id.equals("minimap")
                        ? "xaero.hud.minimap.common.config.option.MinimapProfiledConfigOptions"
                        : "xaero.map.common.config.option.WorldMapProfiledConfigOptions";
                Class<?> holder = Class.forName(holderName);
                ArrayList<Object> restrictions = new ArrayList<>();
                // Each name under falseOptions must be a static field of the holder class; an
                // unknown name throws NoSuchFieldException and stops the loop.
                for (JsonElement name : policy.getAsJsonObject(id).getAsJsonArray("falseOptions")) { restrictions.add(holder.getField(name.getAsString()).get(null)); }
                Object dimensionOption = holder.getField(policy.getAsJsonObject(id).get("emptyDimensions").getAsString()).get(null);
                Object bypass = Class.forName("xaero.lib.common.config.option.BuiltInProfiledConfigOptions").getField("IGNORE_ENFORCEMENT_IF_EDITOR").get(null);
                // The editor bypass option joins the restrictions, so it is forced to false along
                // with them.
                restrictions.add(bypass);
                Object serverProfileIo = call(channel, "getServerConfigProfileIO");
                // Every existing profile is changed, not just the policy profile. Each one is
                // written, read back and saved in turn, so a failed check leaves the profiles
                // already processed saved.
                for (Object candidate : allPlayerProfiles) {
                    for (Object restriction : restrictions) { set(candidate, restriction, false); }
                    set(candidate, dimensionOption, Set.of());
                    for (Object restriction : restrictions) {
                        if (!Boolean.FALSE.equals(get(candidate, restriction))) { throw new IllegalStateException("Restriction rejected"); }
                    }
                    if (!Set.of().equals(get(candidate, dimensionOption))) { throw new IllegalStateException("Cave dimension override retained"); }
                    serverProfileIo.getClass().getMethod("save", Class.forName(PROFILE)).invoke(serverProfileIo, candidate);
                }
                manager.getClass().getMethod("setDefaultEnforcedProfileId", String.class).invoke(manager, profileId);
                // Checks by identity that the manager now returns the same profile object that was
                // found or built above.
                if (call(manager, "getDefaultEnforcedProfile") != profile) { throw new IllegalStateException("Default profile not selected"); }
                applied++;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { LoggerFactory.getLogger("ForestMaps").warn("Optional map restrictions are not fully observed; core gameplay remains available: {}", unavailable.getClass().getSimpleName());
        }
        // Example: both modules load, and only the minimap one finishes, so available 2 and
        // applied 1 give partial. No module loaded gives absent.
        STATES.put(server, new State(true, available == 0 ? "absent" : available == 2 && applied == 2 ? "applied" : "partial"));
    }

    /**
     * A missing or malformed field makes JsonObject or Gson throw a RuntimeException, which the
     * caller also treats as invalid configuration.
     */
    private static JsonObject policy() throws IOException {
        try (InputStream input = XaeroServerPolicy.class.getResourceAsStream("/data/braritec_rpg/balance/xaero_policy.json")) {
            if (input == null) { throw new IOException("Missing map policy"); }
            // Reads one byte past the 16384-byte limit, so a longer resource can be told apart
            // from one of exactly 16384 bytes.
            byte[] bytes = input.readNBytes(16385);
            if (bytes.length > 16384) { throw new IOException("Map policy bounds"); }
            JsonObject value = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (value.get("schema").getAsInt() != 1 || !value.get("profile").getAsString().equals("forest_service")) {
                throw new IOException("Map policy schema");
            }
            return value;
        }
    }

    /**
     * Looks up a public no-argument method by name on the receiver's runtime class, so a null
     * receiver throws NullPointerException, which the loop's catch also handles.
     */
    private static Object call(Object receiver, String method) throws ReflectiveOperationException { return receiver.getClass().getMethod(method).invoke(receiver); }

    private static Object get(Object profile, Object option) throws ReflectiveOperationException {
        // The option class is loaded by name on each call, so these helpers only work while that
        // module library is present.
        return profile.getClass().getMethod("get", Class.forName(OPTION)).invoke(profile, option);
    }
    private static void set(Object profile, Object option, Object value) throws ReflectiveOperationException {
        profile.getClass().getMethod("set", Class.forName(OPTION), Object.class).invoke(profile, option, value);
    }

    public static void joined(ServerPlayer player) {
        // Without a record for this server (for example, before start has run), players are told
        // restrictions are requested with state partial.
        State state = STATES.getOrDefault(player.level().getServer(), new State(true, "partial", 0L));
        sender.accept(player, new MapPolicyView(state.enforce, state.observation));
    }

    public static Component document(ServerPlayer player) {
        State state = STATES.getOrDefault(player.level().getServer(), new State(true, "partial", 0L));
        // The anti-xray line chooses disabled when off, enabled when valid, and invalid otherwise.
        AntiXrayConfig.State anti = AntiXrayConfig.state(player.level().getServer());
        return Component.empty()
                .append(Component.translatable("maps.braritec_rpg.state." + state.observation)).append("\n")
                .append(Component.translatable(state.enforce ? "maps.braritec_rpg.policy" : "maps.braritec_rpg.policy.disabled")).append("\n")
                .append(Component.translatable("maps.braritec_rpg.xray." + (!anti.enabled() ? "disabled" : anti.valid() ? "enabled" : "invalid"))).append("\n")
                .append(Component.translatable("maps.braritec_rpg.scope")).append("\n")
                .append(Component.translatable(state.observedAt > 0L ? "maps.braritec_rpg.observation" : "maps.braritec_rpg.unobserved",
                        state.observedAt > 0L ? Math.max(0L, (System.currentTimeMillis() - state.observedAt) / 1000L) : 0L));
    }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("mapaforest").executes(context -> {
            // Only players can run the command; getPlayerOrException throws for any other source,
            // so the command fails there.
            ServerPlayer player = context.getSource().getPlayerOrException();
            player.sendSystemMessage(document(player));
            return 1;
        }));
    }

    public static void stop(MinecraftServer server) { STATES.remove(server); }
}
