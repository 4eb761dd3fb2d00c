/*
 * Checks the help reader: journal packets feed its diary and rules chapters, its buttons send the
 * journal and rules commands, the library opens at a topic and asks for dynamic documents while
 * they are read, the search filters chapters, and a disconnect clears the journal state.
 */
package dev.braritec.rpg.client.help;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.adventure.ContextJournalPayload;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HelpReaderScreenTest {
    @BeforeAll
    static void start() {
        // The returned client is discarded; the call only makes sure the shared client exists
        // before any test.
        client();
    }

    private static ContextJournalPayload journal(String focus) {
        // The journal has a summary, a rules entry and the "hemomancy" idea; focus names the idea
        // being followed, with "" for none.
        return new ContextJournalPayload(Component.literal("Resumen del diario"), List.of(
                new ContextJournalPayload.Entry("server_rules", "rules", Component.literal("Norma uno: respeto"), true, false),
                new ContextJournalPayload.Entry("hemomancy", "hemomancy", Component.literal("Idea de sangre"), true, false)), focus, 0);
    }

    private static List<String> commands() {
        return client().getConnection().commands();
    }

    @Test
    void rulesChapterShowsTheServerRulesAndReviewSendsTheRulesCommand() {
        // The journal is received before the screen opens, so the rules chapter can show its
        // entry.
        receive(journal(""));
        RpgHelpScreen screen = (RpgHelpScreen) open(new RpgHelpScreen(null));
        screen.showTopic("rules");
        assertTrue(texts(screen).contains("Norma uno: respeto"), () -> texts(screen).toString());
        assertTrue(click(screen, "help.braritec_rpg.rules.review"));
        assertEquals("normas revision", commands().getLast());
        // Review both sends the rules command and leaves the reader for the chat screen.
        assertInstanceOf(ChatScreen.class, client().gui.screen());
    }

    @Test
    void followTogglesTheSelectedIdeaByCommand() {
        receive(journal(""));
        RpgHelpScreen screen = (RpgHelpScreen) open(new RpgHelpScreen(null));
        // The idea's topic is "idea_" followed by the entry id "hemomancy".
        screen.showTopic("idea_hemomancy");
        assertTrue(texts(screen).contains("Idea de sangre"));
        assertTrue(click(screen, "diary.braritec_rpg.follow"));
        assertEquals("rpgjournal follow hemomancy", commands().getLast());
        // Once a journal arrives with "hemomancy" as its focus, the follow button becomes an
        // unfollow button.
        receive(journal("hemomancy"));
        texts(screen);
        assertTrue(click(screen, "diary.braritec_rpg.unfollow"));
        // Unfollowing sends "none" as the target instead of an idea id.
        assertEquals("rpgjournal follow none", commands().getLast());
        assertTrue(click(screen, "diary.braritec_rpg.hide"));
        assertEquals("rpgjournal hide hemomancy", commands().getLast());
    }

    @Test
    void libraryTopicAsksForItsDocumentWhileReadAndStopsOnClose() {
        // openTopic with no parent makes the reader the current screen at the "survival" topic.
        HelpReaderScreen.openTopic(null, "survival");
        HelpReaderScreen screen = (HelpReaderScreen) client().gui.screen();
        assertTrue(texts(screen).contains("help.braritec_rpg.survival.action"), () -> texts(screen).toString());
        assertTrue(click(screen, "help.braritec_rpg.details"));
        // The document request is sent on a tick, not by the click itself.
        screen.tick();
        assertEquals("rpgjournal document survival", commands().getLast());
        screen.onClose();
        assertEquals("rpgjournal document none", commands().getLast());
        // The screen had no parent, so closing leaves no screen at all.
        assertNull(client().gui.screen());
    }

    @Test
    void searchWithoutMatchesShowsTheNoMatchesText() {
        RpgHelpScreen screen = (RpgHelpScreen) open(new RpgHelpScreen(null));
        EditBox search = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
        // The query matches no chapter, so the list gives way to the no-matches text.
        search.setValue("zzqxw-ninguna");
        assertTrue(texts(screen).contains("help.braritec_rpg.no_matches"), () -> texts(screen).toString());
    }

    @Test
    void disconnectClearsTheJournal() {
        receive(journal(""));
        Minecraft mc = client();
        // The disconnect is fired through Fabric's event invoker, the same path a real disconnect
        // takes.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        assertNull(JournalClientState.context());
    }
}
