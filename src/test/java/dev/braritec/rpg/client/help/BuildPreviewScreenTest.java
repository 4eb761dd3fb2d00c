/*
 * Checks the build-plan preview opened from the help reader's building examples: it starts on the
 * first plan with its materials, the plan button moves to the next plan, the layer button wraps
 * from the top layer to the bottom, the variant button leaves the economical variant, and back
 * returns to the reader.
 */
package dev.braritec.rpg.client.help;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BuildPreviewScreenTest {
    @AfterEach
    void close() {
        client().setScreenAndShow(null);
    }

    @Test
    void previewCyclesPlansLayersAndVariants() {
        RpgHelpScreen help = (RpgHelpScreen) open(new RpgHelpScreen(null));
        help.showTopic("building_examples");
        texts(help);
        assertTrue(click(help, "paths.braritec_rpg.blueprint.open"));
        BuildPreviewScreen preview = assertInstanceOf(BuildPreviewScreen.class, client().gui.screen());
        assertTrue(texts(preview).contains("25 ×"), () -> texts(preview).toString());
        assertTrue(click(preview, "paths.braritec_rpg.blueprint.layer[4]"));
        widget(preview, "paths.braritec_rpg.blueprint.layer[0]");
        assertTrue(click(preview, "Forest house"));
        widget(preview, "Copper workshop");
        assertTrue(click(preview, "Economical"));
        assertThrows(AssertionError.class, () -> widget(preview, "Economical"));
        assertTrue(click(preview, "gui.back"));
        assertSame(help, client().gui.screen());
    }
}
