/*
 * Checks the community-creation transport: one request in flight (a second gets a local "busy"),
 * the server's reply reaches the caller and its ticket is echoed, large imports go as 8192-byte
 * uploads with one checksum, oversized documents get "file_bounds", and a zero-id reply opens the
 * gallery.
 */
package dev.braritec.rpg.client.help;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import dev.braritec.rpg.building.community.CreationPayload;
import dev.braritec.rpg.building.community.CreationUpload;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class CreationClientTest {
    /**
     * The body is a single "text" field of size repeated 'x' characters, one byte each in UTF-8,
     * so size roughly sets the encoded length.
     */
    private static JsonObject data(int size) {
        JsonObject data = new JsonObject();
        data.addProperty("text", "x".repeat(size));
        return data;
    }

    @Test
    void oneRequestInFlightAndTheReplyTicketIsEchoed() {
        client();
        // Closing first ensures no earlier request is still in flight when this test sends.
        CreationClient.close();
        List<JsonObject> replies = new ArrayList<>();
        CreationClient.request("list", data(10), replies::add);
        CreationPayload.Request first = sent(CreationPayload.Request.class).getLast();
        assertEquals("list", first.action());
        // The first request has had no reply yet, so the second is answered at once through the
        // callback with "busy".
        CreationClient.request("detail", data(10), replies::add);
        assertEquals("busy", replies.getLast().get("status").getAsString());
        UUID ticket = UUID.randomUUID();
        // The reply is matched by the first request's id; its ticket is then expected on the next
        // request.
        receive(new CreationPayload.Reply(first.request(), "{\"status\":\"ok\",\"ticket\":\"" + ticket + "\"}"));
        assertEquals("ok", replies.getLast().get("status").getAsString());
        CreationClient.request("detail", data(10), replies::add);
        assertEquals(ticket, sent(CreationPayload.Request.class).getLast().ticket());
        CreationClient.close();
    }

    @Test
    void largeImportsAreUploadedInPartsAndOversizedDocumentsRefused() {
        client();
        CreationClient.close();
        List<JsonObject> replies = new ArrayList<>();
        int before = sent(CreationUpload.class).size();
        CreationClient.request("import", data(30000), replies::add);
        List<CreationUpload> parts = sent(CreationUpload.class).subList(before, sent(CreationUpload.class).size());
        // Assuming 8192-byte parts, a body of about 30000 bytes spans four: three full parts are
        // 24576 bytes, and the rest, with the JSON around the text, fits in a fourth.
        assertEquals(4, parts.size());
        // Every part carries the same checksum and the same total of four, so the parts can be put
        // back together as one document.
        assertTrue(parts.stream().allMatch(part -> part.sha256().equals(parts.getFirst().sha256()) && part.parts() == 4));
        // Closing ends the pending import so the next requests are not answered "busy".
        CreationClient.close();
        CreationClient.request("capture", data(30000), replies::add);
        // The same 30000-character body that went out as an "import" is refused as a "capture", so
        // the size bound depends on the action.
        assertEquals("file_bounds", replies.getLast().get("status").getAsString());
        CreationClient.request("import", data(290000), replies::add);
        // At 290000 characters even an "import" is refused before anything is sent in parts.
        assertEquals("file_bounds", replies.getLast().get("status").getAsString());
    }

    @Test
    void zeroIdReplyOpensTheGallery() {
        // The test starts with no screen, so the gallery can only have come from the reply.
        client().setScreenAndShow(null);
        receive(new CreationPayload.Reply(new UUID(0, 0), "{}"));
        assertInstanceOf(CommunityGalleryScreen.class, client().gui.screen());
    }
}
