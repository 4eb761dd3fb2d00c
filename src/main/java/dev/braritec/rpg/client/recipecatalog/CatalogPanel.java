/*
 * Draws a recipe catalogue beside a recipe-book menu. With nothing selected it lists registry
 * items that match a normalized search string. Once an item is chosen, it asks the server through
 * a pluggable sender for one page of recipes that make or use that item, and draws the returned
 * entry with the player's ingredient stock. The static fields are shared by every panel: receive
 * accepts a response only when it matches the last issued request on the current connection, and
 * tick adopts it when serial, menu, item and mode still match. position must run before click,
 * key, render or the controller methods, because it builds the widgets.
 */
package dev.braritec.rpg.client.recipecatalog;

import dev.braritec.rpg.client.crafting.ConnectedCraftingClient;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.recipecatalog.CatalogProtocol;
import dev.braritec.rpg.recipecatalog.IngredientAllocation;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

public final class CatalogPanel {
  private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("textures/gui/recipe_book.png");

  /**
   * The default rejects every request, so tick reports missing_server until a real sender is
   * installed.
   */
  private static Predicate<CatalogProtocol.Request> sender = r -> false;
  /**
   * Last response accepted by receive; tick copies it into the instance only if it still matches
   * the current query.
   */
  private static CatalogProtocol.Response latest;
  /**
   * Request most recently sent; receive matches replies against it, and it is cleared whenever a
   * query is reset, so late replies to an old query are dropped.
   */
  private static CatalogProtocol.Request issued;
  /**
   * Connection that issued and latest belong to, compared by reference; tick clears both when it
   * changes.
   */
  private static Object connection;
  /**
   * Serial counter shared by all panels; tick stops at Integer.MAX_VALUE with a query_limit error
   * instead of wrapping.
   */
  private static int nextSerial;

  public static void sender(final Predicate<CatalogProtocol.Request> value) {
    sender = value;
  }

  /**
   * The page is not compared, so any page of the issued query is accepted; tick then takes the
   * server's page as recipePage.
   */
  public static void receive(final CatalogProtocol.Response value) {
    final var request = issued;
    if (connection != Minecraft.getInstance().getConnection()
        || request == null
        || value.menu() != request.menu()
        || value.serial() != request.serial()
        || value.item() != request.item()
        || value.uses() != request.uses())
      return;
    latest = value;
  }

  private final Minecraft client;
  private final RecipeBookMenu menu;
  private EditBox search;
  private Button craft;
  private Button catalogue;
  private Button back;
  private Button obtain;
  private Button usesButton;
  private Button previous;
  private Button next;
  /**
   * x starts at Integer.MIN_VALUE so the first position call never takes the early return and
   * always builds the widgets. item -1 means list mode with no selection, and serial -1 means this
   * instance has no request in flight.
   */
  private int x = Integer.MIN_VALUE, y, listPage, item = -1, recipePage, serial = -1, waitTicks;
  /**
   * uses selects between recipes that consume the item (true) and recipes that produce it (false);
   * pending marks a request waiting for waitTicks to run out.
   */
  private boolean active, uses = true, pending;
  private String error = "", filter = "";
  /**
   * Index into controls(): 0 craft, 1 catalogue, 2 search, 3 back, 4 obtain, 5 uses, 6 previous, 7
   * next; -1 means no panel control has focus.
   */
  private int focusedControl = -1;
  /**
   * responseWait counts ticks left before a timeout; the pointer position is kept for fitted text
   * drawn later in the frame.
   */
  private int responseWait, pointerX, pointerY;
  private List<ItemStack> items = List.of();
  /**
   * Earlier selections for the back button; select caps it at 32 by dropping the oldest entry.
   */
  private final ArrayDeque<Selection> history = new ArrayDeque<>();
  private CatalogProtocol.Response response;
  /**
   * Item slots drawn in the last render; clicks, tooltips, narration and controller targets all
   * read this list, so they reflect the previous frame.
   */
  private final List<Hit> hits = new ArrayList<>();

  public CatalogPanel(final Minecraft client, final RecipeBookMenu menu) {
    this.client = client;
    this.menu = menu;
  }

  /** Search box for controller text input; null while the catalogue is hidden. */
  public EditBox controllerField() {
    return active ? search : null;
  }

