/*
 * Shows a two-pane help book: the left index lists chapters from either the player's journal tab
 * or the library tab, and the right pane shows the selected chapter's text wrapped and paged. Both
 * panes are rebuilt by refresh(), which every frame recomputes the filtered chapter list, keeps
 * the selection by id, rewraps the text when needed and syncs widget labels and states. Chapter
 * text comes from translation keys, from the client-side journal state, or from server documents
 * that tick() keeps requesting while one is open. Buttons send journal or rules commands to the
 * server, and init() must run before widgets are touched, which the listUp null check guards.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.adventure.ContextJournalPayload;
import dev.braritec.rpg.client.ui.VanillaPanels;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Libro con índice propio, texto paginado y búsqueda. */
public abstract class HelpReaderScreen extends Screen {
  /** Abre un tema concreto de la enciclopedia desde cualquier pantalla propia. */
  public static void openTopic(Screen parent, String topic) {
    // The anonymous subclass supplies no discovered chapters, so the library shows every HelpIndex
    // topic with mastered false; showTopic runs after the screen is shown, and it also copes with
    // a search box that is still null.
    HelpReaderScreen screen = new HelpReaderScreen(parent) {
      @Override protected java.util.List<Chapter> chapters() { return java.util.List.of(); }
    };
    Minecraft.getInstance().setScreenAndShow(screen);
    screen.showTopic(topic);
  }

  /**
   * Chapter identity for the index; mastered marks a chapter as understood or learned and takes
   * part in record equality, so flipping it forces a rewrap.
   */
  public record Chapter(String id, boolean mastered) {
    /**
     * Builds per-part translation keys such as title, action, summary and details from the chapter
     * id.
     */
    String key(String part) { return "help.braritec_rpg." + id + "." + part; }
    /**
     * True only for the ids survival and copper.
     */
    boolean essential() { return id.equals("survival") || id.equals("copper"); }
  }

