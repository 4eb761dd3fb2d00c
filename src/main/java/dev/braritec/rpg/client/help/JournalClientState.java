/*
 * Holds the journal data the server last sent to this client: the contextual journal (overview,
 * ideas, focus and at most one help document) and the adventure journal's eight text sections.
 * CrossLoaderClientState feeds it from the ContextJournalPayload and JournalPayload receivers on
 * the client thread and clears it on every disconnect. The help reader and the contextual tutorial
 * screen read it while drawing. A help document is cached: a later journal update that carries no
 * document keeps the one received before, so a screen that asked for a document goes on showing it
 * until the server sends another one or the connection closes.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.adventure.ContextJournalPayload;
import dev.braritec.rpg.adventure.JournalPayload;

import net.minecraft.network.chat.Component;

public final class JournalClientState {
    private static ContextJournalPayload context;
    private static JournalPayload journal;

    private JournalClientState() {
    }

    /**
     * Stores a contextual journal. A payload without a help document inherits the document of the
     * previous payload; the payload's own checks still hold because at most one is carried over.
     */
    public static void accept(ContextJournalPayload payload) {
        if (payload == null) return;
        ContextJournalPayload previous = context;
        if (payload.documents().isEmpty() && previous != null && !previous.documents().isEmpty()) {
            context = new ContextJournalPayload(payload.overview(), payload.entries(), payload.focus(),
                    payload.hidden(), previous.documents());
        } else {
            context = payload;
        }
    }

    /**
     * Stores the adventure journal; every section is replaced at once.
     */
    public static void accept(JournalPayload payload) {
        if (payload != null) journal = payload;
    }

    /**
     * Forgets both journals, so screens fall back to their waiting texts.
     */
    public static void clear() {
        context = null;
        journal = null;
    }

    /**
     * The last contextual journal, or null before the server sent one.
     */
    public static ContextJournalPayload context() {
        return context;
    }

    /**
     * Text of one adventure journal section by chapter id. Before the journal arrives, or for an
     * id that is not a section, the diary's waiting text is returned.
     */
    public static Component section(String chapterId) {
        JournalPayload current = journal;
        if (current == null || chapterId == null) return Component.translatable("diary.braritec_rpg.waiting");
        return switch (chapterId) {
            case "objective" -> current.objective();
            case "discoveries" -> current.discoveries();
            case "campaigns" -> current.campaigns();
            case "herbarium" -> current.herbarium();
            case "archaeology" -> current.archaeology();
            case "fossils" -> current.fossils();
            case "draconic" -> current.draconic();
            case "heraldry" -> current.heraldry();
            default -> Component.translatable("diary.braritec_rpg.waiting");
        };
    }
}