  /**
   * Returns the search box only while the catalogue is shown and the box has focus.
   */
  public EditBox controllerText() {
    final var field = controllerField();
    return field != null && field.isFocused() ? field : null;
  }

  /** Centers of the usable controls and item slots, for controller pointer targeting. */
  public List<double[]> controllerTargets() {
    final var out = new ArrayList<double[]>();
    // Widgets do not exist until position has run, so no targets are reported before then.
    if (craft == null) return out;
    for (final var b : List.of(craft, catalogue))
      if (b.active) out.add(new double[] {b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0});
    if (active) {
      out.add(new double[] {search.getX() + search.getWidth() / 2.0, search.getY() + search.getHeight() / 2.0});
      // Starts at 3 because craft, catalogue and search were already added above.
      for (var index = 3; index < controls().length; ++index)
        if (focusable(index)) {
          final var b = controls()[index];
          out.add(new double[] {b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0});
        }
      // Adding 9 gives the center of an 18-pixel slot.
      for (final var h : hits) out.add(new double[] {h.x + 9, h.y + 9});
    }
    return out;
  }

  public boolean active() {
    return active;
  }

  public int selectedItem() {
    return item;
  }

  public CatalogProtocol.Response response() {
    return response;
  }

  public EditBox searchBox() {
    return search;
  }

  /**
   * Rebuilds every widget whenever the origin changes, keeping the search text and its focus
   * across the rebuild.
   */
  public void position(final int x, final int y) {
    if (this.x == x && this.y == y) return;
    final var value = search == null ? "" : search.getValue();
    final var focus = search != null && search.isFocused();
    this.x = x;
    this.y = y;
    craft = button("craft", x + 1, y - 18, 70, 16, () -> {
      active = false;
      search.setFocused(false);
    });
    catalogue = button("catalogue", x + 73, y - 18, 73, 16, () -> {
      active = true;
      refreshItems();
      focusControl(2);
    });
    search = new EditBox(client.font, x + 7, y + 5, 133, 16, label("search"));
    search.setMaxLength(80);
    search.setHint(label("search_hint"));
    // The value is restored before the responder is attached, so restoring it does not clear the
    // selection or history.
    search.setValue(value);
    search.setFocused(focus);
    // Any edit returns to page 0 of the list, drops the current selection and history, and
    // refilters the items.
    search.setResponder(s -> {
      filter = normalize(s);
      listPage = 0;
      clearQuery();
      history.clear();
      refreshItems();
      refreshControls();
    });
    back = button("back", x + 7, y + 25, 19, 17, () -> {
      // Pops the previous selection and queries it again; with empty history it returns to the
      // item list and focuses the search box.
      if (!history.isEmpty()) {
        final var s = history.removeLast();
        item = s.item;
        uses = s.uses;
        recipePage = s.page;
        request();
      } else {
        clearQuery();
        focusControl(2);
      }
    });
    obtain = button("obtain", x + 28, y + 25, 55, 17, () -> {
      uses = false;
      recipePage = 0;
      request();
    });
    usesButton = button("uses", x + 85, y + 25, 55, 17, () -> {
      uses = true;
      recipePage = 0;
      request();
    });
    previous = button("previous", x + 7, y + 144, 20, 17, () -> page(-1));
    next = button("next", x + 120, y + 144, 20, 17, () -> page(1));
    refreshItems();
    refreshControls();
    focusControl(focusedControl);
  }

  private static MutableComponent label(final String key, final Object... args) {
    return Component.translatable("recipe_catalog.braritec_rpg." + key, args);
  }