  private final Screen parent;
  /**
   * Current filtered chapter list shown in the index; topicIndex points into it and must be in
   * range whenever it is non-empty.
   */
  private List<Chapter> topics = List.of();
  /**
   * Wrapped lines of document at contentWidth(), sliced into pages by textPage and linesPerPage().
   */
  private List<FormattedCharSequence> lines = List.of();
  private Component document = Component.empty();
  private int topicIndex;
  /**
   * Zero-based text page, clamped by refresh() to the page count.
   */
  private int textPage;
  /**
   * Index in topics shown by the first chapter button.
   */
  private int listOffset;
  /**
   * Minus one never equals a real width, so the next refresh() always rewraps.
   */
  private int cachedWidth = -1;
  private Chapter cachedChapter;
  private final java.util.List<Button> chapterButtons = new java.util.ArrayList<>();
  private net.minecraft.client.gui.components.Button listUp;
  private net.minecraft.client.gui.components.Button listDown;
  private net.minecraft.client.gui.components.Button previousText;
  private net.minecraft.client.gui.components.Button nextText;
  private EditBox search;
  private net.minecraft.client.gui.components.Button quickButton;
  private net.minecraft.client.gui.components.Button detailsButton;
  private net.minecraft.client.gui.components.Button buildPreview;
  private boolean diaryMode = true;
  private net.minecraft.client.gui.components.Button diaryTab;
  private net.minecraft.client.gui.components.Button libraryTab;
  private net.minecraft.client.gui.components.Button follow;
  private net.minecraft.client.gui.components.Button hide;
  private net.minecraft.client.gui.components.Button readGuide;
  private static Component diaryText(String key) { return Component.translatable("diary.braritec_rpg." + key); }
  /**
   * Rules and diary use fixed keys; idea chapters drop the five-character idea_ prefix, so idea_x
   * reads the diary key x.title.
   */
  private static Component chapterTitle(Chapter chapter) {
    if (chapter.id().equals("rules")) return Component.translatable("help.braritec_rpg.rules.title");
    if (chapter.id().equals("diary")) return diaryText("title");
    if (chapter.id().startsWith("idea_")) return diaryText(chapter.id().substring(5) + ".title");
    return Component.translatable(chapter.key("title"));
  }
  /**
   * Journal entry for the selected chapter, matched by prefixing the entry id with idea_; null
   * without journal data, topics or a match.
   */
  private ContextJournalPayload.Entry selectedIdea() {
    ContextJournalPayload diary = JournalClientState.context();
    if (diary == null || topics.isEmpty()) return null;
    String id = topics.get(topicIndex).id();
    return diary.entries().stream().filter(entry -> id.equals("idea_" + entry.id())).findFirst().orElse(null);
  }
  /**
   * Fixed journal chapters always come first, then one idea chapter per journal entry;
   * server_rules is left out because its body is shown under the rules chapter instead.
   */
  private java.util.List<Chapter> diaryChapters() {
    java.util.ArrayList<Chapter> result = new java.util.ArrayList<>();
    result.add(new Chapter("diary", false));
    result.add(new Chapter("building_examples", false));
    result.add(new Chapter("community_creations", false));
    result.add(new Chapter("contextual_tutorial", false));
    result.add(new Chapter("objective", false));
    result.add(new Chapter("start", false));
    result.add(new Chapter("rules", false));
    ContextJournalPayload diary = JournalClientState.context();
    if (diary != null) diary.entries().forEach(entry -> {
      if (!entry.id().equals("server_rules"))
        result.add(new Chapter("idea_" + entry.id(), entry.understood()));
    });
    return java.util.List.copyOf(result);
  }
  /**
   * Clearing topics makes refresh() treat the list as new, so the selection falls to the first
   * chapter of the other tab.
   */
  private void mode(boolean diary) { diaryMode = diary; expanded = false; topics = List.of(); topicIndex = listOffset = textPage = 0; refresh(); }
  /**
   * On the rules chapter, follow and hide are relabelled as rules consultations, so they map to
   * the normas actions instead of journal commands.
   */
  private void preference(String action) {
    if (!topics.isEmpty() && topics.get(topicIndex).id().equals("rules")) {
      consult(action.equals("follow") ? "modalidad" : "permisos"); return;
    }
    ContextJournalPayload.Entry idea = selectedIdea();
    ContextJournalPayload diary = JournalClientState.context();
    // Sends nothing without a server connection or journal data.
    if (minecraft == null || minecraft.getConnection() == null || diary == null) return;
    String command = "rpgjournal " + action;
    // Restore takes no argument; follow and hide need a selected idea, and following the idea
    // already in focus sends none, which toggles focus off: with focus x and idea x, the command
    // is rpgjournal follow none.
    if (!action.equals("restore")) {
      if (idea == null) return;
      command += " " + (action.equals("follow") && diary.focus().equals(idea.id()) ? "none" : idea.id());
    }
    minecraft.getConnection().sendCommand(command);
  }
  /**
   * Sends a normas subcommand and then replaces this screen with an empty chat screen.
   */
  private void consult(String action) {
    if (minecraft == null || minecraft.getConnection() == null) return;
    minecraft.getConnection().sendCommand("normas " + action);
    minecraft.setScreenAndShow(new net.minecraft.client.gui.screens.ChatScreen("", false));
  }
  /**
   * False shows the quick text (action and summary), true shows the full details.
   */
  private boolean expanded;
  /**
   * requestedDocument is the id last sent to the server, empty meaning none; query is the search
   * text and also survives init().
   */
  private String requestedDocument = "", query = "";
  /**
   * Ticks since the last document request, used by tick() to resend periodically.
   */
  private int documentHeartbeat;

  protected HelpReaderScreen(Screen parent) {
    super(Component.translatable("help.braritec_rpg.screen.title"));
    this.parent = parent;
  }

  protected abstract java.util.List<Chapter> chapters();

