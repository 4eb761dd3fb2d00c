/*
 * Lets the player either capture a world region as a new creation (title, category, instructions
 * and two corner positions) or import a design read from the clipboard, and sends it through
 * CreationClient.request. init builds the form, save turns it into a JsonObject with action
 * "capture" or "import", and the reply callback stores the returned status. tick feeds that status
 * into the notice button on every tick. When an existing document is passed in, its id and
 * revision travel with the request. Closing releases CreationClient and invalidates a gallery
 * parent before returning to it.
 */
package dev.braritec.rpg.client.help;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.braritec.rpg.building.community.CreationModel;
import dev.braritec.rpg.building.community.CreationRuntime;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class CreationEditorScreen extends CreationCanvas
{
  private final Screen parent;
  private final boolean importing;
  /**
   * Set only by the three-argument constructor, after the delegated constructor has run; null
   * means a fresh save without id or revision.
   */
  private JsonObject existing;
  private EditBox name;
  private EditBox first;
  private EditBox last;
  private EditBox instructions;
  private String category = "homes";
  /**
   * A key suffix, not display text: "save_help" is the idle state, "busy" and "invalid_document"
   * are set locally, and any other value comes from the server reply.
   */
  private String status = "save_help";
  private Button save;
  private Button notice;

  public CreationEditorScreen(final Screen parent) { this(parent, false); }
  public CreationEditorScreen(final Screen parent, final boolean importing)
  {
    super(CreationRuntime.text(importing ? "import" : "save"));
    this.parent = parent;
    this.importing = importing;
  }
  public CreationEditorScreen(final Screen parent, final boolean importing, final JsonObject existing)
  {
    this(parent, importing);
    this.existing = existing;
  }

  private static Component text(final String key, final Object... args)
  {
    return CreationRuntime.text(key, args);
  }

  @Override
  protected void init()
  {
    super.init();
    // init runs again on every resize and recreates the boxes, so typed values are captured here
    // and restored further down, overriding the player-position prefill; on the first init all
    // four are null and the prefill stays.
    final String previousName = this.name == null ? null : this.name.getValue();
    final String previousFirst = this.first == null ? null : this.first.getValue();
    final String previousLast = this.last == null ? null : this.last.getValue();
    final String previousInstructions = instructions == null ? null : instructions.getValue();
    final int x = 24;
    final int w = this.width - 48;
    int y = 36;
    this.name = field(x, y, w, 64, "title_field");
    y += 30;
    this.first = field(x, y, w / 2 - 4, 48, "first_corner");
    this.last = field(x + w / 2 + 4, y, w / 2 - 4, 48, "last_corner");
    if (this.minecraft.player != null) {
      final BlockPos p = this.minecraft.player.blockPosition();
      // Written as "x y z", the same format coordinates later parses, so the default corners
      // always pass validation.
      final String pos = p.getX() + " " + p.getY() + " " + p.getZ();
      this.first.setValue(pos);
      this.last.setValue(pos);
    }
    y += 30;
    instructions = field(x, y, w, 2_048, "instructions");
    y += 24;
    addRenderableWidget(Button.builder(text("category." + this.category), b -> {
      // Categories are cycled in sorted order; if the current one is not in the list, indexOf
      // gives -1 and the next is entry 0. Example with [a, b, c] and current c: (2 + 1) % 3 = 0,
      // giving a.
      final List<String> list = CreationModel.CATEGORIES.stream().sorted().toList();
      this.category = list.get((list.indexOf(this.category) + 1) % list.size());
      b.setMessage(text("category." + this.category));
    }).bounds(x, y, w, 20).build()).visible = !this.importing;
    this.save = addRenderableWidget(Button.builder(text(this.importing ? "import_private" : "save_private"), b -> save()).bounds(x, this.height - 29, w / 2 - 3, 20).build());
    this.save.active = !this.status.equals("saved") && !this.status.equals("version_saved");
    addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(x + w / 2 + 3, this.height - 29, w / 2 - 3, 20).build());
    this.notice = addRenderableWidget(CreationNotice.button(this, x, this.height - 54, w, this::explanation));
    CreationNotice.update(this.notice, this.font, explanation());
    if (previousName != null) {
      this.name.setValue(previousName);
      this.first.setValue(previousFirst);
      this.last.setValue(previousLast);
      instructions.setValue(previousInstructions);
    }
    // In import mode the boxes still exist but are hidden; save then never reads them.
    if (this.importing) this.name.visible = this.first.visible = this.last.visible = instructions.visible = false;
  }

  private Component explanation()
  {
    // The idle key differs by mode ("import_help" or "status.save_help"); every other status is
    // looked up under the "status." prefix.
    return text(this.status.equals("save_help") ? this.importing ? "import_help" : "status.save_help" : "status." + this.status);
  }

  @Override
  public void tick()
  {
    CreationNotice.update(this.notice, this.font, explanation());
  }

  private EditBox field(final int x, final int y, final int width, final int max, final String label)
  {
    final EditBox field = addRenderableWidget(new EditBox(this.font, x, y, width, 20, text(label)));
    field.setHint(text(label));
    field.setMaxLength(max);
    return field;
  }

  /**
   * Strips the text, splits on runs of whitespace, and needs exactly three integers: " 10 64 -3 "
   * gives [10, 64, -3]. A wrong count throws IllegalArgumentException("position_bounds"); a
   * non-integer part makes parseInt throw. CreationProjectScreen reuses this parser.
   */
  static JsonArray coordinates(final String value)
  {
    final String[] a = value.strip().split("\\s+");
    if (a.length != 3) throw new IllegalArgumentException("position_bounds");
    final JsonArray out = new JsonArray();
    for (final String part : a) out.add(Integer.parseInt(part));
    return out;
  }

  private void save()
  {
    // Only one request at a time: while the client is busy, nothing is sent and the notice reports
    // "busy".
    if (CreationClient.busy()) {
      this.status = "busy";
      return;
    }
    try {
      final JsonObject data = new JsonObject();
      if (this.existing != null) {
        data.add("id", this.existing.get("id"));
        data.add("revision", this.existing.get("revision"));
      }
      final String action;
      if (this.importing) {
        final CreationModel.Design d = CreationModel.parse(this.minecraft.keyboardHandler.getClipboard());
        data.add("design", CreationModel.json(d));
        action = "import";
      } else {
        data.addProperty("title", this.name.getValue());
        data.addProperty("category", this.category);
        data.addProperty("instructions", this.instructions.getValue());
        data.add("first", coordinates(this.first.getValue()));
        data.add("last", coordinates(this.last.getValue()));
        action = "capture";
      }
      // The reply's "status" string becomes the notice key; after "saved" or "version_saved" the
      // save button is disabled, so the same document cannot be sent twice.
      CreationClient.request(action, data, doc -> {
        this.status = doc.get("status").getAsString();
      if (this.status.equals("saved") || this.status.equals("version_saved")) this.save.active = false;
        CreationClient.metadata(this.existing == null ? new JsonObject() : this.existing, doc);
      });
    } catch (final RuntimeException ignored) {
      this.status = "invalid_document";
    }
  }

  @Override
  public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float dt)
  {
    // The panel is drawn before super so the widgets appear on top of it.
    CreationNotice.background(g, this.width, this.height);
    super.extractRenderState(g, mx, my, dt);
    g.centeredText(this.font, this.title, this.width / 2, 12, 0xFFEA_DFC3);
    // The labels sit just above their boxes (y 25/55/85 against boxes at 36/66/96) and are drawn
    // only when those boxes are visible.
    if (!this.importing) {
      g.text(this.font, text("title_field"), 24, 25, 0xFFBD_CDBB);
      g.text(this.font, text("first_corner"), 24, 55, 0xFFBD_CDBB);
      g.text(this.font, text("last_corner"), this.width / 2 + 4, 55, 0xFFBD_CDBB);
      g.text(this.font, text("instructions"), 24, 85, 0xFFBD_CDBB);
    }
  }

  @Override
  public void onClose()
  {
    CreationClient.close();
    if (this.parent instanceof final CommunityGalleryScreen gallery) gallery.invalidate();
    this.minecraft.setScreenAndShow(this.parent);
  }
}