  /**
   * The order fixes the indices used by focusedControl, focusable, cycleFocus and the narration
   * labels.
   */
  private AbstractWidget[] controls() {
    return new AbstractWidget[] {craft, catalogue, search, back, obtain, usesButton, previous, next};
  }
  private int indexOf(final AbstractWidget widget) {
    final var all = controls();
    for (var i = 0; i < all.length; ++i) if (all[i] == widget) return i;
    return -1;
  }
  /**
   * Craft and catalogue are always eligible; the rest need the catalogue to be shown, and back,
   * obtain and uses also need a selected item.
   */
  private boolean focusable(final int index) {
    final var all = controls();
    return index >= 0
        && index < all.length
        && all[index] != null
        && all[index].visible
        && all[index].active
        && (index < 2 || active)
        && (index < 3 || index > 5 || item >= 0);
  }
  /**
   * Clears focus on every widget first, so at most one control is ever focused.
   */
  private void focusControl(final int index) {
    for (final var widget : controls()) if (widget != null) widget.setFocused(false);
    focusedControl = focusable(index) ? index : -1;
    if (focusedControl >= 0) controls()[focusedControl].setFocused(true);
  }
  private boolean cycleFocus(final int direction) {
    // With no focus the start is just outside the array, so the first step lands on the first or
    // last control.
    var start = focusedControl < 0 ? (direction > 0 ? -1 : controls().length) : focusedControl;
    for (var i = start + direction; i >= 0 && i < controls().length; i += direction)
      if (focusable(i)) {
        focusControl(i);
        return true;
      }
    // Running off either end clears focus and returns false, so the caller can move focus out of
    // the panel.
    focusControl(-1);
    return false;
  }

  private void refreshControls() {
    if (craft == null) return;
    craft.active = active;
    catalogue.active = !active;
    obtain.active = uses;
    usesButton.active = !uses;
    // Paging means list pages of 24 items with no selection, and recipe pages otherwise. For
    // example, with 50 items, page 1 has next active (48 < 50) and page 2 does not (72 > 50).
    previous.active = item < 0 ? listPage > 0 : response != null && recipePage > 0;
    next.active = item < 0
        ? (listPage + 1) * 24 < items.size()
        : response != null && recipePage + 1 < response.total();
    // Drops focus from a control that has just become disabled or hidden.
    if (focusedControl >= 0 && !focusable(focusedControl)) focusControl(-1);
  }

  public boolean hasPanelFocus() {
    return focusedControl >= 0 && focusable(focusedControl);
  }

  /**
   * Narrates the panel title, the focused control, the selected item and the lines of every
   * visible slot tooltip, or the loading or error text while no response is present.
   */
  public void narrate(final NarrationElementOutput output) {
    final var body = label("catalogue");
    if (hasPanelFocus())
      body.append(". ")
          .append(label(
              new String[] {"craft", "catalogue", "search", "back", "obtain", "uses", "previous", "next"}
                  [focusedControl]));
    if (item >= 0) {
      body.append(". ")
          .append(BuiltInRegistries.ITEM.byId(item).getDefaultInstance().getHoverName());
      if (response == null) body.append(". ").append(label(error.isEmpty() ? "querying" : error));
      else for (final var hit : hits) for (final var line : hit.text) body.append(". ").append(line);
    }
    output.add(NarratedElementType.TITLE, body);
    output.add(NarratedElementType.USAGE, label("keyboard_help"));
  }

  /**
   * Back, previous and next show a symbol, but the tooltip and narration keep the full translated
   * label. A press focuses the button before its action runs, then refreshes the enabled states.
   */
  private Button button(
      final String text, final int x, final int y, final int w, final int h, final Runnable run) {
    final var caption = label(text);
    final var visible =
        switch (text) {
          case "back" -> Component.literal("←");
          case "previous" -> Component.literal("‹");
          case "next" -> Component.literal("›");
          default -> caption;
        };
    return Button.builder(
            visible,
            b -> {
              focusControl(indexOf(b));
              run.run();
              refreshControls();
            })
        .tooltip(Tooltip.create(caption))
        .createNarration(n -> caption.copy())
        .bounds(x, y, w, h)
        .build();
  }

