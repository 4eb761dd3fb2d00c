/*
 * Static text helpers for the library. They fold and truncate strings for search and titles, and
 * keep a per-locale cache of translations loaded from bundled JSON. They flatten chat Components
 * into plain strings, wrap text into written-book pages, and build written-book stacks. Each
 * locale map is built once and is immutable afterwards. Callers choose "es_es" or "en_us" from a
 * locale prefix before looking anything up. Archive indices 0 to 5 follow the ARCHIVES list and
 * pick the matching component from the player's journal snapshot.
 */
package dev.braritec.rpg.industry.library;

import com.google.gson.JsonParser;

import dev.braritec.rpg.adventure.AdventureJournal;
import dev.braritec.rpg.adventure.JournalPayload;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

public final class LibraryDocuments {
    /**
     * Maps a locale name to its key-to-pattern map, filled lazily and safe to read from several
     * threads.
     */
    private static final Map<String, Map<String, String>> LANG = new ConcurrentHashMap<>();
    /**
     * The order must match the archive switch indices 0 to 5, since LibraryMenu cycles through the
     * list by index.
     */
    public static final List<String> ARCHIVES = List.of(
            "campaigns", "herbarium", "archaeology", "fossils", "draconic", "heraldry");

    public static String fold(String value) {
        // NFD splits accented letters into a base letter plus combining marks, and the \p{M} pass
        // removes the marks, so " Épée" folds to "epee".
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).strip();
    }

    public static String shorten(String value, int max) {
        // Counts code points rather than chars, so a surrogate pair is never cut in half.
        // shorten("abcdef", 3) gives "abc", and a string already within max comes back unchanged.
        return value.codePointCount(0, value.length()) <= max
                ? value : value.substring(0, value.offsetByCodePoints(0, max));
    }

    private static Map<String, String> language(String locale) {
        return LANG.computeIfAbsent(locale, key -> {
            Map<String, String> result = new HashMap<>();
            // Files are read in order and later puts overwrite earlier ones: the locale file
            // overrides English, and the library_ file overrides both. A missing resource is
            // skipped.
            for (String file : List.of("/assets/braritec_rpg/lang/en_us.json",
                    "/assets/braritec_rpg/lang/" + key + ".json",
                    "/assets/braritec_rpg/lang/library_" + key + ".json")) {
                try (InputStream stream = LibraryDocuments.class.getResourceAsStream(file)) {
                    // Every value must be a JSON string, since getAsString on an object or array
                    // throws.
                    if (stream != null) JsonParser.parseReader(new InputStreamReader(stream,
                                    StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(e -> result.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException exception) {
                    // The lambda of computeIfAbsent cannot throw a checked exception, so the
                    // IOException is wrapped.
                    throw new UncheckedIOException(exception);
                }
            }
            return Map.copyOf(result);
        });
    }

    public static Optional<String> pattern(String locale, String key) {
        // Any locale starting with "es" uses es_es, and every other locale falls back to en_us.
        // The Optional is empty when the key is absent.
        return Optional.ofNullable(language(locale.startsWith("es") ? "es_es" : "en_us").get(key));
    }

    public static String plain(ServerPlayer player, Component text) {
        return plain(player.clientInformation().language().startsWith("es") ? "es_es" : "en_us", text);
    }

    public static String plain(String locale, Component text) {
        String head;
        if (text.getContents() instanceof TranslatableContents t) {
            // Lookup order: this mod's locale map, then the game's Language, then the component's
            // fallback, and finally the key itself.
            String pattern = language(locale).getOrDefault(t.getKey(), Language.getInstance()
                    .getOrDefault(t.getKey(), t.getFallback() == null ? t.getKey() : t.getFallback()));
            // Component arguments are flattened recursively in the same locale, so nested
            // translations read as text.
            Object[] args = Arrays.stream(t.getArgs())
                    .map(arg -> arg instanceof Component component ? plain(locale, component) : arg)
                    .toArray();
            try {
                // Locale.ROOT keeps number formatting the same in every locale. A pattern that
                // doesn't match its arguments is shown raw instead of failing.
                head = String.format(Locale.ROOT, pattern, args);
            } catch (IllegalFormatException exception) {
                head = pattern;
            }
        } else {
            // Literal contents come through visit; contents with no text give an empty head.
            head = text.getContents().visit(Optional::of).orElse("");
        }
        StringBuilder out = new StringBuilder(head);
        // Siblings are appended in order, each flattened the same way.
        for (Component sibling : text.getSiblings()) out.append(plain(locale, sibling));
        return out.toString();
    }

    public static List<Filterable<Component>> pages(String text) {
        List<String> lines = new ArrayList<>();
        // Removes carriage returns, and splits with limit -1 so that trailing empty paragraphs
        // stay as blank lines.
        for (String paragraph : text.replace("\r", "").split("\n", -1)) {
            String rest = paragraph;
            // Wrap at 16 code points, preferring the last space before the limit
            while (rest.codePointCount(0, rest.length()) > 16) {
                // Example: "the quick brown fox" has 19 code points. end is 16 and the last space
                // at or before it is index 15, so "the quick brown" is emitted and "fox" remains.
                // With no space after index 0, the line is hard-cut at 16.
                int end = rest.offsetByCodePoints(0, 16);
                int space = rest.lastIndexOf(' ', end);
                if (space > 0) end = space;
                lines.add(rest.substring(0, end));
                rest = rest.substring(end).stripLeading();
            }
            lines.add(rest);
        }
        // At 12 lines per page, 1200 lines is 100 pages.
        if (lines.size() > 1200) throw new IllegalArgumentException("Document exceeds 100 pages");
        List<Filterable<Component>> result = new ArrayList<>();
        for (int n = 0; n < lines.size(); n += 12) {
            result.add(Filterable.passThrough(Component.literal(String.join("\n",
                    lines.subList(n, Math.min(n + 12, lines.size()))))));
        }
        return List.copyOf(result);
    }

    public static ItemStack book(String title, String author, List<Filterable<Component>> pages, int generation) {
        ItemStack result = new ItemStack(Items.WRITTEN_BOOK);
        result.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(shorten(title, 32)), author, generation, pages, true));
        return result;
    }

    public static Component archive(ServerPlayer player, int kind) {
        JournalPayload journal = AdventureJournal.snapshot(player);
        // Only 0 to 5 are valid, in ARCHIVES order; any other value throws.
        return switch (kind) {
            case 0 -> journal.campaigns();
            case 1 -> journal.herbarium();
            case 2 -> journal.archaeology();
            case 3 -> journal.fossils();
            case 4 -> journal.draconic();
            case 5 -> journal.heraldry();
            default -> throw new IllegalArgumentException("archive");
        };
    }

    private LibraryDocuments() {}
}