  /**
   * Library order and membership come only from HelpIndex.TOPICS; discovered chapters only lend
   * their mastered flag, keyed by canonical id, so ids outside TOPICS are dropped and a later
   * duplicate overwrites an earlier one.
   */
  private static java.util.List<Chapter> withEssentials(java.util.List<Chapter> discovered) {
    java.util.LinkedHashMap<String, Chapter> known = new java.util.LinkedHashMap<>();
    for (Chapter chapter : discovered) known.put(dev.braritec.rpg.help.HelpIndex.canonical(chapter.id()), chapter);
    return dev.braritec.rpg.help.HelpIndex.TOPICS.stream()
      .map(id -> new Chapter(id, known.containsKey(id) && known.get(id).mastered()))
      .toList();
  }

  /**
   * Cache of each chapter's static searchable text, keyed by chapter id; init() clears it.
   */
  private final java.util.Map<String, String> searchDocuments = new java.util.HashMap<>();

  /**
   * A blank query matches every chapter.
   */
  private boolean matches(Chapter chapter) {
    if (query.isBlank()) return true;
    String text = searchDocuments.computeIfAbsent(chapter.id(), key -> chapterTitle(chapter).getString() + " "
      + key + " " + Component.translatable(chapter.key("action")).getString() + " "
      + Component.translatable(chapter.key("summary")).getString() + " "
      + Component.translatable(chapter.key("details")).getString());
    // The idea body is appended outside the cache so journal updates stay searchable.
    ContextJournalPayload.Entry idea = selectedEntry(chapter.id());
    if (idea != null) text += " " + idea.body().getString();
    return dev.braritec.rpg.help.HelpIndex.matches(query, text);
  }

  /** Entrada del diario que corresponde a un capítulo de idea, si existe. */
  private ContextJournalPayload.Entry selectedEntry(String chapterId) {
    ContextJournalPayload diary = JournalClientState.context();
    return diary == null ? null : diary.entries().stream().filter(entry -> chapterId.equals("idea_" + entry.id())).findFirst().orElse(null);
  }

