/*
 * Checks the multi-module creation project: modules are added in a row (modular designs and
 * designs from another dimension are refused), saving needs two modules and sends one "import" of
 * a modular design holding both, and a "saved" reply empties the draft.
 */
package dev.braritec.rpg.client.help;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.building.community.CreationModel;
import dev.braritec.rpg.building.community.CreationPayload;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CreationProjectScreenTest {
    private static CreationModel.Design design(String title, String dimension) {
        // The smallest valid design: a title, the "homes" category, an empty third field, the
        // given dimension and one stone cell at the origin.
        return new CreationModel.Design(title, "homes", "", dimension, List.of(new CreationModel.Cell(0, 0, 0, "minecraft:stone[]")));
    }

    @AfterEach
    void close() {
        client().setScreenAndShow(null);
        CreationClient.close();
    }

    @Test
    void twoModulesAreSavedAsOneModularImport() {
        client().setScreenAndShow(null);
        CreationClient.close();
        // add is static, so modules go into a draft that exists apart from any screen and can be
        // added before a screen is opened.
        assertEquals("module_added", CreationProjectScreen.add(design("Torre 2200", "overworld")));
        CreationProjectScreen screen = (CreationProjectScreen) open(new CreationProjectScreen(null));
        // With only one module in the draft, saving stays disabled.
        assertFalse(widget(screen, "community.braritec_rpg.save_private").active);
        // The draft already holds an overworld module, so a nether design is refused with
        // "project_dimension".
        assertEquals("project_dimension", CreationProjectScreen.add(design("Portal", "the_nether")));
        // A design whose dimension is "any" is accepted next to the overworld module.
        assertEquals("module_added", CreationProjectScreen.add(design("Muralla", "any")));
        // A new screen instance is opened so that it reads the two-module draft.
        screen = (CreationProjectScreen) open(new CreationProjectScreen(null));
        assertTrue(click(screen, "community.braritec_rpg.save_private"));
        CreationPayload.Request request = sent(CreationPayload.Request.class).getLast();
        assertEquals("import", request.action());
        JsonObject saved = JsonParser.parseString(request.json()).getAsJsonObject().getAsJsonObject("design");
        // The sent design is parsed back with CreationModel.parse, so the check covers what a
        // reader of the payload would get.
        CreationModel.Design design = CreationModel.parse(saved);
        assertEquals(List.of("Torre 2200", "Muralla"), design.modules().stream().map(CreationModel.Module::label).toList());
        // Only the second module's x is checked: it sits at 32 along the row.
        assertEquals(32, design.modules().get(1).x());
        receive(new CreationPayload.Reply(request.request(), "{\"status\":\"saved\",\"ticket\":\"" + UUID.randomUUID() + "\"}"));
        assertFalse(widget(screen, "community.braritec_rpg.save_private").active);
        // The parsed design holds both modules, so adding it back is refused with "module_bounds"
        // rather than added as a module.
        assertEquals("module_bounds", CreationProjectScreen.add(design));
    }
}