  /**
   * Expected every client tick; it sends delayed requests, counts the timeout and adopts matching
   * responses.
   */
  public void tick() {
    // Outside this panel's menu, the in-flight query state is dropped, but the selected item and
    // history stay.
    if (client.player == null || client.player.containerMenu != menu) {
      pending = false;
      response = null;
      serial = -1;
      responseWait = 0;
      return;
    }
    // a new connection invalidates any outstanding query
    if (connection != client.getConnection()) {
      connection = client.getConnection();
      latest = null;
      issued = null;
      response = null;
      serial = -1;
      // After reconnecting, the selected item is queried again on the new connection.
      if (item >= 0) request();
    }
    if (!active) return;
    // request() sets waitTicks to 4, so several changes within four ticks end up as a single
    // request.
    if (pending && --waitTicks <= 0) {
      pending = false;
      if (nextSerial == Integer.MAX_VALUE) {
        error = "query_limit";
        return;
      }
      serial = ++nextSerial;
      // The request carries the current page, so paging sends a new query rather than reusing the
      // old response.
      issued = new CatalogProtocol.Request(menu.containerId, serial, item, uses, recipePage);
      if (!sender.test(issued)) {
        issued = null;
        error = "missing_server";
      } else responseWait = 200;
    }
    // The 200-tick timeout only reports an error while no response has arrived.
    if (response == null && responseWait > 0 && --responseWait == 0) error = "query_timeout";
    // Compared against the current fields, so a reply for an item or mode that has since changed
    // is ignored.
    if (latest != null
        && latest.serial() == serial
        && latest.menu() == menu.containerId
        && latest.item() == item
        && latest.uses() == uses) {
      response = latest;
      // The server's page replaces the local one, so the page counter shows what was actually
      // returned.
      recipePage = response.page();
      error = "";
      responseWait = 0;
    }
  }

  /**
   * Resets the query and schedules it; the send happens later in tick, not here.
   */
  private void request() {
    if (item < 0) return;
    response = null;
    latest = null;
    issued = null;
    hits.clear();
    error = "";
    pending = true;
    waitTicks = 4;
    serial = -1;
    responseWait = 0;
  }

  /**
   * Returns to list mode with no query outstanding; history is left for the caller to manage.
   */
  private void clearQuery() {
    item = -1;
    response = null;
    latest = null;
    issued = null;
    pending = false;
    serial = -1;
    responseWait = 0;
    error = "";
    hits.clear();
  }

  /**
   * Recipes changed, so the item list is rebuilt and any open query is sent again.
   */
  public void recipesUpdated() {
    latest = null;
    issued = null;
    response = null;
    hits.clear();
    refreshItems();
    if (item >= 0) request();
  }

  /**
   * input true opens the item in uses mode, false in obtain mode; the current selection is pushed
   * to history first so back can return to it.
   */
  public void select(final ItemStack stack, final boolean input) {
    if (stack.isEmpty()) return;
    if (item >= 0) {
      if (history.size() >= 32) history.removeFirst();
      history.addLast(new Selection(item, uses, recipePage));
    }
    active = true;
    item = BuiltInRegistries.ITEM.getId(stack.getItem());
    uses = input;
    recipePage = 0;
    request();
    refreshControls();
    // Focuses the mode button that is still active, index 4 (obtain) in uses mode or 5 (uses) in
    // obtain mode, so confirming switches mode.
    focusControl(uses ? 4 : 5);
  }

  private void page(final int delta) {
    // The last list page is (size - 1) / 24: 50 items give page 2, and an empty list gives page 0.
    if (item < 0)
      listPage = Math.clamp(listPage + delta, 0, Math.max(0, (items.size() - 1) / 24));
    else if (response != null && response.total() > 0) {
      // Recipe pages are clamped to the total the server reported, and each move queries the new
      // page.
      recipePage = Math.clamp(recipePage + delta, 0, response.total() - 1);
      request();
    }
  }

  /**
   * Rebuilds the whole list: air and items disabled by the level's feature flags (default flags
   * with no level) are removed, the filter matches the normalized name or registry key, and the
   * result is sorted by normalized name.
   */
  private void refreshItems() {
    items = BuiltInRegistries.ITEM.stream()
        .filter(i -> i != Items.AIR)
        .map(Item::getDefaultInstance)
        .filter(s -> s.getItem()
            .isEnabled(client.level == null ? FeatureFlags.DEFAULT_FLAGS : client.level.enabledFeatures()))
        .filter(s -> normalize(s.getHoverName().getString()).contains(filter)
            || normalize(BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).contains(filter))
        .sorted(Comparator.comparing(s -> normalize(s.getHoverName().getString())))
        .toList();
  }

