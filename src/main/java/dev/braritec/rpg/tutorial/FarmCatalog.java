/*
 * Loads the farm academy courses from a bundled JSON resource and turns them into tutorial lessons
 * and written books. Course data goes through FarmText for localized titles, steps and notes, and
 * through FarmWorkshop for blueprint lines. split wraps every text block into narrow lines and
 * pages, and book packs those pages into a written book. The index links each course to /tutorial
 * granja, and each manual links back to /tutorial granjas.
 */
package dev.braritec.rpg.tutorial;

import com.google.gson.Gson;

import dev.braritec.rpg.industry.library.LibraryDocuments;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

public final class FarmCatalog {
    public record Course(
        String id,
        String title,
        String kind,
        List<String> products,
        List<String> steps,
        String notes,
        String sample
    ) {
    }

    /**
     * Loaded once at class initialization; a missing or invalid file throws
     * ExceptionInInitializerError, so the class never holds a partial list.
     */
    public static final List<Course> ALL = load();

    private static List<Course> load() {
        try (var input = FarmCatalog.class.getResourceAsStream("/data/braritec_rpg/farm_academy/courses.json")) {
            if (input == null) throw new IOException("Missing farm courses");
            var courses = new Gson().fromJson(
                new InputStreamReader(input, StandardCharsets.UTF_8), Course[].class);
            var ids = new HashSet<String>();
            for (var course : courses) {
                // Rejects duplicate ids, ids other than lowercase letters and underscores, and
                // courses with fewer than four steps; lessons relies on steps being non-empty when
                // it calls getFirst.
                if (!ids.add(course.id()) || !course.id().matches("[a-z_]+") || course.steps().size() < 4) {
                    throw new IOException("Invalid farm course");
                }
            }
            return List.of(courses);
        } catch (IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    public static Course get(String id) {
        // Returns null for an unknown id.
        return ALL.stream().filter(course -> course.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * The index lesson comes first, then one lesson per course in file order, whose id is farm_
     * plus the course id and whose text is the course's first step.
     */
    public static List<TutorialCatalog.Lesson> lessons() {
        var result = new ArrayList<TutorialCatalog.Lesson>();
        result.add(new TutorialCatalog.Lesson(
            "farm_index", "Granjas · Biblioteca de artífices", "AUTOMATION", "farm_index", "", "",
            "Abre el libro del índice y pulsa el capítulo que quieras aprender. Cada plano incluye pasos, materiales y límites. Puedes consultar cualquier recurso con /tutorial recurso <objeto>. El portal conserva tu equipo original.",
            List.of(), -1));
        for (var course : ALL) {
            result.add(new TutorialCatalog.Lesson(
                "farm_" + course.id(), course.title(), "AUTOMATION", "farm", course.id(), "",
                course.steps().getFirst(), List.of(), -1));
        }
        return List.copyOf(result);
    }

    /**
     * Without a player, books use the es_es locale.
     */
    public static ItemStack index(Set<String> completed) {
        return index("es_es", completed);
    }

    public static ItemStack index(ServerPlayer player, Set<String> completed) {
        return index(FarmText.locale(player), completed);
    }

    public static ItemStack index(String locale, Set<String> completed) {
        var pages = new ArrayList<Component>();
        split(pages, FarmText.plain(locale, FarmText.text("index.intro")));
        // Two courses per page: with five courses, first takes 0, 2 and 4, giving pages 1, 2 and
        // 3, and the last page holds one course.
        for (int first = 0; first < ALL.size(); first += 2) {
            var page = Component.literal(FarmText.plain(locale,
                    FarmText.text("index.page", first / 2 + 1))
                + "\n\n");
            for (int index = first; index < Math.min(first + 2, ALL.size()); index++) {
                var course = ALL.get(index);
                // The tick uses the lesson id farm_ plus the course id, the same id lessons
                // builds.
                page.append(link((completed.contains("farm_" + course.id()) ? "✓ " : "")
                        + FarmText.plain(locale, FarmText.title(course)),
                    "/tutorial granja " + course.id())).append("\n\n");
            }
            pages.add(page);
        }
        split(pages, FarmText.plain(locale, FarmText.text("index.search")));
        return book(locale, FarmText.plain(locale, FarmText.text("index.title")), pages);
    }

    public static ItemStack manual(Course course) {
        return manual("es_es", course);
    }

    public static ItemStack manual(ServerPlayer player, Course course) {
        return manual(FarmText.locale(player), course);
    }

    public static ItemStack manual(String locale, Course course) {
        var pages = new ArrayList<Component>();
        split(pages, FarmText.plain(locale, FarmText.title(course)) + "\n\n"
            + FarmText.plain(locale, FarmText.text("manual.goal", FarmText.objective(course))));
        if (!course.products().isEmpty()) {
            var labels = new ArrayList<String>();
            // At most four products are named; with seven products the list shows four names and a
            // more line built from 3.
            for (var id : course.products().stream().limit(4).toList()) {
                labels.add(FarmText.resourceName(locale, id));
            }
            if (course.products().size() > 4) {
                labels.add(FarmText.plain(locale,
                    FarmText.text("manual.more", course.products().size() - 4)));
            }
            split(pages, FarmText.plain(locale,
                FarmText.text("manual.products", String.join("\n", labels))));
        }
        int number = 0;
        for (var step : FarmText.steps(course)) {
            split(pages, FarmText.plain(locale,
                FarmText.text("manual.step", ++number, step)));
        }
        split(pages, FarmText.plain(locale,
            FarmText.text("manual.limits", FarmText.notes(course))));
        split(pages, FarmText.plain(locale, FarmText.text("manual.blueprint")));
        for (var line : FarmWorkshop.plan(course, locale)) {
            split(pages, line);
        }
        split(pages, FarmText.plain(locale, FarmText.text("manual.check")));
        // The back link is added as a whole page because split builds only plain literal pages and
        // would lose its click action.
        pages.add(link(FarmText.plain(locale, FarmText.text("manual.back")), "/tutorial granjas"));
        return book(locale, FarmText.plain(locale, FarmText.title(course)), pages);
    }

    public static Component link(String text, String command) {
        return Component.literal(text).withStyle(style -> style
            .withColor(0x354f29).withUnderlined(true).withClickEvent(new ClickEvent.RunCommand(command)));
    }

    private static ItemStack book(String locale, String title, List<Component> pages) {
        // More than 100 pages throws rather than truncating the book.
        if (pages.size() > 100) {
            throw new IllegalArgumentException("Farm manual exceeds native page capacity");
        }
        var book = new ItemStack(Items.WRITTEN_BOOK);
        // The title is shortened to 32 characters, the generation is 0, every page is passed
        // through unfiltered, and the final true marks the content as resolved.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
            Filterable.passThrough(LibraryDocuments.shorten(title, 32)),
            FarmText.plain(locale, FarmText.text("manual.author")), 0,
            pages.stream().map(Filterable::passThrough).toList(), true));
        return book;
    }

    /**
     * Wraps text into lines of at most 18 characters. Newlines start new paragraphs, and the -1
     * limit keeps empty ones. A longer word is cut into 18-character pieces: a 40-letter word
     * gives two lines of 18, and its last 4 letters start the next line.
     */
    private static void split(List<Component> pages, String text) {
        var lines = new ArrayList<String>();
        for (var paragraph : text.split("\\n", -1)) {
            var line = new StringBuilder();
            for (var word : paragraph.split(" ")) {
                if (line.length() + word.length() + (line.isEmpty() ? 0 : 1) > 18 && !line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                while (word.length() > 18) {
                    lines.add(word.substring(0, 18));
                    word = word.substring(18);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        // Lines are grouped 12 per page, so 25 lines give pages of 12, 12 and 1.
        for (int first = 0; first < lines.size(); first += 12) {
            pages.add(Component.literal(String.join("\n",
                lines.subList(first, Math.min(first + 12, lines.size())))));
        }
    }

    private FarmCatalog() {
    }
}
