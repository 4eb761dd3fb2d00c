/*
 * Checks the official-server pinning at client start: the official entry is added at the top of
 * the saved servers, other entries keep their order, and a second start adds no duplicate.
 */
package dev.braritec.rpg.client.official;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import org.junit.jupiter.api.Test;

class OfficialClientSecurityTest {
    @Test
    void clientStartPinsTheOfficialServerFirstWithoutDuplicates() {
        Minecraft mc = client();
        ServerList saved = new ServerList(mc);
        saved.load();
        saved.add(new ServerData("Amigos", "amigos.example:25565", ServerData.Type.OTHER), false);
        saved.save();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        ServerList list = new ServerList(mc);
        list.load();
        assertEquals("Forest of Dearest Wishes — Servidor oficial", list.get(0).name);
        assertEquals(1, java.util.stream.IntStream.range(0, list.size()).filter(i -> list.get(i).name.startsWith("Forest of Dearest Wishes")).count());
        assertEquals("amigos.example:25565", list.get(list.size() - 1).ip);
    }
}