  /**
   * Lower-cases with the root locale, decomposes with NFD and strips combining marks, so "Éclair"
   * becomes "eclair" and searches ignore accents.
   */
  public static String normalize(final String text) {
    return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "");
  }

  public boolean contains(final double mx, final double my) {
    // The area is 147 pixels wide and starts 18 pixels above the origin to include the craft and
    // catalogue tabs.
    return mx >= x && mx < x + 147 && my >= y - 18 && my < y + 166;
  }

  /**
   * Order matters: the tabs work even when the catalogue is hidden; the rest only while it is
   * shown.
   */
  public boolean click(final MouseButtonEvent event, final boolean doubleClick) {
    if (craft.mouseClicked(event, doubleClick) || catalogue.mouseClicked(event, doubleClick))
      return true;
    if (!active) return false;
    if (search.mouseClicked(event, doubleClick)) {
      focusControl(2);
      return true;
    }
    // Back, obtain and uses are only drawn with a selected item, so they only take clicks then.
    if (item >= 0
        && (back.mouseClicked(event, doubleClick)
            || obtain.mouseClicked(event, doubleClick)
            || usesButton.mouseClicked(event, doubleClick))) return true;
    if (previous.mouseClicked(event, doubleClick) || next.mouseClicked(event, doubleClick))
      return true;
    // Clicking a drawn slot selects its item; the right button (1) or button 3, as on the screen's
    // slots, opens it in uses mode, any other in obtain mode.
    for (final var h : hits)
      if (event.x() >= h.x && event.x() < h.x + 18 && event.y() >= h.y && event.y() < h.y + 18) {
        select(h.stack, event.button() == 1 || event.button() == 3);
        return true;
      }
    // Clicks on empty panel space are consumed and clear focus, so they do not reach the screen
    // behind.
    if (contains(event.x(), event.y())) {
      focusControl(-1);
      return true;
    }
    return false;
  }

  public boolean key(final KeyEvent event) {
    refreshControls();
    // Focus moves backwards when either of the two lowest modifier bits is set.
    if (event.isCycleFocus()) return cycleFocus((event.modifiers() & 3) != 0 ? -1 : 1);
    // The focused button handles confirmation itself; the search box is excluded because its
    // confirmation selects the first listed item instead.
    if (focusedControl >= 0 && focusedControl != 2 && event.isConfirmation())
      return controls()[focusedControl].keyPressed(event);
    if (!active) return false;
    if (search.isFocused()) {
      if (event.isEscape()) {
        focusControl(-1);
        // Returns false so the screen still handles the escape after focus is dropped.
        return false;
      } else if (event.isConfirmation() && item < 0 && !items.isEmpty()) {
        // Opens the first item on the current list page in obtain mode.
        select(items.get(listPage * 24), false);
        return true;
      } else search.keyPressed(event);
      // Every other key goes to the search box and is consumed while it has focus.
      return true;
    }
    // Shortcut key 8 triggers back through a synthetic click inside the button.
    if (event.shortcutKey() == 8 && item >= 0) {
      back.mouseClicked(new MouseButtonEvent(back.getX() + 2, back.getY() + 2, new MouseButtonInfo(0, 0)), false);
      return true;
    }
    if (!event.isLeft() && !event.isRight()) return false;
    // Left and right arrows page the list or the recipes.
    page(event.isRight() ? 1 : -1);
    return true;
  }

  public boolean character(final CharacterEvent e) {
    return active && search.isFocused() && search.charTyped(e);
  }

  public boolean preedit(final PreeditEvent e) {
    return active && search.isFocused() && search.preeditUpdated(e);
  }

  public boolean capturesInput() {
    return active && search.isFocused();
  }

  /**
   * Negative scroll deltas page forward, positive ones page back.
   */
  public boolean scroll(final double mx, final double my, final double delta) {
    if (delta == 0 || !active || !contains(mx, my)) return false;
    page(delta < 0 ? 1 : -1);
    return true;
  }

  /**
   * Must run before click and tooltip in a frame, because it rebuilds hits from scratch.
   */
  public void render(
      final GuiGraphicsExtractor g, final int mx, final int my, final float partial) {
    pointerX = mx;
    pointerY = my;
    refreshControls();
    craft.extractRenderState(g, mx, my, partial);
    catalogue.extractRenderState(g, mx, my, partial);
    if (!active) return;
    g.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, x, y, 1.0F, 1.0F, 147, 166, 256, 256);
    hits.clear();
    search.extractRenderState(g, mx, my, partial);
    if (item < 0) {
      // Lays out six columns and four rows with 22-pixel horizontal and 24-pixel vertical steps;
      // item i = 7 lands in column 1, row 1.
      for (var i = 0; i < 24 && listPage * 24 + i < items.size(); ++i) {
        final var s = items.get(listPage * 24 + i);
        slot(g, s, x + 9 + i % 6 * 22, y + 30 + i / 6 * 24, List.of(s.getHoverName(), label("item_controls")));
      }
      text(g, label("search_controls"), x + 8, y + 128, 0xff404040);
      text(g, label("inventory_controls"), x + 8, y + 137, 0xff404040);
      // The page count rounds up and is at least 1: 50 items show "/ 3", and an empty list shows
      // "1 / 1".
      text(g, (listPage + 1) + " / " + Math.max(1, (items.size() + 23) / 24), x + 48, y + 149, 0xff404040);
      previous.active = listPage > 0;
      next.active = (listPage + 1) * 24 < items.size();
      if (items.isEmpty()) text(g, label("empty"), x + 14, y + 65, 0xff404040);
    } else {
      back.extractRenderState(g, mx, my, partial);
      obtain.active = uses;
      usesButton.active = !uses;
      obtain.extractRenderState(g, mx, my, partial);
      usesButton.extractRenderState(g, mx, my, partial);
      final var selected = new ItemStack(BuiltInRegistries.ITEM.byId(item));
      text(g, selected.getHoverName(), x + 8, y + 46, 0xff404040);
      previous.active = response != null && recipePage > 0;
      next.active = response != null && recipePage + 1 < response.total();
      if (response == null) {
        text(g, label(error.isEmpty() ? "querying" : error), x + 8, y + 80, 0xff404040);
      } else if (response.entry().isEmpty()) {
        text(g, label(uses ? "no_uses" : "no_obtain"), x + 8, y + 76, 0xff404040);
        text(g, label("other_routes"), x + 8, y + 92, 0xff404040);
      } else detail(g, response.entry().get());
      text(
          g,
          response == null ? "…" : response.total() == 0 ? "0 / 0" : (recipePage + 1) + " / " + response.total(),
          x + 48,
          y + 149,
          0xff404040);
    }
    previous.extractRenderState(g, mx, my, partial);
    next.extractRenderState(g, mx, my, partial);
    tooltip(g, mx, my);
  }

  /**
   * Each input slot resolves to its alternative stacks. Identical stacks across slots share one
   * key, stock is looked up once per key, and each slot becomes a Need of its keys and count, so
   * IngredientAllocation.missing can split shared stock between slots.
   */
  private void detail(final GuiGraphicsExtractor g, final CatalogProtocol.Entry e) {
    if (client.level == null) return;
    final var ctx = SlotDisplayContext.fromLevel(client.level);
    final var choices =
        e.inputs().stream().map(s -> s.resolveForStacks(ctx)).toList();
    final var unique = new ArrayList<ItemStack>();
    final var stock = new HashMap<Integer, Integer>();
    final var requirements = new ArrayList<IngredientAllocation.Need>();
    for (final var alternatives : choices) {
      final var keys = new ArrayList<Integer>();
      for (final var s : alternatives) {
        // Empty alternatives are skipped, so a slot with only empty stacks has no keys.
        if (s.isEmpty()) continue;
        var key = -1;
        for (var i = 0; i < unique.size(); ++i)
          if (ItemStack.isSameItemSameComponents(unique.get(i), s)) {
            key = i;
            break;
          }
        if (key < 0) {
          key = unique.size();
          unique.add(s);
          stock.put(key, ConnectedCraftingClient.available(menu, s));
        }
        if (!keys.contains(key)) keys.add(key);
      }
      requirements.add(new IngredientAllocation.Need(
          keys, alternatives.isEmpty() ? 0 : alternatives.getFirst().getCount()));
    }
    // One missing count per input slot, in the same order as choices and requirements.
    final var missing = IngredientAllocation.missing(requirements, stock);
    final var chosen = new ArrayList<ItemStack>();
    // prefer the selected item, then one the player has enough of, else cycle through the options
    for (final var alternatives : choices)
      chosen.add(alternatives.isEmpty()
          ? ItemStack.EMPTY
          : alternatives.stream()
              .filter(s -> uses && BuiltInRegistries.ITEM.getId(s.getItem()) == item)
              .findFirst()
              .orElseGet(() -> alternatives.stream()
                  .filter(s -> ConnectedCraftingClient.available(menu, s) >= s.getCount())
                  .findFirst()
                  .orElse(alternatives.get((int) (System.currentTimeMillis() / 1500L % alternatives.size())))));
    for (var i = 0; i < chosen.size(); ++i) {
      final var s = chosen.get(i);
      if (s.isEmpty()) continue;
      // Stock available for this slot, summed over all of its alternative keys.
      final var have = requirements.get(i).alternatives().stream()
          .mapToInt(k -> stock.get(k))
          .sum();
      var need = 0;
      // Slots with exactly the same key list compete for the same stock, so their counts are
      // summed; three slots each needing one of the same stack give a need of 3.
      for (final var req : requirements) if (req.alternatives().equals(requirements.get(i).alternatives())) need += req.count();
      final var tips = new ArrayList<Component>();
      tips.add(s.getHoverName());
      tips.add(label("ingredient_counts", need, have, missing[i]));
      final var alts = e.inputs().get(i).resolveForStacks(ctx);
      if (alts.size() > 1) tips.add(label("alternatives", alts.size()));
      tips.add(label("item_controls"));
      // Inputs are placed on an 18-pixel grid that is e.width() columns wide.
      slot(g, s, x + 10 + i % e.width() * 18, y + 60 + i / e.width() * 18, tips);
      // A red bar under the slot marks an ingredient the allocation could not cover.
      if (missing[i] > 0)
        g.fill(
            x + 11 + i % e.width() * 18,
            y + 76 + i / e.width() * 18,
            x + 26 + i % e.width() * 18,
            y + 78 + i / e.width() * 18,
            0xffb13e35);
    }
    text(g, "→", x + 79, y + 81, 0xff404040);
    final var results = e.result().resolveForStacks(ctx);
    // In obtain mode the selected item is preferred as the shown result; otherwise the first
    // resolved stack is shown.
    final var result = results.stream()
        .filter(s -> !uses && BuiltInRegistries.ITEM.getId(s.getItem()) == item)
        .findFirst()
        .orElse(results.isEmpty() ? ItemStack.EMPTY : results.getFirst());
    final var tips = new ArrayList<Component>();
    tips.add(result.getHoverName());
    tips.add(Component.literal(e.id()));
    if (!e.note().isEmpty()) tips.add(professionNote(e.note()));
    tips.add(label("read_only"));
    slot(g, result, x + 108, y + 77, tips);
    final var station = e.station().resolveForFirstStack(ctx);
    text(g, label("station_minimum"), x + 8, y + 116, 0xff404040);
    slot(
        g,
        station,
        x + 116,
        y + 112,
        List.of(station.getHoverName(), e.note().isEmpty() ? label("station_required") : professionNote(e.note())));
    VanillaPanels.fitted(g, client.font, station.getHoverName(), x + 8, y + 127, 106, 0xffeee5d8, pointerX, pointerY);
    // Total missing over all slots; any shortfall turns the footer to the missing color.
    final var absent = Arrays.stream(missing).sum();
    // Notes with these prefixes show a profession reference in place of the stock summary.
    text(
        g,
        e.note().startsWith("textile:")
            ? Component.translatable("textile.braritec_rpg.catalog_reference").getString()
            : e.note().startsWith("runic:")
                ? Component.translatable("turret.braritec_rpg.catalogue_reference").getString()
                : e.note().startsWith("maturation:")
                    ? Component.translatable("ferment.braritec_rpg.catalogue_reference").getString()
                    : e.note().startsWith("scroll:")
                        ? Component.translatable("scroll.braritec_rpg.catalogue_reference").getString()
                        : e.note().startsWith("spell:")
                            ? Component.translatable("spell.braritec_rpg.catalogue_reference").getString()
                            : absent > 0
                                ? label("missing", absent).getString()
                                : label("observed_available").getString(),
        x + 8,
        y + 137,
        absent > 0 ? 0xffff9e94 : 0xffa2d69d);
  }

  /**
   * Picks a translation by the note's prefix and the number of colon-separated fields, so
   * "press:a:b:c" splits into four fields and fills three arguments; any note that matches no form
   * is shown as literal text.
   */
  private static Component professionNote(final String note) {
    if (note.startsWith("press:")) {
      final var f = note.split(":");
      if (f.length == 4) return Component.translatable("press.braritec_rpg.catalogue", f[1], f[2], f[3]);
    }
    if (note.equals("textile:loom"))
      return Component.translatable("textile.braritec_rpg.catalog_loom");
    if (note.startsWith("textile:spinning:")) {
      final var f = note.split(":");
      if (f.length == 5)
        return Component.translatable("textile.braritec_rpg.catalog_spinning", f[2], f[3], f[4]);
    }
    if (note.startsWith("runic:")) {
      var fields = note.split(":");
      if (fields.length == 2)
        return Component.translatable("turret.braritec_rpg.catalogue", fields[1]);
    }
    if (note.startsWith("maturation:")) {
      var fields = note.split(":");
      if (fields.length == 3)
        return Component.translatable(
            "ferment.braritec_rpg.catalogue",
            fields[1],
            Component.translatable("ferment.braritec_rpg.catalogue_" + fields[2]));
    }
    if (note.startsWith("scroll:")) {
      var fields = note.split(":");
      if (fields.length == 3)
        return Component.translatable("scroll.braritec_rpg.catalogue", fields[1], fields[2]);
    }
    if (note.equals("mill:processing"))
      return Component.translatable("mill.braritec_rpg.catalogue");
    if (note.startsWith("spell:")) {
      var fields = note.split(":");
      if (fields.length == 4)
        return Component.translatable("spell.braritec_rpg.catalogue_requirements", fields[1], fields[2], fields[3]);
    }
    if (note.startsWith("profession:")) {
      var fields = note.split(":");
      if (fields.length == 3 && Profession.byId(fields[1]) != null)
        return Component.translatable(
            "profession.braritec_rpg.catalogue_service",
            Component.translatable(Profession.byId(fields[1]).translationKey()),
            fields[2],
            "/profesiones " + fields[1]);
    }
    return Component.literal(note);
  }

  /**
   * Draws an 18-pixel frame and records a hit only for non-empty stacks, so empty slots cannot be
   * clicked or hovered.
   */
  private void slot(
      final GuiGraphicsExtractor g, final ItemStack s, final int px, final int py, final List<Component> tips) {
    g.fill(px, py, px + 18, py + 18, 0xff8b8b8b);
    g.fill(px + 1, py + 1, px + 17, py + 17, 0xffc6c6c6);
    if (!s.isEmpty()) {
      g.item(s, px + 1, py + 1);
      g.itemDecorations(client.font, s, px + 1, py + 1);
      hits.add(new Hit(px, py, s, tips));
    }
  }

  /**
   * Uses the hits from this frame's render; if slots overlapped, the last one would set the
   * tooltip.
   */
  public void tooltip(final GuiGraphicsExtractor g, final int mx, final int my) {
    if (!active) return;
    for (final var h : hits)
      if (mx >= h.x && mx < h.x + 18 && my >= h.y && my < h.y + 18)
        g.setComponentTooltipForNextFrame(client.font, h.text, mx, my);
  }

  private void text(final GuiGraphicsExtractor g, final String value, final int px, final int py, final int color) {
    text(g, Component.literal(value), px, py, color);
  }

  /**
   * Text may run to the panel's inner right edge at x + 139, with a floor of 12 pixels; the
   * default dark color is drawn with a light color instead.
   */
  private void text(final GuiGraphicsExtractor g, final Component value, final int px, final int py, final int color) {
    VanillaPanels.fitted(
        g, client.font, value, px, py, Math.max(12, x + 139 - px), color == 0xff404040 ? 0xffeee5d8 : color, pointerX, pointerY);
  }

  /**
   * Screen position, stack and tooltip lines of one drawn slot.
   */
  private record Hit(int x, int y, ItemStack stack, List<Component> text) {}

  /**
   * A history entry that back restores: item id, mode and recipe page.
   */
  private record Selection(int item, boolean uses, int page) {}
}
