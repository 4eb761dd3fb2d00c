/*
 * Checks the community gallery: opening it requests the first page of the list, a search asks
 * again with the typed query from page one, and a "busy" reply makes it ask again a few ticks
 * later.
 */
package dev.braritec.rpg.client.help;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.building.community.CreationPayload;
import java.util.UUID;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommunityGalleryScreenTest {
    /**
     * Each helper below reads the request the screen sent most recently, so they always refer to
     * the last thing it asked for.
     */
    private static CreationPayload.Request lastRequest() {
        return sent(CreationPayload.Request.class).getLast();
    }

    private static JsonObject query() {
        // Page and query are read from the JSON body of that last request.
        return JsonParser.parseString(lastRequest().json()).getAsJsonObject();
    }

    private static void reply(String status) {
        // Answers the last request by its id with the given status, a fresh random ticket and
        // empty data, as if the server had replied.
        receive(new CreationPayload.Reply(lastRequest().request(), "{\"status\":\"" + status + "\",\"ticket\":\"" + UUID.randomUUID() + "\",\"data\":{}}"));
    }

    @AfterEach
    void close() {
        // Closing CreationClient first keeps a request left open by one test from turning the next
        // test's request into a local "busy".
        CreationClient.close();
        client().setScreenAndShow(null);
    }

    @Test
    void listIsRequestedOnOpenOnSearchAndAgainAfterBusy() {
        client();
        CreationClient.close();
        int before = sent(CreationPayload.Request.class).size();
        Screen screen = open(new CommunityGalleryScreen(null));
        // Opening the screen sends exactly one request, a "list" for page 0.
        assertEquals(before + 1, sent(CreationPayload.Request.class).size());
        assertEquals("list", lastRequest().action());
        assertEquals(0, query().get("page").getAsInt());
        // The "ok" reply ends the open request, so the search that follows is free to send.
        reply("ok");
        screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue("torre");
        screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.getMessage().getString().equals("community.braritec_rpg.search")).findFirst().orElseThrow().onPress();
        assertEquals("torre", query().get("query").getAsString());
        int afterSearch = sent(CreationPayload.Request.class).size();
        reply("busy");
        // Counting from the "busy" reply, six ticks send nothing and the seventh sends the retry.
        for (int i = 0; i < 6; i++) screen.tick();
        assertEquals(afterSearch, sent(CreationPayload.Request.class).size());
        screen.tick();
        assertEquals(afterSearch + 1, sent(CreationPayload.Request.class).size());
        // The retry repeats the search text rather than falling back to the unfiltered list.
        assertEquals("torre", query().get("query").getAsString());
    }
}