  protected void init() {
    // Forces a rewrap because the screen size may have changed.
    cachedWidth = -1;
    // Emptying the cache also drops translations built for a previous language.
    searchDocuments.clear();
    chapterButtons.clear();
    int x = left();
    int bottom = top() + panelHeight();
    // Two tabs share the index width minus margins, with a two-pixel gap between them.
    int half = (indexWidth() - 20) / 2;
    diaryTab = addRenderableWidget(Button.builder(diaryText("tab"), b -> mode(true))
      .bounds(x + 10, top() + 23, half, 14).build());
    libraryTab = addRenderableWidget(Button.builder(diaryText("library"), b -> mode(false))
      .bounds(x + 12 + half, top() + 23, half, 14).build());
    search = addRenderableWidget(new EditBox(font, x + 10, top() + 42, indexWidth() - 18, 18,
      Component.translatable("help.braritec_rpg.search")));
    search.setMaxLength(80);
    search.setHint(Component.translatable("help.braritec_rpg.search"));
    // The saved query is restored before the responder is attached, so restoring it doesn't reset
    // the list position.
    search.setValue(query);
    // Every edit returns the index and text to the start and refilters at once.
    search.setResponder(value -> { query = value; listOffset = textPage = 0; refresh(); });

    int half2 = (contentWidth() - 4) / 2;
    quickButton = addRenderableWidget(Button.builder(Component.translatable("help.braritec_rpg.quick"), b -> reading(false))
      .bounds(contentLeft(), top() + 26, half2, 18).build());
    detailsButton = addRenderableWidget(Button.builder(Component.translatable("help.braritec_rpg.details"), b -> reading(true))
      .bounds(contentLeft() + half2 + 4, top() + 26, half2, 18).build());
    // Each button keeps its slot number and selects listOffset plus that slot, so the same buttons
    // show different chapters as the index scrolls.
    for (int i = 0; i < listCapacity(); i++) {
      int shown = i;
      chapterButtons.add(addRenderableWidget(Button.builder(Component.empty(),
        b -> selectTopic(listOffset + shown)).bounds(x + 10, top() + 66 + i * 22, indexWidth() - 18, 20).build()));
    }
    listUp = addRenderableWidget(Button.builder(Component.literal("▲"), b -> scrollIndex(-1))
      .bounds(x + 10, bottom - 49, 32, 20)
      .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("help.braritec_rpg.index_up")))
      .build());
    listDown = addRenderableWidget(Button.builder(Component.literal("▼"), b -> scrollIndex(1))
      .bounds(x + indexWidth() - 40, bottom - 49, 32, 20)
      .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("help.braritec_rpg.index_down")))
      .build());
    addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
      .bounds(x + 10, bottom - 25, indexWidth() - 18, 20).build());

    int third = (contentWidth() - 4) / 3;
    follow = addRenderableWidget(Button.builder(diaryText("follow"), b -> preference("follow"))
      .bounds(contentLeft(), bottom - 25, third, 20).build());
    // With no idea selected the middle button restores hidden journal entries instead of hiding
    // one.
    hide = addRenderableWidget(Button.builder(diaryText("hide"), b -> preference(selectedIdea() == null ? "restore" : "hide"))
      .bounds(contentLeft() + third + 2, bottom - 25, third, 20).build());
    // On the rules chapter this button asks for a rules review; otherwise it opens the library
    // topic that the selected idea points to.
    readGuide = addRenderableWidget(Button.builder(diaryText("guide"), b -> {
      if (!topics.isEmpty() && topics.get(topicIndex).id().equals("rules")) { consult("revision"); return; }
      ContextJournalPayload.Entry idea = selectedIdea();
      if (idea != null) showTopic(idea.topic());
    }).bounds(contentLeft() + third * 2 + 4, bottom - 25, contentWidth() - third * 2 - 4, 20).build());
    int navigationWidth = (contentWidth() - 4) / 2;
    previousText = addRenderableWidget(Button.builder(Component.translatable("help.braritec_rpg.read_previous"), b -> changeText(-1))
      .bounds(contentLeft(), bottom - 49, navigationWidth, 20).build());
    nextText = addRenderableWidget(Button.builder(Component.translatable("help.braritec_rpg.read_next"), b -> changeText(1))
      .bounds(contentLeft() + navigationWidth + 4, bottom - 49, navigationWidth, 20).build());
    // One button serves three chapters; refresh() hides it elsewhere and picks its label.
    buildPreview = addRenderableWidget(Button.builder(Component.translatable("paths.braritec_rpg.blueprint.open"), b -> {
      if (!topics.isEmpty() && topics.get(topicIndex).id().equals("contextual_tutorial")) minecraft.setScreenAndShow(new ContextTutorialScreen(this));
      else if (!topics.isEmpty() && topics.get(topicIndex).id().equals("community_creations")) minecraft.setScreenAndShow(new CommunityGalleryScreen(this));
      else minecraft.setScreenAndShow(new BuildPreviewScreen(this));
    }).bounds(contentLeft(), bottom - 25, contentWidth(), 20).build());
    // Builds the list before revealSelected() so the offset is computed against current topics.
    refresh();
    revealSelected();
  }

  private void refresh() {
    // Remembered by id so the selection survives refiltering or a journal update that reorders
    // chapters.
    String selectedId = topics.isEmpty() ? null : topics.get(topicIndex).id();
    java.util.List<Chapter> source = diaryMode ? diaryChapters() : withEssentials(chapters());
    java.util.List<Chapter> updated = source.stream().filter(this::matches).toList();
    // If the chapter is gone after filtering, the selection falls back to index 0.
    if (!updated.equals(topics)) {
      topics = updated;
      topicIndex = 0;
      for (int index = 0; index < topics.size(); index++) if (topics.get(index).id().equals(selectedId)) topicIndex = index;
      revealSelected();
    }
    Chapter chapter = topics.isEmpty() ? new Chapter("empty", false) : topics.get(topicIndex);
    int width = contentWidth();
    Component updatedDocument = document(chapter);
    // Rewraps only when width, chapter or text changed, since this runs every frame; the page is
    // reset only when the chapter id changes, so a journal text update keeps the reader's page.
    if (width != cachedWidth || !Objects.equals(chapter, cachedChapter) || !updatedDocument.equals(document)) {
      if (cachedChapter == null || !cachedChapter.id().equals(chapter.id())) textPage = 0;
      cachedWidth = width;
      cachedChapter = chapter;
      document = updatedDocument;
      lines = List.copyOf(font.split(document, width));
    }
    // textPages() is at least 1, so the upper bound is never negative.
    textPage = Math.clamp(textPage, 0, textPages() - 1);
    listOffset = Math.clamp(listOffset, 0, Math.max(0, topics.size() - listCapacity()));
    for (int i = 0; i < chapterButtons.size(); i++) {
      var button = chapterButtons.get(i);
      int index = listOffset + i;
      button.visible = index < topics.size();
      if (button.visible) {
        Chapter item = topics.get(index);
        ContextJournalPayload diary = JournalClientState.context();
        boolean current = diary != null && item.id().equals("idea_" + diary.focus());
        // The first row and the focused idea get a star, rows 1 and 2 get numbers such as 1. and
        // 2., and the rest get a bullet.
        MutableComponent marker = Component.literal(index == 0 || current ? "★ " : index <= 2 ? (index + ". ") : "• ");
        Component title = marker.append(chapterTitle(item));
        Component message = index == topicIndex ? title.copy().withStyle(ChatFormatting.YELLOW) : title;
        // Only replaces the label and tooltip when the text differs, avoiding a new tooltip every
        // frame.
        if (!message.equals(button.getMessage())) { button.setMessage(message); button.setTooltip(net.minecraft.client.gui.components.Tooltip.create(chapterTitle(item))); }
      }
    }
    // Widgets exist only after init(), so their state is skipped until then.
    if (listUp != null) {
      buildPreview.visible = chapter.id().equals("building_examples") || chapter.id().equals("community_creations") || chapter.id().equals("contextual_tutorial");
      buildPreview.setMessage(Component.translatable(chapter.id().equals("contextual_tutorial") ? "context_tutorial.braritec_rpg.title"
        : chapter.id().equals("community_creations") ? "community.braritec_rpg.open" : "paths.braritec_rpg.blueprint.open"));
      quickButton.active = expanded;
      detailsButton.active = !expanded;
      // Journal-backed chapters have a single text form, so only the other chapters get the
      // quick/details pair.
      boolean leaf = !java.util.Set.of("empty", "rules", "diary", "objective", "discoveries", "campaigns", "herbarium", "archaeology", "fossils", "draconic", "heraldry").contains(chapter.id()) && !chapter.id().startsWith("idea_");
      detailsButton.visible = leaf;
      quickButton.visible = leaf;
      listUp.active = listOffset > 0;
      listDown.active = listOffset + listCapacity() < topics.size();
      previousText.active = textPage > 0;
      nextText.active = textPage + 1 < textPages();
      diaryTab.active = !diaryMode;
      libraryTab.active = diaryMode;
      ContextJournalPayload diary = JournalClientState.context();
      ContextJournalPayload.Entry idea = selectedIdea();
      boolean diaryTopic = chapter.id().equals("diary");
      // Journal actions show only in the journal tab; the diary chapter shows restore alone, and
      // it is active only while some entries are hidden.
      follow.visible = readGuide.visible = diaryMode && idea != null;
      hide.visible = diaryMode && (idea != null || diaryTopic);
      follow.active = readGuide.active = idea != null && diary != null;
      hide.active = diary != null && (idea != null || diary.hidden() > 0);
      follow.setMessage(diaryText(idea != null && diary != null && diary.focus().equals(idea.id()) ? "unfollow" : "follow"));
      follow.setTooltip(net.minecraft.client.gui.components.Tooltip.create(diaryText("follow_help")));
      hide.setMessage(diaryText(diaryTopic ? "restore" : "hide"));
      hide.setTooltip(net.minecraft.client.gui.components.Tooltip.create(diaryText(diaryTopic ? "restore_help" : "hide_help")));
      readGuide.setTooltip(net.minecraft.client.gui.components.Tooltip.create(diaryText("guide_help")));
      // The rules chapter reuses the three journal buttons for mode, permissions and review,
      // overriding the state set above.
      if (chapter.id().equals("rules")) {
        follow.visible = hide.visible = readGuide.visible = true;
        follow.active = hide.active = readGuide.active = diary != null;
        follow.setMessage(Component.translatable("help.braritec_rpg.rules.mode"));
        hide.setMessage(Component.translatable("help.braritec_rpg.rules.permissions"));
        readGuide.setMessage(Component.translatable("help.braritec_rpg.rules.review"));
        follow.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("help.braritec_rpg.rules.mode_help")));
        hide.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("help.braritec_rpg.rules.permissions_help")));
        readGuide.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("help.braritec_rpg.rules.review_help")));
      } else readGuide.setMessage(diaryText("guide"));
    }
  }


  /**
   * Clearing cachedChapter forces refresh() to rebuild the text even if nothing else changed.
   */
  private void reading(boolean complete) { expanded = complete; textPage = 0; cachedChapter = null; refresh(); }

  private Component document(Chapter chapter) {
    // Placeholder chapter used when the search leaves no topics.
    if (chapter.id().equals("empty")) return Component.translatable("help.braritec_rpg.no_matches");
    if (chapter.id().equals("rules")) {
      ContextJournalPayload diary = JournalClientState.context();
      // Shows the server_rules entry flattened to plain text, or a waiting text until journal data
      // arrives.
      return diary == null ? diaryText("waiting") : diary.entries().stream()
        .filter(entry -> entry.id().equals("server_rules")).<Component>map(entry -> Component.literal(entry.body().getString())).findFirst()
        .orElse(diaryText("waiting"));
    }
    if (chapter.id().equals("diary") || chapter.id().startsWith("idea_")) {
      ContextJournalPayload diary = JournalClientState.context();
      ContextJournalPayload.Entry idea = selectedIdea();
      Component body = diary == null ? diaryText("waiting") : chapter.id().equals("diary") ? diary.overview()
        : idea == null ? diaryText("waiting") : idea.body();
      return Component.empty().append(chapterTitle(chapter).copy().withStyle(ChatFormatting.GOLD)).append("\n\n").append(body);
    }
    // Journal section chapters get a gold title and the section text held by JournalClientState.
    if (java.util.Set.of("objective", "discoveries", "campaigns", "herbarium", "archaeology", "fossils", "draconic", "heraldry").contains(chapter.id()))
      return Component.empty()
        .append(Component.translatable(chapter.key("title")).withStyle(ChatFormatting.GOLD))
        .append("\n\n").append(JournalClientState.section(chapter.id()));
    // Library chapters start with a bold title colored with the same brown as the scrollbar thumb.
    MutableComponent body = Component.empty()
      .append(chapterTitle(chapter).copy().withStyle(style ->
        style.withColor(0xFF493819).withBold(true)))
      .append("\n\n");
    if (expanded) {
      // Dynamic chapters show a server-sent document from the journal payload, with the waiting
      // text until it is received.
      if (dev.braritec.rpg.help.HelpDocumentKeys.DYNAMIC.contains(chapter.id())) {
        ContextJournalPayload diary = JournalClientState.context();
        body.append(diary == null ? diaryText("waiting") : diary.documents().getOrDefault(chapter.id(), diaryText("waiting")));
      } else {
        body.append(Component.translatable(chapter.key("details")));
      }
    } else {
      Component action = chapter.id().equals("aurora_harbor")
        ? dev.braritec.rpg.official.aurora.AuroraHarbor.text("approach")
        : Component.translatable(chapter.key("action"));
      Component summary = chapter.id().equals("aurora_harbor")
        ? dev.braritec.rpg.official.aurora.AuroraHarbor.text("edition")
        : Component.translatable(chapter.key("summary"));
      body.append(action);
      // The summary is skipped when blank or identical to the action text, so the same sentence
      // never shows twice.
      if (!summary.getString().isBlank() && !summary.getString().equals(action.getString()))
        body.append("\n\n").append(summary);
    }
    return body;
  }

  /**
   * Rows are 22 pixels tall after 121 pixels of header and footer: at panelHeight 360 this gives
   * (360 - 121) / 22 = 10 buttons, never fewer than 1.
   */
  private int listCapacity() { return Math.max(1, (panelHeight() - 11 * 11) / 22); }
  /**
   * Lines are 9 pixels apart in a pane 120 pixels shorter than the panel: at 360 this gives 240 /
   * 9 = 26 lines.
   */
  private int linesPerPage() { return Math.max(1, (panelHeight() - 120) / 9); }
  /**
   * Ceiling division with a minimum of one page: 53 lines at 26 per page gives (53 + 25) / 26 = 3
   * pages, and no lines gives 1.
   */
  private int textPages() { return Math.max(1, (lines.size() + linesPerPage() - 1) / linesPerPage()); }
  /**
   * Scrolls the index just enough to show the selection: with capacity 10, offset 0 and topicIndex
   * 12, the offset becomes 3.
   */
  private void revealSelected() {
    if (topicIndex < listOffset) listOffset = topicIndex;
    if (topicIndex >= listOffset + listCapacity()) listOffset = topicIndex - listCapacity() + 1;
  }
  public void showTopic(String topicId) {
    // Clears the search so the wanted topic can't be filtered out; setting the box value also runs
    // its responder.
    topicId = dev.braritec.rpg.help.HelpIndex.canonical(topicId);
    query = "";
    if (search != null) search.setValue("");
    // Diary, rules and idea topics live in the journal tab, so the tab is switched to match before
    // searching the list.
    boolean wanted = topicId.equals("diary") || topicId.equals("rules") || topicId.startsWith("idea_");
    if (wanted != diaryMode) mode(wanted);
    refresh();
    // An id missing from the list leaves the current selection unchanged.
    for (int index = 0; index < topics.size(); index++) {
      if (topics.get(index).id().equals(topicId)) { selectTopic(index); revealSelected(); refresh(); return; }
    }
  }
  /**
   * Out-of-range indices are ignored; picking the current chapter again keeps its page and detail
   * mode.
   */
  private void selectTopic(int index) {
    if (index < 0 || index >= topics.size()) return;
    if (topicIndex != index) {
      topicIndex = index;
      textPage = 0;
      expanded = false;
    }
    refresh();
    triggerImmediateNarration(true);
  }
  /**
   * Clamped so the last window stays full: with 15 topics and capacity 10, the offset stays
   * between 0 and 5.
   */
  private void scrollIndex(int difference) { listOffset = Math.clamp(listOffset + difference, 0, Math.max(0, topics.size() - listCapacity())); refresh(); }
  private void changeText(int difference) { textPage = Math.clamp(textPage + difference, 0, textPages() - 1); refresh(); triggerImmediateNarration(true); }
  @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
    // Wheel input over the index or text area is consumed; left of contentLeft it scrolls the
    // index, otherwise it turns pages, with wheel up going back.
    if (vertical != 0 && mouseX >= left() && mouseX < left() + panelWidth() && mouseY >= top() + 66 && mouseY < top() + panelHeight() - 27) {
      if (mouseX < contentLeft()) scrollIndex(vertical > 0 ? -1 : 1); else changeText(vertical > 0 ? -1 : 1);
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
  }
  /** Narra únicamente la página visible. */
  @Override public Component getNarrationMessage() {
    // Rebuilds the visible page as text by walking each line's code points, one line per row.
    StringBuilder page = new StringBuilder();
    int start = textPage * linesPerPage();
    int end = Math.min(lines.size(), start + linesPerPage());
    for (int index = start; index < end; index++) {
      lines.get(index).accept((position, style, codePoint) -> { page.appendCodePoint(codePoint); return true; });
      page.append('\n');
    }
    return Component.empty().append(title).append("\n").append(page.toString());
  }
  @Override public void tick() {
    super.tick();
    if (minecraft == null || minecraft.getConnection() == null) return;
    // A document is wanted only in the library tab, in details mode, with a dynamic chapter
    // selected; otherwise the target is empty, meaning none.
    String desired = diaryMode || !expanded || topics.isEmpty() || !dev.braritec.rpg.help.HelpDocumentKeys.DYNAMIC.contains(topics.get(topicIndex).id())
      ? "" : topics.get(topicIndex).id();
    // A changed target is sent at once; an unchanged non-empty target is sent again every 40
    // ticks, and the heartbeat counter only advances while a document is wanted.
    if (!desired.equals(requestedDocument) || !desired.isEmpty() && ++documentHeartbeat >= 40) {
      minecraft.getConnection().sendCommand("rpgjournal document " + (desired.isEmpty() ? "none" : desired));
      requestedDocument = desired;
      documentHeartbeat = 0;
    }
  }
  @Override public void onClose() {
    if (minecraft != null) {
      // Tells the server to stop sending a document only if one was requested.
      if (!requestedDocument.isEmpty() && minecraft.getConnection() != null)
        minecraft.getConnection().sendCommand("rpgjournal document none");
      minecraft.setScreenAndShow(parent);
    }
  }
  @Override public boolean isPauseScreen() { return false; }

  /**
   * Draws the panel and then a parchment-colored area behind the text pane.
   */
  @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    extractTransparentBackground(graphics);
    VanillaPanels.panel(graphics, left(), top(), panelWidth(), panelHeight());
    graphics.fill(contentLeft() - 5, top() + 50, left() + panelWidth() - 7, top() + panelHeight() - 53, 0xFFE8DDB5);
  }

  /**
   * Refreshing every frame picks up journal and server document changes without an explicit event.
   */
  @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    refresh();
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    VanillaPanels.centered(graphics, font, title, width / 2, top() + 10, 0xFF303030);
    Component quickHelp = Component.translatable("help.braritec_rpg.text_page", textPage + 1, textPages());
    VanillaPanels.centered(graphics, font, quickHelp, contentLeft() + contentWidth() / 2, top() + panelHeight() - 60, 0xFF505050);
    // The scrollbar is drawn only when the index overflows; with capacity 10 the track is 218
    // pixels, and for 20 topics the thumb is 218 * 10 / 20 = 109 pixels high, moving (218 - 109) *
    // listOffset / 10 down.
    if (topics.size() > listCapacity()) {
      int trackY = top() + 66, trackHeight = listCapacity() * 22 - 2, thumb = Math.max(8, trackHeight * listCapacity() / topics.size());
      int thumbY = (trackHeight - thumb) * listOffset / (topics.size() - listCapacity());
      graphics.fill(left() + indexWidth() - 6, trackY, left() + indexWidth() - 3, trackY + trackHeight, 0xFF505050);
      graphics.fill(left() + indexWidth() - 6, trackY + thumbY, left() + indexWidth() - 3, trackY + thumbY + thumb, 0xFF493819);
    }
    int start = textPage * linesPerPage(), end = Math.min(lines.size(), start + linesPerPage());
    // Draws only the current page's lines, starting at top + 52 and 9 pixels apart, matching
    // linesPerPage().
    for (int index = start; index < end; index++) graphics.text(font, lines.get(index), contentLeft(), top() + 52 + (index - start) * 9, 0xFF303030, false);
  }

  /**
   * The panel is at most 600 by 360 and keeps a 6-pixel margin on each side of smaller screens.
   */
  private int panelWidth() { return Math.max(1, Math.min(600, width - 12)); }
  private int panelHeight() { return Math.max(1, Math.min(360, height - 12)); }
  /**
   * The index takes a third of the panel, clamped between 100 and 174 pixels.
   */
  private int indexWidth() { return Math.max(100, Math.min(174, panelWidth() / 3)); }
  private int contentLeft() { return left() + indexWidth() + 10; }
  /**
   * The text pane gets the rest, minus 24 pixels of padding, and never less than 1.
   */
  private int contentWidth() { return Math.max(1, panelWidth() - indexWidth() - 24); }
  private int left() { return (width - panelWidth()) / 2; }
  private int top() { return (height - panelHeight()) / 2; }
}
