// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: the game rule values, a map from rule to value.
package net.minecraft.world.level.gamerules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

public class GameRules {
    private static final List<GameRule<?>> RULES = new ArrayList<>();
    public static final GameRule<Boolean> ADVANCE_TIME = register("advance_time", true);
    public static final GameRule<Boolean> KEEP_INVENTORY = register("keep_inventory", false);
    public static final GameRule<Boolean> MOB_DROPS = register("mob_drops", true);
    public static final GameRule<Boolean> MOB_GRIEFING = register("mob_griefing", true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = register("natural_health_regeneration", true);
    public static final GameRule<Boolean> PVP = register("pvp", true);
    public static final GameRule<Boolean> RAIDS = register("raids", true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = register("random_tick_speed", 3);
    public static final GameRule<Boolean> SPAWN_MOBS = register("spawn_mobs", true);
    public static final GameRule<Boolean> SPAWN_MONSTERS = register("spawn_monsters", true);
    public static final GameRule<Boolean> SPAWN_PHANTOMS = register("spawn_phantoms", true);
    public static final GameRule<Boolean> TNT_EXPLODES = register("tnt_explodes", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    private static <T> GameRule<T> register(String id, T defaultValue) {
        GameRule<T> rule = new GameRule<>(id, defaultValue);
        RULES.add(rule);
        return rule;
    }

    public GameRules() {
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : (T) value;
    }

    /**
     * The server argument is ignored in this stub, where the game passes it on so that the rule's
     * change listeners are notified.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }

    public <T> String getAsString(GameRule<T> rule) {
        return String.valueOf(get(rule));
    }

    public Stream<GameRule<?>> availableRules() {
        return RULES.stream();
    }

    public GameRules copy(FeatureFlagSet enabledFeatures) {
        GameRules copy = new GameRules();
        copy.values.putAll(values);
        return copy;
    }
}
