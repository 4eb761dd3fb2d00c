/*
 * Builds help chapters for a locale from translation keys of the form
 * help.braritec_rpg.<id>.<field>, searches them, and splits long text into pages. topic accepts
 * only ids in HelpIndex.TOPICS. search resolves every topic and filters with HelpIndex.matches
 * over all fields plus an extra search field.
 */
package dev.braritec.rpg.help;

import dev.braritec.rpg.industry.library.LibraryDocuments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class HelpLibrary {
    public record Topic(String id, String title, String action, String summary, String details) {
        /**
         * Returns the action alone when the summary is blank or repeats it; otherwise the action,
         * a blank line, then the summary.
         */
        public String quick() { return summary.isBlank() || summary.equals(action) ? action : action + "\n\n" + summary; }
    }
    public static String boundedQuery(String value) {
        // Null becomes empty and control characters become spaces before strip and the 80-limit
        // shortening.
        return LibraryDocuments.shorten(
                (value == null ? "" : value.replaceAll("[\\p{Cntrl}]", " ").strip()), 80);
    }
    private static String field(String locale, String id, String field) {
        String key = "help.braritec_rpg." + id + "." + field;
        String value = LibraryDocuments.plain(locale, Component.translatable(key));
        // An unresolved key comes back as the key itself and is treated as an absent field.
        return value.equals(key) ? "" : value;
    }
    public static Topic topic(String locale, String id) {
        if (!HelpIndex.TOPICS.contains(id)) throw new IllegalArgumentException("Unknown help topic");
        return new Topic(id, field(locale, id, "title"), field(locale, id, "action"),
                field(locale, id, "summary"), field(locale, id, "details"));
    }
    public static List<Topic> search(String locale, String query) {
        String clean = boundedQuery(query);
        return HelpIndex.TOPICS.stream()
                .map(id -> topic(locale, id))
                .filter(t -> HelpIndex.matches(clean, t.title() + " " + t.action() + " " + t.summary()
                        + " " + t.details() + " " + field(locale, t.id(), "search")))
                .toList();
    }
    /**
     * Cuts pages of at most 1100 code points. It prefers the last newline, then the last space,
     * but only if that lies in the second half of the window; otherwise it cuts hard at the
     * window. lastIndexOf returns -1 when nothing is found, which also falls below the half.
     */
    public static List<String> pages(String value) {
        String text = value.replace("\r", "");
        ArrayList<String> pages = new ArrayList<>();
        while (text.codePointCount(0, text.length()) > 1_100) {
            int end = text.offsetByCodePoints(0, 1_100);
            int split = text.lastIndexOf('\n', end);
            if (split < end / 2) split = text.lastIndexOf(' ', end);
            if (split < end / 2) split = end;
            pages.add(text.substring(0, split));
            text = text.substring(split).stripLeading();
        }
        pages.add(text);
        return List.copyOf(pages);
    }
    private HelpLibrary() {}
}
