/*
 * Static hook registry that lets an optional provider plug form, skin, preview and disconnect
 * handling into the account code. Every hook except forms starts as a no-op, so callers can always
 * invoke it. The forms hook stays null until install, and available reports whether it has been
 * set. Installers reject null, and a later install replaces the earlier provider.
 */
package dev.braritec.rpg.account;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AccountBedrock {
    private static BiConsumer<ServerPlayer, JsonObject> forms;
    private static BiConsumer<ServerPlayer, Appearance> skins = (p, a) -> {
    };
    private static Consumer<ServerPlayer> close = p -> {
    };
    private static Consumer<ServerPlayer> disconnect = p -> {
    };
    private static Consumer<MinecraftServer> previewTick = server -> {
    };
    private static Runnable previewClear = () -> {
    };

    public static void installPreview(Consumer<MinecraftServer> tick, Runnable clear) {
        previewTick = Objects.requireNonNull(tick);
        previewClear = Objects.requireNonNull(clear);
    }

    public static void previewTick(MinecraftServer server) {
        previewTick.accept(server);
    }

    public static void previewClear() {
        previewClear.run();
    }

    public static void install(BiConsumer<ServerPlayer, JsonObject> provider) {
        forms = Objects.requireNonNull(provider);
    }

    /**
     * The cancel consumer becomes the close hook used by both closed and disconnected.
     */
    public static void installSkin(BiConsumer<ServerPlayer, Appearance> provider, Consumer<ServerPlayer> cancel) {
        skins = Objects.requireNonNull(provider);
        close = Objects.requireNonNull(cancel);
    }

    public static void appearance(ServerPlayer p, Appearance a) {
        skins.accept(p, a);
    }

    public static void closed(ServerPlayer p) {
        close.accept(p);
    }

    public static void installDisconnect(Consumer<ServerPlayer> provider) {
        disconnect = Objects.requireNonNull(provider);
    }

    /**
     * The close hook runs before the disconnect hook, so a leaving player's pending skin work is
     * cancelled even when no disconnect provider is installed.
     */
    public static void disconnected(ServerPlayer p) {
        close.accept(p);
        disconnect.accept(p);
    }

    public static boolean available() {
        return forms != null;
    }

    /**
     * A deep copy lets the provider modify or keep the snapshot without touching the caller's
     * object. With no provider installed, the view is dropped silently.
     */
    public static void view(ServerPlayer player, JsonObject snapshot) {
        if (forms != null)
            forms.accept(player, snapshot.deepCopy());
    }

    private AccountBedrock() {
    }
}
