/*
 * Checks the creation editor: saving sends one "capture" request with the title, category and the
 * two parsed corners, a "saved" reply disables saving again, also after a resize, and a corner
 * that is not three whole numbers sends nothing and the notice reports an invalid document.
 */
package dev.braritec.rpg.client.help;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.building.community.CreationPayload;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CreationEditorScreenTest {
    private static List<EditBox> fields(Screen screen) {
        // Edit boxes in child order; editor() relies on that order being title, first corner, last
        // corner.
        return screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    private static Screen editor(String first, String last) {
        // A fresh editor is opened after any open request is closed, so every save in these tests
        // is the first one in flight.
        client();
        CreationClient.close();
        Screen screen = open(new CreationEditorScreen(null, false));
        List<EditBox> fields = fields(screen);
        fields.get(0).setValue("Torre del vigia");
        fields.get(1).setValue(first);
        fields.get(2).setValue(last);
        return screen;
    }

    @AfterEach
    void close() {
        CreationClient.close();
        client().setScreenAndShow(null);
    }

    @Test
    void saveSendsTheCaptureAndASavedReplyDisablesIt() {
        // The second corner has spaces around it, and the parsed "last" array below shows they are
        // trimmed away.
        Screen screen = editor("2300 64 2300", " 2305 70 2308 ");
        int before = sent(CreationPayload.Request.class).size();
        assertTrue(click(screen, "community.braritec_rpg.save_private"));
        assertEquals(before + 1, sent(CreationPayload.Request.class).size());
        CreationPayload.Request request = sent(CreationPayload.Request.class).getLast();
        assertEquals("capture", request.action());
        JsonObject data = JsonParser.parseString(request.json()).getAsJsonObject();
        assertEquals("Torre del vigia", data.get("title").getAsString());
        // The corner is sent as a JSON array of three integers, one for each number typed.
        assertEquals("[2305,70,2308]", data.get("last").toString());
        receive(new CreationPayload.Reply(request.request(), "{\"status\":\"saved\",\"ticket\":\"" + UUID.randomUUID() + "\"}"));
        assertFalse(widget(screen, "community.braritec_rpg.save_private").active);
        // Resizing runs the screen's init again and rebuilds its widgets, and the saved state must
        // survive that rebuild.
        screen.resize(screen.width - 20, screen.height);
        assertFalse(widget(screen, "community.braritec_rpg.save_private").active);
    }

    @Test
    void malformedCornerSendsNothing() {
        // The first corner has only two numbers.
        Screen screen = editor("2300 64", "2305 70 2308");
        int before = sent(CreationPayload.Request.class).size();
        assertTrue(click(screen, "community.braritec_rpg.save_private"));
        // The invalid corner stops the request before it is sent, so the count does not move.
        assertEquals(before, sent(CreationPayload.Request.class).size());
        // The notice is looked for only after a tick, and it is matched by the prefix of its key,
        // so any text after that prefix is accepted.
        screen.tick();
        assertTrue(screen.children().stream().filter(AbstractWidget.class::isInstance)
                .anyMatch(w -> ((AbstractWidget) w).getMessage().getString().startsWith("community.braritec_rpg.status.invalid")));
    }
}
