/*
 * Defines the screw press kind, its seed list and the rules for fuel. ordinaryFuel accepts only
 * plain coal, charcoal or briquettes. thermalSeconds turns those into burn seconds, and
 * thermalProblem names the key to show for a refused stack. Briquette time comes from PressConfig,
 * so a failed press config makes briquettes worth 0 seconds.
 */
package dev.braritec.rpg.industry.mill;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/** Screw press seeds and pressed-briquette fuel rules. */
public final class PressCatalog {
    /**
     * MillRuntime compares machine kinds against KIND to pick the piston sound.
     */
    public static final String KIND = "screw_press", FUEL = "pressed_briquette";
    public static final List<net.minecraft.world.item.Item> SEEDS = List.of(
            net.minecraft.world.item.Items.WHEAT_SEEDS, net.minecraft.world.item.Items.BEETROOT_SEEDS,
            net.minecraft.world.item.Items.PUMPKIN_SEEDS, net.minecraft.world.item.Items.MELON_SEEDS);
    private PressCatalog() {}

    /** Gives the briquette its cooking fuel component. */
    public static net.minecraft.world.item.Item.Properties fuelProperties(
            net.minecraft.world.item.Item.Properties properties) {
        // The burn time comes from this mod's own provider key, while the speed uses the default
        // namespace's cooking/speed_default entry.
        return properties.component(net.minecraft.core.component.DataComponents.COOKING_FUEL,
                new net.minecraft.world.item.component.CookingFuel(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.CONTEXT_INT_PROVIDER,
                net.minecraft.resources.Identifier.fromNamespaceAndPath("braritec_rpg", "cooking/time_pressed_briquette")),
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.CONTEXT_FLOAT_PROVIDER,
                net.minecraft.resources.Identifier.withDefaultNamespace("cooking/speed_default"))));
    }

    /** Plain coal, charcoal or briquettes without extra components. */
    public static boolean ordinaryFuel(ItemStack stack) {
        // Any component patch, such as a rename, disqualifies the stack.
        return !stack.isEmpty() && stack.getComponentsPatch().isEmpty()
                && (stack.is(net.minecraft.world.item.Items.COAL)
                || stack.is(net.minecraft.world.item.Items.CHARCOAL)
                || stack.is(MillCatalog.item(FUEL)));
    }

    /** Coal and charcoal give 80 seconds; the briquette follows server settings. */
    public static int thermalSeconds(ItemStack stack, MinecraftServer server) {
        if (!ordinaryFuel(stack)) return 0;
        if (stack.is(net.minecraft.world.item.Items.COAL) || stack.is(net.minecraft.world.item.Items.CHARCOAL)) return 80;
        // PressConfig validation keeps this between 10 and 80, and a missing config gives 0.
        return PressConfig.get(server).map(PressConfig::thermalSeconds).orElse(0);
    }

    /** Explains why a stack cannot be used as fuel. */
    public static String thermalProblem(ItemStack stack, MinecraftServer server) {
        // Checks run in order: altered stacks first, then a briquette with no press config.
        // Everything else, including an empty stack, gets fuel_missing.
        if (!stack.isEmpty() && !stack.getComponentsPatch().isEmpty()) return "component_fuel";
        if (stack.is(MillCatalog.item(FUEL)) && PressConfig.get(server).isEmpty()) return "settings_paused";
        return "fuel_missing";
    }
}
