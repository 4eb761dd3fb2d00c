/*
 * Browses community creations listed by the server through CreationClient, with a search box, a
 * paged category side bar, filters and a two-column grid of cards. init rebuilds every widget from
 * the current fields, and it calls load when no list is held or the grid capacity has changed.
 * load sends a "list" request, and its callback stores the entries and recovery arrays, then
 * rebuilds the widgets only while this screen is still shown. tick retries loads that were refused
 * or left unsettled after a short countdown. Rendering gathers every card's block thumbnail into
 * one shared preview state drawn inside the grid area.
 */
package dev.braritec.rpg.client.help;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.braritec.rpg.building.community.CreationModel;
import dev.braritec.rpg.building.community.CreationRuntime;
import dev.braritec.rpg.client.help.BuildPreviewScreen.PreviewCell;
import dev.braritec.rpg.client.ui.ContextDetailsScreen;
import dev.braritec.rpg.client.ui.FunctionTabButton;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.industry.mixin.BuildPreviewGraphicsAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CommunityGalleryScreen extends CreationCanvas {
    private final Screen parent;
    private String query = "";
    /**
     * An empty string means no filter. An empty category is the "all" tab.
     */
    private String category = "", difficulty = "", size = "", material = "";
    /**
     * A key suffix appended to "status." for the notice text. It is replaced by the status of each
     * accepted reply.
     */
    private String status = "loading";
    /**
     * page is zero-based and is sent as it is. categoryPage picks which group of side-bar rows is
     * shown.
     */
    private int page, categoryPage;
    /**
     * These hold the last accepted list reply. Only the first recovery object is ever offered,
     * through the recover button.
     */
    private JsonArray entries = new JsonArray(), recovery = new JsonArray();
    /**
     * True while a request is in flight or after a settled reply. False lets tick retry.
     */
    private boolean loaded;
    /**
     * requestedCapacity is the card count sent with the last load, so init can reload after a
     * resize changes the grid. retryAt counts ticks before tick retries.
     */
    private int requestedCapacity = -1, retryAt;
    private EditBox search;
    private Button notice;
    /**
     * The empty first element is the "all" tab.
     */
    private static final List<String> CATEGORIES = List.of("", "redstone", "decoration", "homes",
            "farms", "transport", "stations", "workshops", "colonies", "landscaping", "adventures");

    public CommunityGalleryScreen(Screen parent) {
        super(text("title"));
        this.parent = parent;
    }

    static Component text(String key, Object... args) {
        return CreationRuntime.text(key, args);
    }

    @Override
    protected void init() {
        super.init();
        // Keeps typed but unsubmitted text across rebuildWidgets, because the old box is
        // discarded. On the first init search is null, so the last submitted query is used.
        String draft = search == null ? query : search.getValue();
        // The side bar is a fifth of the width, kept between 94 and 142. For example, width 480
        // gives 96.
        int side = Math.clamp(width / 5, 94, 142);
        search = addRenderableWidget(new EditBox(font, side + 14, 30, Math.max(80,
                width - side - 180), 20, text("search")));
        search.setMaxLength(80);
        search.setValue(draft);
        search.setHint(text("search"));
        addRenderableWidget(Button.builder(text("search"), b -> {
            // Only submitting copies the box into query. The request then starts again from the
            // first page.
            query = search.getValue();
            page = 0;
            load();
        }).bounds(width - 82, 30, 70, 20).build());
        addRenderableWidget(Button.builder(text("filters"), b -> minecraft.setScreenAndShow(
                new CreationFiltersScreen(this, difficulty, size, material, (newDifficulty,
                newSize, newMaterial) -> {
                    // The filter callback only clears loaded and does not request. The next tick
                    // or init on return makes the request.
                    difficulty = newDifficulty;
                    size = newSize;
                    material = newMaterial;
                    page = 0;
                    loaded = false;
                }))).bounds(width - 156, 30, 70, 20).build());
        int row = 22;
        // Rows that fit above the bottom buttons, with at least one. For example, height 300 gives
        // 175 / 22 = 7 rows.
        int sideRows = Math.max(1, (height - 125) / row);
        categoryPage = Math.min(categoryPage, (CATEGORIES.size() + sideRows - 1) / sideRows - 1);
        // Shows only the slice of CATEGORIES for the current categoryPage, stopping at the end of
        // the list.
        for (int n = 0; n < sideRows && categoryPage * sideRows + n < CATEGORIES.size(); n++) {
            String c = CATEGORIES.get(categoryPage * sideRows + n);
            addRenderableWidget(new FunctionTabButton(8, 30 + n * row, side - 4,
                    text(c.isEmpty() ? "all" : "category." + c), () -> category.equals(c),
                    b -> { query = search.getValue(); category = c; page = 0; load(); }));
        }
        addRenderableWidget(Button.builder(text("categories"), b -> {
            // Cycles through ceil(11 / sideRows) pages. With 7 rows that is 2 pages, wrapping back
            // to 0.
            categoryPage = (categoryPage + 1) % ((CATEGORIES.size() + sideRows - 1) / sideRows);
            rebuildWidgets();
        }).bounds(8, height - 54, side - 4, 20).build());
        // Cards are laid out in two columns, with rows 48 pixels apart starting at y 62. Card n
        // goes to column n % 2 and row n / 2.
        int capacity = capacity(), columns = 2;
        int cardWidth = Math.max(88, (width - side - 34) / columns);
        for (int n = 0; n < capacity && n < entries.size(); n++) {
            int index = n;
            JsonObject entry = entries.get(n).getAsJsonObject();
            addRenderableWidget(new Card(side + 14 + (n % columns) * (cardWidth + 4),
                    62 + n / columns * 48, cardWidth, entry, b -> detail(index)));
        }
        // The label may be cut, so pressing the notice opens a details screen with the full status
        // text. tick refreshes the label.
        notice = addRenderableWidget(Button.builder(text("status." + status),
                b -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, text("details"),
                        text("status." + status))))
                .bounds(side + 14, height - 52, width - side - 28, 18)
                .tooltip(Tooltip.create(text("status." + status))).build());
        int y = height - 28;
        int w = Math.max(24, (width - side - 32) / 5);
        addRenderableWidget(Button.builder(text("previous"), b -> { if (page > 0) { --page; load(); }})
                .bounds(side + 12, y, w, 20).build()).active = page > 0;
        // Next is enabled only when the current page came back full, so a short page counts as the
        // last one.
        addRenderableWidget(Button.builder(text("next"), b -> { ++page; load(); })
                .bounds(side + 14 + w, y, w, 20).build()).active = entries.size() == capacity();
        addRenderableWidget(Button.builder(text("save"), b -> minecraft.setScreenAndShow(
                new CreationEditorScreen(this))).bounds(side + 16 + w * 2, y, w, 20).build());
        addRenderableWidget(Button.builder(text("import"), b -> minecraft.setScreenAndShow(
                new CreationEditorScreen(this, true))).bounds(side + 18 + w * 3, y, w, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(side + 20 + w * 4, y, w, 20).build());
        addRenderableWidget(Button.builder(text("project"), b -> minecraft.setScreenAndShow(
                new CreationProjectScreen(this))).bounds(8, height - 78, side - 4, 20).build());
        if (!recovery.isEmpty())
            addRenderableWidget(Button.builder(text("recover"), b -> recovery())
                    .bounds(8, height - 28, side - 4, 20).build());
        // This reads as (!loaded && retryAt <= 0) || capacity changed. The first init always loads
        // because requestedCapacity starts at -1.
        if (!loaded && retryAt <= 0 || requestedCapacity != capacity()) load();
    }

    @Override
    public Component getNarrationMessage() {
        // Spoken text gives the category, the query with page and entry count, and the status.
        return title.copy().append(". ").append(text(category.isEmpty() ? "all" : "category." + category))
                .append(". ").append(Component.translatable(
                        "identity.braritec_rpg.library.selection", query, page + 1, entries.size()))
                .append(". ").append(text("status." + status));
    }

    public void invalidate() { loaded = false; }
    /**
     * Two cards for each 48-pixel row, clamped between 2 and 12. For example, height 300 gives 188
     * / 48 = 3 rows, so 6 cards.
     */
    private int capacity() { return Math.min(12, Math.max(2, (height - 112) / 48 * 2)); }
    /**
     * Joins every input that shapes a list request. load compares it inside the callback to drop
     * replies for a selection that has since changed.
     */
    private String selection() {
        return query + "\n" + category + "/" + difficulty + "/" + size + "/" + material + "/" + page
                + "/" + capacity();
    }

    private void load() {
        // While another request is pending, the screen waits 6 ticks and then lets tick try again.
        if (CreationClient.busy()) { loaded = false; status = "busy"; retryAt = 6; return; }
        // Marked loaded before the reply arrives, so tick does not resend while waiting.
        loaded = true;
        status = "loading";
        requestedCapacity = capacity();
        String expected = selection();
        JsonObject q = new JsonObject();
        q.addProperty("query", query);
        q.addProperty("category", category);
        q.addProperty("page", page);
        q.addProperty("capacity", requestedCapacity);
        q.addProperty("difficulty", difficulty);
        q.addProperty("size", size);
        q.addProperty("material", material);
        CreationClient.request("list", q, doc -> {
            // If the search, filters, page or size changed meanwhile, the reply is dropped and a
            // reload is scheduled 3 ticks later.
            if (!expected.equals(selection())) { loaded = false; retryAt = 3; return; }
            status = doc.get("status").getAsString();
            JsonObject data = doc.getAsJsonObject("data");
            // A reply without entries keeps the current list when the status is "busy" or
            // "starting". Any other such status clears both arrays.
            if (data.has("entries")) {
                entries = data.getAsJsonArray("entries");
                recovery = data.getAsJsonArray("recovery");
            } else if (!status.equals("busy") && !status.equals("starting")) {
                entries = new JsonArray(); recovery = new JsonArray();
            }
            // "busy" or "starting" leaves loaded false, so tick retries after 6 ticks.
            loaded = !status.equals("busy") && !status.equals("starting");
            retryAt = 6;
            // If a child screen is open, the screen is not rebuilt. init runs on return and shows
            // the new entries.
            if (minecraft.gui.screen() == this) rebuildWidgets();
        });
    }

    @Override public void tick() {
        if (notice != null) CreationNotice.update(notice, font, text("status." + status));
        // The comparison uses the value before the decrement. With retryAt 6, load runs on the
        // seventh unloaded tick.
        if (!loaded && retryAt-- <= 0) load();
    }
    /**
     * Requests the full record for the card's id. CommunityCreationScreen opens only if this
     * screen is still shown and the reply has a design; otherwise the reply status is shown.
     */
    private void detail(int index) {
        JsonObject data = new JsonObject();
        data.add("id", entries.get(index).getAsJsonObject().get("id"));
        CreationClient.request("detail", data, doc -> {
            if (minecraft.gui.screen() == this && doc.getAsJsonObject("data").has("design"))
                minecraft.setScreenAndShow(new CommunityCreationScreen(this, doc.getAsJsonObject("data")));
            else status = doc.get("status").getAsString();
        });
    }
    private void recovery() {
        if (!recovery.isEmpty()) minecraft.setScreenAndShow(
                new CreationRecoveryScreen(this, recovery.get(0).getAsJsonObject()));
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float dt) {
        CreationNotice.background(g, width, height);
        super.extractRenderState(g, mx, my, dt);
        g.centeredText(font, title, width / 2, 10, 0xFFEADFC3);
        // The summary line repeats the side-bar width formula from init so it lines up with the
        // grid.
        VanillaPanels.fitted(g, font, Component.translatable("identity.braritec_rpg.library.selection",
                query, page + 1, entries.size()), Math.clamp(width / 5, 94, 142) + 14, 52,
                width - Math.clamp(width / 5, 94, 142) - 28, 0xFFBDCDBB, mx, my);
        int side = Math.clamp(width / 5, 94, 142), x = side + 14, y = 62;
        int w = Math.max(1, width - x - 12), h = Math.max(1, height - y - 60);
        ScreenRectangle viewport = new ScreenRectangle(x, y, w, h);
        // One fixed view is shared by all cards: 210 degrees about X, then -45 degrees about Y.
        Quaternionf orientation = new Quaternionf().rotationX((float) Math.toRadians(210))
                .rotateY((float) Math.toRadians(-45));
        ArrayList<PreviewCell> cells = new ArrayList<>();
        // Only visible cards contribute. All their cells go into a single preview state clipped to
        // the grid viewport.
        for (var child : children()) if (child instanceof Card card && card.visible)
            card.appendThumbnail(cells, x + w / 2f, y + h / 2f, orientation);
        if (!cells.isEmpty()) ((BuildPreviewGraphicsAccessor) g).forest$previewRenderState()
                .addPicturesInPictureState(new BuildPreviewScreen.PlanState(cells, orientation,
                        x, y, x + w, y + h, 1f, viewport, viewport));
    }

    private static final class Card extends Button {
        private final JsonObject entry;
        private List<PreviewCell> cells;

        private void appendThumbnail(List<PreviewCell> target, float centreX, float centreY,
                Quaternionf orientation) {
            JsonArray size = entry.getAsJsonArray("size");
            double sx = size.get(0).getAsDouble(), sy = size.get(1).getAsDouble(), sz = size.get(2).getAsDouble();
            // Scales the model to fit about 36 pixels wide and 34 tall, never below 0.2. For size
            // 4,4,4: min(36 / 5.658 = 6.36, 34 / 6.293 = 5.40) gives 5.40.
            float unit = (float) Math.max(0.2, Math.min(36 / (0.7072 * (sx + sz)),
                    34 / (0.8661 * sy + 0.3536 * (sx + sz))));
            // Meshes are built once per card and cached. Later frames only re-offset them.
            if (cells == null) {
                ArrayList<PreviewCell> prepared = new ArrayList<>();
                for (JsonElement value : entry.getAsJsonArray("thumbnail")) {
                    JsonArray c = value.getAsJsonArray();
                    // A thumbnail cell holds the position at 0 to 2, a block state string at 4,
                    // and optional X/Y/Z scales at 5 to 7 when there are at least 8 values. Cells
                    // with fewer than 5 values are skipped.
                    if (c.size() < 5) continue;
                    BlockState state = CreationModel.state(c.get(4).getAsString());
                    float dx = c.size() >= 8 ? c.get(5).getAsFloat() : 1f;
                    float dy = c.size() >= 8 ? c.get(6).getAsFloat() : 1f;
                    float dz = c.size() >= 8 ? c.get(7).getAsFloat() : 1f;
                    // Subtracting (size - 1) / 2 on each axis centres the model on its middle
                    // block.
                    prepared.add(new PreviewCell(BuildPreviewScreen.nativeMesh(state, unit * dx,
                            unit * dy, unit * dz), unit * (c.get(0).getAsDouble() - (sx - 1) / 2),
                            unit * (c.get(1).getAsDouble() - (sy - 1) / 2),
                            unit * (c.get(2).getAsDouble() - (sz - 1) / 2)));
                }
                cells = List.copyOf(prepared);
            }
            // The thumbnail anchor sits at (20.5, 21) inside the card, relative to the viewport
            // centre. Rotating by the inverse orientation means the shared rotation later places
            // the model at that screen spot.
            Vector3f offset = new Vector3f(getX() + 20.5f - centreX, getY() + 21 - centreY, 0f);
            new Quaternionf(orientation).conjugate().transform(offset);
            // New cells are created each frame with the offset added, so the cache keeps its
            // centred positions.
            for (PreviewCell c : cells) target.add(new PreviewCell(c.mesh(), c.x() + offset.x,
                    c.y() + offset.y, c.z() + offset.z));
        }

        private static boolean coarse(JsonObject entry) {
            // A coarse flag adds a "≈ " title prefix and an extra tooltip line about thumbnail
            // detail.
            return entry.has("thumbnailCoarse") && entry.get("thumbnailCoarse").getAsBoolean();
        }

        Card(int x, int y, int width, JsonObject entry, OnPress action) {
            // Narration speaks the title without the prefix, then the author and the review state.
            super(x, y, width, 42, Component.literal((coarse(entry) ? "≈ " : "")
                    + entry.get("title").getAsString()), action, b -> Component.literal(
                            entry.get("title").getAsString()).append(". ")
                    .append(entry.get("author").getAsString()).append(". ")
                    .append(text("review." + entry.get("review").getAsString().toLowerCase(Locale.ROOT))));
            this.entry = entry;
            MutableComponent hint = getMessage().copy().append("\n").append(entry.get("author")
                            .getAsString()).append("\n")
                    .append(text("review." + entry.get("review").getAsString().toLowerCase(Locale.ROOT)));
            if (coarse(entry)) hint.append("\n").append(Component.translatable(
                    "mastery.braritec_rpg.library.thumbnail_lod"));
            setTooltip(Tooltip.create(hint));
        }

        @Override
        protected void extractContents(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float dt) {
            int x = getX(), y = getY(), w = getWidth();
            VanillaPanels.panel(g, x, y, w, 42);
            if (isHoveredOrFocused()) g.outline(x + 1, y + 1, w - 2, 40, 0xFFB69B65);
            Font font = Minecraft.getInstance().font;
            // Text starts at x + 42, to the right of the thumbnail, and is cut to the card width
            // minus 46.
            g.text(font, font.plainSubstrByWidth(getMessage().getString(), Math.max(8, w - 46)),
                    x + 42, y + 8, 0xFF222C23, false);
            // Maps the review state to a short marker. Unknown values show as "[+]".
            String state = switch (entry.get("review").getAsString()) {
                case "REVIEW" -> "[?] ";
                case "DRAFT" -> "[D] ";
                case "WITHDRAWN" -> "[X] ";
                default -> "[+] ";
            };
            g.text(font, font.plainSubstrByWidth(state + entry.get("author").getAsString(),
                            Math.max(8, w - 46)),
                    x + 42, y + 25, 0xFF40503C, false);
        }
    }

    /**
     * Clearing the pending request means its callback is never delivered after leaving.
     */
    @Override public void onClose() { CreationClient.close(); minecraft.setScreenAndShow(parent); }
}
