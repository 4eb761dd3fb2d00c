/*
 * Checks the atlas on the client: using a cartographer's atlas opens the atlas screen (an empty
 * atlas says so), its notebook button sends the atlas command naming the hand and the journal
 * token, and an atlas without a journal token leaves the fieldwork buttons disabled.
 */
package dev.braritec.rpg.client.navigation;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.atlas.AtlasExpedition;
import dev.braritec.rpg.industry.atlas.AtlasJournal;
import dev.braritec.rpg.navigation.NavigationItems;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RpgAtlasScreenTest {
    /**
     * The main-hand stack before the test, saved by use and put back after each test.
     */
    private ItemStack held;

    /**
     * Puts the atlas in the main hand and calls the item's use directly; the test fails unless the
     * atlas screen is the one opened.
     */
    private Screen use(ItemStack atlas) {
        Minecraft mc = client();
        mc.setScreenAndShow(null);
        held = mc.player.getMainHandItem();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, atlas);
        atlas.getItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        Screen screen = assertInstanceOf(RpgAtlasScreen.class, mc.gui.screen());
        texts(screen);
        return screen;
    }

    @AfterEach
    void restore() {
        client().player.setItemInHand(InteractionHand.MAIN_HAND, held);
        client().setScreenAndShow(null);
    }

    @Test
    void notebookSendsTheAtlasCommandForTheHeldJournal() {
        ItemStack atlas = new ItemStack(NavigationItems.CARTOGRAPHERS_ATLAS);
        String token = UUID.randomUUID().toString();
        // The journal stored on the stack holds a random token and no entries, so the screen shows
        // its empty message and the notebook command must carry this exact token.
        new AtlasJournal(token, List.of(), List.of(), 0, false).store(atlas);
        Screen screen = use(atlas);
        assertTrue(texts(screen).contains("atlas_screen.braritec_rpg.empty"), () -> texts(screen).toString());
        // The button is found by its translated label, the same text the screen builds for it.
        assertTrue(click(screen, AtlasExpedition.text("notebook").getString()));
        // The command names the hand as "main", then the journal token, then the action.
        assertEquals("atlas main " + token + " notebook", client().getConnection().commands().getLast());
    }

    @Test
    void atlasWithoutJournalTokenDisablesFieldwork() {
        // No journal is stored on this stack, so it carries no token.
        Screen screen = use(new ItemStack(NavigationItems.CARTOGRAPHERS_ATLAS));
        // Both fieldwork buttons are still built but inactive.
        assertFalse(widget(screen, AtlasExpedition.text("notebook").getString()).active);
        assertFalse(widget(screen, AtlasExpedition.text("mark").getString()).active);
    }
}
