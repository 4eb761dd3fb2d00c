/*
 * Builds the Bedrock help, tutorial and resource menus as Geyser forms, and routes each button
 * press to the next screen. Every screen method collects label and callback pairs as Action
 * records and hands them to show, which opens a view in the shared VIEWS tracker, sends a
 * SimpleForm, and later runs the chosen callback on the server thread. Callbacks usually rebuild a
 * screen with a new page, query or detail flag, and "back" targets travel down as Consumer
 * arguments, so navigation state lives only in captured lambdas. The clear, closed and expire
 * hooks must be driven from outside so that views opened here are released.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.adventure.AdventureJournal;
import dev.braritec.rpg.adventure.JournalPayload;
import dev.braritec.rpg.building.community.CreationRuntime;
import dev.braritec.rpg.help.HelpDocuments;
import dev.braritec.rpg.help.HelpIndex;
import dev.braritec.rpg.help.HelpLibrary;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.official.LobbyGuides;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.tutorial.AcademyCatalog;
import dev.braritec.rpg.tutorial.ContextTutorial;
import dev.braritec.rpg.tutorial.FarmCatalog;
import dev.braritec.rpg.tutorial.FarmRoutes;
import dev.braritec.rpg.tutorial.FarmText;
import dev.braritec.rpg.tutorial.FarmWorkshop;
import dev.braritec.rpg.tutorial.HelpFormViews;
import dev.braritec.rpg.tutorial.TutorialCatalog;
import dev.braritec.rpg.tutorial.TutorialGuidance;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserHelpForms {
    /**
     * Single tracker shared by every screen, built with eligible as its player check, so all opens
     * and consumes go through the same Bedrock authentication test.
     */
    private static final HelpFormViews VIEWS = new HelpFormViews(GeyserHelpForms::eligible);

    private static boolean eligible(ServerPlayer player) {
        // A removed player or one that is not an authenticated Bedrock session fails, so every
        // public entry point returns or does nothing for them instead of sending a form.
        return player != null && !player.isRemoved() && OfficialSecurityService.isAuthenticatedBedrock(player);
    }

    static void install() {
        // Without a running Geyser API nothing is registered, so the tutorial and lobby hooks keep
        // whatever handlers they had and no form can ever be sent from here.
        if (GeyserApi.api() == null) return;
        TutorialService.forms(GeyserHelpForms::academy);
        // Returning false tells LobbyGuides the player was not served here; true means a form was
        // attempted, even if sending later fails.
        LobbyGuides.forms((player, id) -> {
            if (!eligible(player)) return false;
            // This one guide id opens the interactive context tutorial menu; every other id is
            // shown as a read-only help topic whose back button leads to the library.
            if (id.equals("contextual_tutorial")) {
                contextual(player);
            } else {
                topic(player, id, GeyserHelpForms::help);
            }
            return true;
        });
    }

    static void clear(MinecraftServer server) {
        // Drops every tracked view for the server, so form responses that arrive afterwards fail
        // accept.
        VIEWS.clear(server);
    }

    static void closed(ServerPlayer player) {
        // Releases the player's open view, for example on disconnect, so a late form response is
        // not treated as current.
        VIEWS.close(player);
    }

    static void expire(MinecraftServer server) {
        // Lets the tracker discard views that have timed out; how long a view lives is decided by
        // HelpFormViews.
        VIEWS.expire(server);
    }

    private static String locale(ServerPlayer player) {
        // Locale used for topic lookups and resource names, taken from the same source as the farm
        // texts so both agree.
        return FarmText.locale(player);
    }

    private static String plain(ServerPlayer player, Component text) {
        // Flattens a chat component into plain text for the player, because Cumulus form titles,
        // content and buttons take strings.
        return LibraryDocuments.plain(player, text);
    }

    private static String tr(ServerPlayer player, String key, Object... args) {
        // All UI keys live under one prefix, so tr(player, "back") looks up
        // "academy.braritec_rpg.ui.back" with args passed through as translation arguments.
        return plain(player, Component.translatable("academy.braritec_rpg.ui." + key, args));
    }

    private static Action action(ServerPlayer player, String key, Consumer<ServerPlayer> run) {
        // Builds a button whose label is translated for the player who sees the form, while the
        // callback receives whoever answers.
        return new Action(tr(player, key), run);
    }

    private static boolean accept(HelpFormViews.View view) {
        // Every form answer is checked against the tracker first, so only the response to the
        // player's current view runs a callback.
        HelpFormViews.Result result = VIEWS.consume(view);
        if (result == HelpFormViews.Result.READY) return true;
        // Stale views are dropped silently; any other rejection is reported to the player.
        if (result != HelpFormViews.Result.STALE) {
            // Any rejection other than STALE, for example a view replaced by a newer form, shows
            // the "view_changed" overlay and runs nothing.
            view.player().sendOverlayMessage(Component.literal(tr(view.player(), "view_changed")));
        }
        return false;
    }

    private static boolean send(ServerPlayer player, HelpFormViews.View view, Form form) {
        // Any failure while sending counts the same as a refusal, and LinkageError is caught too
        // so missing or incompatible Geyser classes end in the fallback rather than an exception.
        try {
            GeyserApi api = GeyserApi.api();
            // The form is sent only when Geyser knows this UUID as a Bedrock player and the
            // transport reports success; every other case falls through.
            if (api != null && api.isBedrockPlayer(player.getUUID()) && GeyserFormTransport.send(api, player, form)) return true;
        } catch (RuntimeException | LinkageError ignored) {
        }
        // The view is closed before the notice so a failed send leaves no open view behind that
        // would block or confuse the next one.
        VIEWS.close(view);
        player.sendOverlayMessage(Component.literal(tr(player, "form_unavailable")));
        return false;
    }

    private static boolean show(ServerPlayer player, String title, String content, List<Action> actions) {
        // If the tracker refuses a view, no form is built and false is returned; academy passes
        // this value back to its caller.
        Optional<HelpFormViews.View> opened = VIEWS.open(player);
        if (opened.isEmpty()) return false;
        HelpFormViews.View view = opened.get();
        // A fixed copy keeps button ids matched to callbacks even if the caller changes its list
        // later: button 0 runs choices.get(0), and so on.
        List<Action> choices = List.copyOf(actions);
        SimpleForm.Builder form = SimpleForm.builder()
                .title(title)
                .content(content);
        for (Action action : choices) form.button(action.label());
        return send(
                player,
                view,
                form.validResultHandler(response -> view.server().execute(() -> {
                    if (!accept(view)) return;
                    int index = response.clickedButtonId();
                    // The callback receives the player captured when the form was built; an index
                    // outside the button range, such as -1, is ignored after the view has been
                    // consumed.
                    if (index >= 0 && index < choices.size()) choices.get(index).run().accept(player);
                })).closedOrInvalidResultHandler(response -> view.server().execute(() -> VIEWS.close(view))).build()
        );
    }

    private static void read(ServerPlayer player, String title, String text, int page, Consumer<ServerPlayer> back) {
        // Math.clamp throws if HelpLibrary.pages returns an empty list, so this relies on it
        // always giving at least one page; any requested page is then clamped into range.
        List<String> pages = HelpLibrary.pages(text);
        int index = Math.clamp(page, 0, pages.size() - 1);
        ArrayList<Action> actions = new ArrayList<>();
        // Previous and next rebuild this same reader with the neighbouring index, carrying title,
        // text and back target unchanged, so the text is split again on each turn.
        if (index > 0) actions.add(action(player, "previous", actor -> read(actor, title, text, index - 1, back)));
        if (index + 1 < pages.size()) actions.add(action(player, "next_page", actor -> read(actor, title, text, index + 1, back)));
        actions.add(action(player, "back", back));
        // The page counter appears only for multi-page text, for example "Guide · 2/3", while a
        // single page keeps the bare title.
        show(player, title + (pages.size() > 1 ? " · " + (index + 1) + "/" + pages.size() : ""), pages.get(index), actions);
    }

    private static void search(ServerPlayer player, String title, Consumer<String> found) {
        // Uses its own view, like show, so a search form replaces whatever menu was open and its
        // answer is checked by accept in the same way.
        Optional<HelpFormViews.View> opened = VIEWS.open(player);
        if (opened.isEmpty()) return;
        HelpFormViews.View view = opened.get();
        send(player, view, CustomForm.builder()
                .title(title)
                .input(tr(player, "search"), tr(player, "search_hint"))
                .validResultHandler(response -> view.server().execute(() -> {
                    // Only the first input is read, and it goes through HelpLibrary.boundedQuery
                    // before reaching the callback; closing the form runs no callback.
                    if (accept(view)) found.accept(HelpLibrary.boundedQuery(response.asInput(0)));
                }))
                .closedOrInvalidResultHandler(response -> view.server().execute(() -> VIEWS.close(view)))
                .build());
    }

    static boolean help(ServerPlayer player) {
        if (!eligible(player)) return false;
        // The library opens with an empty query on its first page.
        library(player, "", 0);
        return true;
    }

    static void topic(ServerPlayer player, String id, Consumer<ServerPlayer> back) {
        // Opens a topic in its short form at page 0, and back returns to the caller's chosen
        // screen.
        if (eligible(player)) topicView(player, id, false, 0, back);
    }

    private static void library(ServerPlayer player, String query, int page) {
        List<HelpLibrary.Topic> topics = HelpLibrary.search(locale(player), query);
        // Eight topics per page, rounded up with a floor of one, so an empty result still gives a
        // single page: 17 topics give (17+7)/8 = 3 pages, and a request for page 5 clamps to index
        // 2, which skips 16 topics and shows one.
        int pages = Math.max(1, (topics.size() + 7) / 8);
        int index = Math.clamp(page, 0, pages - 1);
        ArrayList<Action> actions = new ArrayList<>();
        for (HelpLibrary.Topic topic : topics.stream().skip(index * 8L).limit(8).toList()) {
            // Opening a topic captures the current query and page index so that its back button
            // restores this exact library page.
            actions.add(new Action(topic.title(), actor -> topic(actor, topic.id(), false, query, index)));
        }
        // The search result reopens the library at page 0 with the new query in place of the old
        // one.
        actions.add(action(player, "search", actor -> search(actor, tr(actor, "library"), value -> library(actor, value, 0))));
        // Clear search appears only while a non-blank query is active and resets the library to
        // its unfiltered first page.
        if (!query.isBlank()) actions.add(action(player, "clear_search", actor -> library(actor, "", 0)));
        if (index > 0) actions.add(action(player, "previous", actor -> library(actor, query, index - 1)));
        if (index + 1 < pages) actions.add(action(player, "next_page", actor -> library(actor, query, index + 1)));
        actions.add(action(player, "personal_next", GeyserHelpForms::personal));
        actions.add(action(player, "academy", GeyserHelpForms::academy));
        show(player, tr(player, "library") + " · " + (index + 1) + "/" + pages,
                tr(player, topics.isEmpty() ? "no_matches" : "reading_only"), actions);
    }

    private static void topic(ServerPlayer player, String id, boolean details, String query, int page) {
        // Topics opened from the library always start at their first page.
        topicPage(player, id, details, query, page, 0);
    }

    private static void topicPage(ServerPlayer player, String id, boolean details, String query, int index, int page) {
        // The index argument is the library page to return to, while page is the page inside the
        // topic, so the two are not interchangeable.
        topicView(player, id, details, page, actor -> library(actor, query, index));
    }

    private static void contextual(ServerPlayer player) {
        ArrayList<Action> actions = new ArrayList<>();
        // Each tutorial id gets two buttons, one to follow it and one to omit it; both record the
        // choice and reopen this menu to show the new state.
        for (String id : ContextTutorial.IDS) {
            actions.add(new Action(plain(player, ContextTutorial.text("follow",
                    ContextTutorial.text(id + ".title"))), actor -> {
                TutorialService.contextChoose(actor, id, false);
                contextual(actor);
            }));
            actions.add(new Action(plain(player, ContextTutorial.text("omit")) + ": "
                    + plain(player, ContextTutorial.text(id + ".title")), actor -> {
                TutorialService.contextChoose(actor, id, true);
                contextual(actor);
            }));
        }
        actions.add(new Action(plain(player, ContextTutorial.text("pause")), actor -> {
            // An empty id with omit false is the pause choice passed to TutorialService.
            TutorialService.contextChoose(actor, "", false);
            contextual(actor);
        }));
        actions.add(action(player, "details", actor -> read(actor,
                plain(actor, ContextTutorial.text("title")), plain(actor, ContextTutorial.document(actor)), 0, GeyserHelpForms::contextual)));
        actions.add(action(player, "back", GeyserHelpForms::help));
        show(player, plain(player, ContextTutorial.text("title")),
                plain(player, ContextTutorial.text("intro")), actions);
    }

    private static void topicView(ServerPlayer player, String id, boolean details, int page, Consumer<ServerPlayer> back) {
        HelpLibrary.Topic source = HelpLibrary.topic(locale(player), id);
        // The details flag picks between the full document for the player and the topic's short
        // quick text; both are split into pages the same way.
        String body = details ? plain(player, HelpDocuments.document(player, id)) : source.quick();
        List<String> pages = HelpLibrary.pages(body);
        int index = Math.clamp(page, 0, pages.size() - 1);
        ArrayList<Action> actions = new ArrayList<>();
        if (index > 0) actions.add(action(player, "previous", actor -> topicView(actor, id, details, index - 1, back)));
        if (index + 1 < pages.size()) actions.add(action(player, "next_page", actor -> topicView(actor, id, details, index + 1, back)));
        // The toggle flips details and resets to page 0 because the two bodies have different page
        // counts.
        actions.add(action(player, details ? "essentials" : "details", actor -> topicView(actor, id, !details, 0, back)));
        if (id.equals("contextual_tutorial")) {
            actions.add(new Action(plain(player, ContextTutorial.text("title")), GeyserHelpForms::contextual));
        }
        if (id.equals("community_creations")) {
            actions.add(new Action(plain(player, CreationRuntime.text("open")), CreationRuntime::open));
        }
        // These ids have personal journal sections; the set must stay in step with the switch in
        // record, which throws for any other id.
        if (Set.of("objective", "discoveries", "campaigns", "herbarium", "archaeology", "fossils", "draconic", "heraldry")
                .contains(id)) {
            actions.add(action(player, "my_record", actor -> record(actor, id,
                    restored -> topicView(restored, id, details, index, back))));
        }
        actions.add(action(player, "back", back));
        // The title gets a page counter only when the body spans more than one page, the same rule
        // the reader uses.
        show(player, source.title() + (pages.size() > 1 ? " · " + (index + 1) + "/" + pages.size() : ""),
                pages.get(index), actions);
    }

    private static void record(ServerPlayer player, String id, Consumer<ServerPlayer> back) {
        // Players who are not authorized or whose account is blocked see an "unauthorized" notice
        // in the reader instead of their journal.
        if (!OfficialSecurityService.isAuthorized(player) || AccountRuntime.blocked(player)) {
            read(player, tr(player, "my_record"), tr(player, "unauthorized"), 0, back);
            return;
        }
        // A snapshot is taken now, so the record shows the journal as it stands when the button is
        // pressed.
        JournalPayload journal = AdventureJournal.snapshot(player);
        Component component = switch (id) {
            case "objective" -> journal.objective();
            case "discoveries" -> journal.discoveries();
            case "campaigns" -> journal.campaigns();
            case "herbarium" -> journal.herbarium();
            case "archaeology" -> journal.archaeology();
            case "fossils" -> journal.fossils();
            case "draconic" -> journal.draconic();
            case "heraldry" -> journal.heraldry();
            // Unreachable from topicView, which offers this button only for the eight ids handled
            // above.
            default -> throw new IllegalArgumentException("Unknown journal section");
        };
        // The heading reuses the help topic title for the same id, so the record and its topic
        // share a name.
        read(player, HelpLibrary.topic(locale(player), id).title(), plain(player, component), 0, back);
    }

    private static void personal(ServerPlayer player) {
        // Uses the same authorization and block check as record, and in both cases back leads to
        // the unfiltered library.
        if (!OfficialSecurityService.isAuthorized(player) || AccountRuntime.blocked(player)) {
            read(player, tr(player, "personal_next"), tr(player, "unauthorized"), 0, actor -> library(actor, "", 0));
            return;
        }
        Component objective = AdventureJournal.snapshot(player).objective();
        read(player, tr(player, "personal_next"), plain(player, objective), 0, actor -> library(actor, "", 0));
    }

    static boolean academy(ServerPlayer player) {
        if (!eligible(player)) return false;
        // The state snapshot decides which of three layouts is shown: an active lesson, an offer
        // to begin, or a notice.
        TutorialService.ViewState view = TutorialService.viewState(player);
        ArrayList<Action> actions = new ArrayList<>();
        String content = tr(player, "entry_help");
        // A borrowed and contained lesson shows its goal, tip and progress line and offers
        // continue, repeat, manual and leave.
        if (view.borrowed() && view.contained()) {
            TutorialCatalog.Lesson lesson = TutorialCatalog.ALL.get(TutorialCatalog.index(view.lesson()));
            content = plain(player, TutorialGuidance.goal(lesson)) + "\n\n"
                    + plain(player, TutorialGuidance.tip(lesson)) + "\n\n"
                    + tr(player, view.complete() ? "objective_done" : "objective_current");
            actions.add(action(player, "continue", actor -> {
                TutorialService.next(actor);
                academy(actor);
            }));
            actions.add(action(player, "repeat", actor -> {
                // The academy is shown again only when repeat returns 0; any other result leaves
                // the screen to whatever TutorialService did.
                if (TutorialService.repeat(actor) == 0) academy(actor);
            }));
            // A manual button is added only for farm lessons whose target names a real farm
            // course, since manual expects one.
            if (lesson.id().startsWith("farm_") && FarmCatalog.get(lesson.target()) != null) {
                actions.add(action(player, "manual", actor -> manual(actor, lesson.target())));
            }
            actions.add(action(player, "leave", GeyserHelpForms::leave));
        } else if (view.ready() && view.authorized()) {
            actions.add(action(player, "begin", actor -> {
                // Like repeat, a return of 0 from begin is the only case that reopens the academy.
                if (TutorialService.begin(actor) == 0) academy(actor);
            }));
        } else {
            // Ready but unauthorized players get the "unauthorized" notice, and a service that is
            // not ready gives "unavailable"; the catalog buttons below are added in every case.
            content = tr(player, view.ready() ? "unauthorized" : "unavailable");
        }
        actions.add(action(player, "basic_lessons", actor -> chapters(actor, "basic", "", 0)));
        actions.add(action(player, "farm_lessons", actor -> chapters(actor, "farms", "", 0)));
        actions.add(action(player, "practice_lessons", actor -> chapters(actor, "practice", "", 0)));
        actions.add(action(player, "resource", GeyserHelpForms::resource));
        actions.add(action(player, "library", actor -> library(actor, "", 0)));
        return show(player, tr(player, "academy"), content, actions);
    }

    private static void leave(ServerPlayer player) {
        show(player, tr(player, "leave"), tr(player, "leave_help"), List.of(
                action(player, "confirm_leave", actor -> {
                    // The true argument is passed to TutorialService.exit, and the academy is
                    // rebuilt afterwards so it reflects the exit.
                    TutorialService.exit(actor, true);
                    academy(actor);
                }),
                action(player, "back", GeyserHelpForms::academy)));
    }

    private static void chapters(ServerPlayer player, String group, String query, int page) {
        // "farms" selects every farm_ lesson except farm_index, "practice" selects
        // AcademyCatalog.ALL, and any other group falls back to the basic lessons.
        List<TutorialCatalog.Lesson> all = group.equals("farms")
                ? TutorialCatalog.ALL.stream().filter(candidate -> candidate.id().startsWith("farm_")
                && !candidate.id().equals("farm_index")).toList()
                : group.equals("practice") ? AcademyCatalog.ALL : TutorialCatalog.BASIC;
        // Queries match against title, goal and tip joined with spaces, so a word found only in a
        // tip still finds the lesson.
        List<TutorialCatalog.Lesson> list = all.stream().filter(candidate -> HelpIndex.matches(query,
                plain(player, TutorialGuidance.title(candidate)) + " "
                        + plain(player, TutorialGuidance.goal(candidate)) + " "
                        + plain(player, TutorialGuidance.tip(candidate)))).toList();
        // Same eight-per-page paging as the library, with the group and query carried into every
        // navigation callback.
        int pages = Math.max(1, (list.size() + 7) / 8);
        int index = Math.clamp(page, 0, pages - 1);
        ArrayList<Action> actions = new ArrayList<>();
        for (TutorialCatalog.Lesson lesson : list.stream().skip(index * 8L).limit(8).toList()) {
            // Picking a lesson opens a preview scene rather than starting it at once.
            actions.add(new Action(plain(player, TutorialGuidance.title(lesson)), actor -> scene(actor, lesson)));
        }
        actions.add(action(player, "search", actor -> search(actor, tr(actor, "academy"), value -> chapters(actor, group, value, 0))));
        if (!query.isBlank()) actions.add(action(player, "clear_search", actor -> chapters(actor, group, "", 0)));
        if (index > 0) actions.add(action(player, "previous", actor -> chapters(actor, group, query, index - 1)));
        if (index + 1 < pages) actions.add(action(player, "next_page", actor -> chapters(actor, group, query, index + 1)));
        actions.add(action(player, "back", GeyserHelpForms::academy));
        show(player, tr(player, group.equals("farms") ? "farm_lessons"
                        : group.equals("practice") ? "practice_lessons" : "basic_lessons") + " · " + (index + 1) + "/" + pages,
                tr(player, list.isEmpty() ? "no_matches" : "choose_scene"), actions);
    }

    private static void scene(ServerPlayer player, TutorialCatalog.Lesson lesson) {
        show(player, plain(player, TutorialGuidance.title(lesson)),
                plain(player, TutorialGuidance.goal(lesson)) + "\n\n"
                        + plain(player, TutorialGuidance.tip(lesson)) + "\n\n"
                        + tr(player, "scene_help"),
                List.of(action(player, "enter_scene", actor -> {
                    // Farm lessons start a farm course by target, lessons whose action is
                    // "practice" start a practice course, and the rest start by lesson id; a
                    // result of 0 reopens the academy.
                    int result = lesson.id().startsWith("farm_")
                            ? TutorialService.farmCourse(actor, lesson.target())
                            : lesson.action().equals("practice")
                            ? TutorialService.practiceCourse(actor, lesson.target())
                            : TutorialService.lesson(actor, lesson.id());
                    if (result == 0) academy(actor);
                }), action(player, "back", GeyserHelpForms::academy)));
    }

    private static void manual(ServerPlayer player, String id) {
        FarmCatalog.Course course = FarmCatalog.get(id);
        // A missing course falls back to the academy instead of showing an empty manual.
        if (course == null) {
            academy(player);
            return;
        }
        StringBuilder details = new StringBuilder();
        int number = 0;
        // Steps are numbered from 1, each followed by a blank line, and the notes are appended
        // after the last step.
        for (Component step : FarmText.steps(course)) {
            number++;
            details.append(number).append(". ").append(plain(player, step)).append("\n\n");
        }
        details.append(plain(player, FarmText.notes(course)));
        List<Action> actions = List.of(
                action(player, "details", actor -> read(actor, plain(actor, FarmText.title(course)),
                        details.toString(), 0, inner -> manual(inner, id))),
                action(player, "materials", actor -> read(actor, tr(actor, "materials"),
                        String.join("\n", FarmWorkshop.plan(course, locale(actor))), 0, inner -> manual(inner, id))),
                action(player, "back", GeyserHelpForms::academy));
        show(player, plain(player, FarmText.title(course)),
                plain(player, FarmText.objective(course)) + "\n\n"
                        + plain(player, FarmText.steps(course).getFirst()),
                actions);
    }

    private static void resource(ServerPlayer player) {
        inventoryResources(player, 0);
    }

    private static void inventoryResources(ServerPlayer player, int page) {
        LinkedHashSet<Identifier> ids = new LinkedHashSet<>();
        // Slots 0-35: hotbar and main inventory.
        for (int index = 0; index < 36; index++) {
            ItemStack stack = player.getInventory().getItem(index);
            // The linked set keeps one entry per item type in slot order, so three stacks of the
            // same item give a single button.
            if (!stack.isEmpty()) ids.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        List<Identifier> list = List.copyOf(ids);
        int pages = Math.max(1, (list.size() + 7) / 8);
        int index = Math.clamp(page, 0, pages - 1);
        ArrayList<Action> actions = new ArrayList<>();
        for (Identifier id : list.stream().skip(index * 8L).limit(8).toList()) {
            // Pressing an item opens its farm route at the first page.
            actions.add(new Action(FarmText.resourceName(locale(player), id.toString()), actor -> resourceRoute(actor, id, 0)));
        }
        actions.add(action(player, "resource_search", actor -> search(actor, tr(actor, "resource_search"), value -> resourceSearch(actor, value, 0))));
        if (index > 0) actions.add(action(player, "previous", actor -> inventoryResources(actor, index - 1)));
        if (index + 1 < pages) actions.add(action(player, "next_page", actor -> inventoryResources(actor, index + 1)));
        actions.add(action(player, "back", GeyserHelpForms::academy));
        show(player, tr(player, "resource") + " · " + (index + 1) + "/" + pages,
                tr(player, "resource_inventory"), actions);
    }

    private static void resourceSearch(ServerPlayer player, String query, int page) {
        // A query that parses as an identifier naming a registered item skips the search and opens
        // that item's route directly.
        Identifier exact = Identifier.tryParse(query);
        if (exact != null && BuiltInRegistries.ITEM.containsKey(exact)) {
            resourceRoute(player, exact, 0);
            return;
        }
        // Otherwise every registered item whose localized name or identifier matches is listed in
        // identifier order.
        List<Identifier> list = BuiltInRegistries.ITEM.keySet().stream()
                .filter(candidateId -> HelpIndex.matches(query,
                        FarmText.resourceName(locale(player), candidateId.toString()) + " " + candidateId))
                .sorted()
                .toList();
        int pages = Math.max(1, (list.size() + 7) / 8);
        int index = Math.clamp(page, 0, pages - 1);
        ArrayList<Action> actions = new ArrayList<>();
        for (Identifier id : list.stream().skip(index * 8L).limit(8).toList()) {
            actions.add(new Action(FarmText.resourceName(locale(player), id.toString()),
                    actor -> resourceRoute(actor, id, 0)));
        }
        if (index > 0) actions.add(action(player, "previous", actor -> resourceSearch(actor, query, index - 1)));
        if (index + 1 < pages) actions.add(action(player, "next_page", actor -> resourceSearch(actor, query, index + 1)));
        actions.add(action(player, "resource_search", actor -> search(actor, tr(actor, "resource_search"),
                value -> resourceSearch(actor, value, 0))));
        // Back from search always returns to the first page of the inventory list, not to a
        // previous search.
        actions.add(action(player, "back", actor -> inventoryResources(actor, 0)));
        show(player, tr(player, "resource") + " · " + (index + 1) + "/" + pages,
                tr(player, list.isEmpty() ? "no_matches" : "resource_matches"), actions);
    }

    private static void resourceRoute(ServerPlayer player, Identifier id, int page) {
        // Routes are looked up only while the tutorial service is ready; otherwise an
        // "unavailable" notice returns to the academy.
        if (!TutorialService.ready()) {
            read(player, tr(player, "resource"), tr(player, "unavailable"), 0, GeyserHelpForms::academy);
            return;
        }
        FarmRoutes.Route route = FarmRoutes.find(player.level().getServer(), id.toString());
        List<String> courses = route.courses();
        int pages = Math.max(1, (courses.size() + 7) / 8);
        int index = Math.clamp(page, 0, pages - 1);
        ArrayList<Action> actions = new ArrayList<>();
        // Course ids with no catalog entry are skipped, so a page can hold fewer than eight
        // buttons while the page count still includes them.
        for (String courseId : courses.stream().skip(index * 8L).limit(8).toList()) {
            FarmCatalog.Course course = FarmCatalog.get(courseId);
            if (course != null) actions.add(new Action(plain(player, FarmText.title(course)),
                    actor -> manual(actor, courseId)));
        }
        if (index > 0) actions.add(action(player, "previous", actor -> resourceRoute(actor, id, index - 1)));
        if (index + 1 < pages) actions.add(action(player, "next_page", actor -> resourceRoute(actor, id, index + 1)));
        actions.add(action(player, "back", GeyserHelpForms::resource));
        String text = tr(player, "resource_help");
        // Unresolved resources are listed by name, at most twelve, under the route help text.
        if (!route.unresolved().isEmpty()) {
            text += "\n\n" + plain(player, FarmText.text("route.unresolved", String.join(", ",
                    route.unresolved().stream().limit(12).map(key -> FarmText.resourceName(locale(player), key)).toList())));
        }
        show(player, FarmText.resourceName(locale(player), id.toString()), text, actions);
    }

    private GeyserHelpForms() {
    }

    /**
     * One button: the label shown in the form and the callback run with the answering player.
     */
    private record Action(String label, Consumer<ServerPlayer> run) {
    }
}
