/*
 * Starts the mod once per test run the way its host does (the stand-in server host: fabric.mod.json's
 * main entrypoint, the server's levels and events, one joined player) and runs input lines as that
 * player (whose character is confirmed), handing back what the mod printed or sent the player for each line; sets sneaking, which
 * the stand-in offers no setter for.
 */
package dev.braritec.rpg;

import standin.host.ServerHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TestServer {
    private static ServerHost host;
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    private TestServer() {
    }

    public static synchronized ServerHost host() {
        if (host == null) {
            ServerHost.OUT = new PrintStream(OUTPUT, true, StandardCharsets.UTF_8);
            try {
                // The tests' world is empty (the stand-in's void preset): each test sets up the space it needs.
                java.nio.file.Path folder = Files.createTempDirectory("forest-test");
                Files.writeString(folder.resolve("server.properties"), "level-type=standin:void\n");
                host = new ServerHost(folder.resolve("world"), "Tester", true);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            // The test player has confirmed a character, as the character editor does, so the account gate lets
            // its commands through; tests of the gate unset it for their length.
            dev.braritec.rpg.account.AccountState.get(host.server())
                    .profile(dev.braritec.rpg.account.AccountRuntime.identity(host.player().getUUID())).addProperty("confirmed", true);
            // The suite's day time runs on through its tests into the night: no monster spawns there on its own (a night spawn's
            // test turns it on for its length), so none kills the player between one test and the next.
            host.server().overworld().getGameRules().set(net.minecraft.world.level.gamerules.GameRules.SPAWN_MONSTERS, false, host.server());
            OUTPUT.reset();
        }
        return host;
    }

    /** Runs one input line ("/command" or "tick N") and returns what the host printed for it. */
    public static synchronized String run(String line) {
        host();
        OUTPUT.reset();
        host.input(line);
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    /** Sets whether an entity is sneaking; the stand-in offers no setter for it. */
    public static void sneak(net.minecraft.world.entity.Entity entity, boolean down) {
        try {
            var field = net.minecraft.world.entity.Entity.class.getDeclaredField("shiftKeyDown");
            field.setAccessible(true);
            field.setBoolean(entity, down);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
