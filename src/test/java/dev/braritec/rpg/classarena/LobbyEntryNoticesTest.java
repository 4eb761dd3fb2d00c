/*
 * Checks the lobby's entrance notices (LobbyEntryNotices.refresh, as the lobby's build and its
 * 20-tick refresh run it): the city entrance gets one text display, loaded with that entrance's
 * lines, which it keeps in what it saves, so a second refresh finds it up to date and adds no other.
 */
package dev.braritec.rpg.classarena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.season.SeasonLobby;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class LobbyEntryNoticesTest {
    @Test
    void theCityEntranceShowsItsLinesOnOneTextDisplay() {
        var server = TestServer.host().server();
        ServerLevel lobby = server.getLevel(SeasonLobby.LEVEL);
        assertNotNull(lobby);
        LobbyEntryNotices.Notice city = LobbyEntryNotices.notices(0L, 0L).stream().filter(notice -> notice.id().equals("city")).findFirst().orElseThrow();
        lobby.getChunkAt(city.oldSign());
        TestServer.run("tick 1");
        LobbyEntryNotices.refresh(lobby, 0L, 0L);
        LobbyEntryNotices.refresh(lobby, 0L, 0L);
        List<Display.TextDisplay> displays = lobby.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(city.x(), city.y(), city.z(), city.x(), city.y(), city.z()).inflate(3), display -> display.entityTags().contains(city.tag()));
        assertEquals(1, displays.size());
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, lobby.registryAccess());
        displays.getFirst().saveWithoutId(out);
        assertEquals(ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE, Component.literal(city.text()).withStyle(ChatFormatting.WHITE)).getOrThrow(),
                out.buildResult().get("text"));
        displays.forEach(Display.TextDisplay::discard);
    }
}
