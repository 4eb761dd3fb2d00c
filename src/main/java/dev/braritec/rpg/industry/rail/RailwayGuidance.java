/*
 * Opens a context menu for a railway signal desk that lists the railway villager's trades for
 * levels 1 to 5, plus actions for plans and stations. The player is first checked by valid, and
 * the same check is handed to the menu as a callback. Each trade is encoded to JSON with the
 * vanilla trade codec, and item renders its wants, optional additional wants and gives entries as
 * "count × name" lines.
 */
package dev.braritec.rpg.industry.rail;

import com.mojang.serialization.JsonOps;

import com.google.gson.JsonElement;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.building.community.CreationRuntime;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.pets.PetService;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.VillagerTrade;

public final class RailwayGuidance {
    /**
     * Prefixes every key with the railway translation namespace, so text("level.3") resolves to
     * "living.example_rpg.railway.level.3".
     */
    private static Component text(String key, Object... arguments) {
        return Component.translatable("living.example_rpg.railway." + key, arguments);
    }

    /**
     * Every condition must hold. The short-circuit means the block state is only read once
     * hasChunkAt reports the desk's chunk as loaded.
     */
    private static boolean valid(ServerPlayer player, BlockPos source) {
        return player.isAlive() && !player.isSpectator() && !AccountRuntime.blocked(player)
                && player.level().hasChunkAt(source)
                && player.isWithinBlockInteractionRange(source, 0.0D)
                && player.level().getBlockState(source).is(RailwayVillager.desk())
                && PetService.access(player, source);
    }

    /**
     * Reads one item entry of an encoded trade. An id that does not parse or is not a registered
     * item is shown as the raw string. A numeric count is shown as given, a non-numeric count
     * becomes the placeholder, and a missing count shows "1". For example,
     * {"id":"minecraft:emerald","count":3} yields "3 × " followed by the emerald's hover name.
     */
    private static Component item(JsonElement element) {
        if (element != null && element.isJsonObject()) {
            var object = element.getAsJsonObject();
            if (object.has("id") && object.get("id").isJsonPrimitive()) {
                String raw = object.get("id").getAsString();
                var id = Identifier.tryParse(raw);
                var name = id == null || !BuiltInRegistries.ITEM.containsKey(id)
                        ? Component.literal(raw) : BuiltInRegistries.ITEM.getValue(id)
                        .getDefaultInstance().getHoverName();
                Component amount = object.has("count")
                        && object.get("count").isJsonPrimitive()
                        && object.getAsJsonPrimitive("count").isNumber()
                        ? Component.literal(object.get("count").getAsString())
                        : object.has("count") ? text("context_amount")
                        : Component.literal("1");
                // The copy is needed because amount is typed as Component, and appending requires
                // a mutable component.
                return amount.copy().append(" × ").append(name);
            }
            // An object without a primitive id, or any non-object entry (including null), falls
            // back to the placeholder.
            return text("context_amount");
        }
        return text("context_amount");
    }

    public static void open(ServerPlayer player, BlockPos source) {
        if (!valid(player, source)) {
            player.sendOverlayMessage(Component.translatable(
                    "purpose.example_rpg.status.reason.permission"));
            return;
        }

        var options = new ArrayList<ContextActionMenu.Action>();
        // Throws if the registry access has no trade set registry, so the menu never opens
        // half-built.
        var registry = player.registryAccess().lookupOrThrow(Registries.TRADE_SET);
        // Registry-aware ops let the codec encode trade fields that refer to registry entries.
        var operations = RegistryOps.create(
                JsonOps.INSTANCE, player.registryAccess());
        for (int level = 1; level <= 5; level++) {
            // Uses the same railway/level_N keys that RailwayVillager.profession assigns to levels
            // 1 to 5.
            var id = ResourceKey.create(Registries.TRADE_SET,
                    RailwayVillager.id("railway/level_" + level));
            var trades = registry.get(id);
            Component scope = text("offers_scope");
            if (trades.isPresent()) {
                int listed = 0;
                for (var offer : trades.get().value().trades()) {
                    // Post-increment lets offers run while listed is 0 to 31. When the 33rd offer
                    // arrives, listed is 32, so the "bounded" note is appended and the loop stops,
                    // leaving 32 trades shown.
                    if (listed++ == 32) {
                        scope = scope.copy().append("\n")
                                .append(text("bounded"));
                        break;
                    }
                    // getOrThrow aborts the whole menu if a trade cannot be encoded.
                    var encoded = VillagerTrade.CODEC.encodeStart(
                            operations, offer.value()).getOrThrow().getAsJsonObject();
                    scope = scope.copy().append("\n")
                            .append(item(encoded.get("wants")));
                    if (encoded.has("additional_wants")) {
                        scope = scope.copy().append(" + ")
                                .append(item(encoded.get("additional_wants")));
                    }
                    scope = scope.copy().append(" → ")
                            .append(item(encoded.get("gives")));
                }
            } else {
                // A level whose trade set is absent from the registry still gets its entry,
                // showing the unavailable note.
                scope = scope.copy().append("\n").append(text("unavailable"));
            }
            options.add(ContextActionMenu.Action.inspection(
                    Items.RAIL,
                    text("level." + level),
                    scope));
        }
        options.add(new ContextActionMenu.Action(
                Items.WRITABLE_BOOK,
                text("plans"),
                text("plans_help"),
                () -> CreationRuntime.open(player)));
        options.add(new ContextActionMenu.Action(
                Items.COMPASS,
                text("stations"),
                text("stations_help"),
                () -> StationService.open(player, null)));
        // Passes valid as a supplier, so the same desk, range and access checks can be evaluated
        // again after the menu is opened.
        ContextActionMenu.open(player, text("title"), text("help"), options,
                () -> valid(player, source));
    }

    private RailwayGuidance() {
    }
}
