/*
 * Places the creation shown in the detail screen into the world in two steps. The player types the
 * origin corner ("x y z", prefilled with the player's own block position) and chooses whether the
 * colony builds it; quote asks the server to check the site for the exact version and module on
 * display. A ready quote enables place, which the server accepts once within 30 seconds and only
 * for that quote; any change to the origin or the colony choice disables place again until a new
 * quote. The notice shows the reply status, and after a quote the block count, the material list
 * and a warning when the design holds mechanisms.
 */
package dev.braritec.rpg.client.help;

import com.google.gson.JsonObject;

import dev.braritec.rpg.building.community.CreationModel;
import dev.braritec.rpg.building.community.CreationRuntime;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

final class CreationUseScreen extends CreationCanvas {
  private final Screen parent;
  private final JsonObject data;
  private final CreationModel.Design design;
  private boolean colony;
  /** True only between a ready quote and the next change or placement. */
  private boolean quoted;
  /** Advanced by every change, so a reply to an earlier quote request is ignored. */
  private int generation;
  /**
   * A key suffix under "status.", or "use_help" while idle.
   */
  private String status = "use_help";
  /** Summary of the last ready quote, appended to the notice. */
  private Component quote = Component.empty();
  private EditBox origin;
  private Button notice;
  private Button place;

  CreationUseScreen(Screen parent, JsonObject data, CreationModel.Design design) {
    super(text("use"));
    this.parent = parent;
    this.data = data;
    this.design = design;
  }

  private static Component text(String key, Object... args) {
    return CreationRuntime.text(key, args);
  }

  private Component explanation() {
    MutableComponent body = Component.empty().append(text(status.equals("use_help") ? status : "status." + status));
    if (quoted) body.append("\n\n").append(quote);
    return body;
  }

  @Override
  protected void init() {
    super.init();
    String previous = origin == null ? null : origin.getValue();
    int x = 24;
    int w = width - 48;
    origin = addRenderableWidget(new EditBox(font, x, 60, w, 20, text("use_origin")));
    origin.setHint(text("use_origin"));
    origin.setMaxLength(48);
    if (previous != null) {
      origin.setValue(previous);
    } else if (minecraft.player != null) {
      BlockPos p = minecraft.player.blockPosition();
      origin.setValue(p.getX() + " " + p.getY() + " " + p.getZ());
    }
    // Any edit invalidates the quote, because the server quoted a different origin.
    origin.setResponder(ignored -> unquote());
    addRenderableWidget(Button.builder(colonyText(), b -> {
      colony = !colony;
      b.setMessage(colonyText());
      unquote();
    }).bounds(x, 86, w, 20).build());
    addRenderableWidget(Button.builder(text("quote"), b -> quote())
        .bounds(x, 112, w / 2 - 3, 20)
        .build());
    place = addRenderableWidget(Button.builder(text("place"), b -> place())
        .bounds(x + w / 2 + 3, 112, w / 2 - 3, 20)
        .build());
    place.active = quoted;
    notice = addRenderableWidget(CreationNotice.button(this, x, height - 54, w, this::explanation));
    CreationNotice.update(notice, font, explanation());
    addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
        .bounds(x, height - 29, w, 20)
        .build());
  }

  private Component colonyText() {
    return text("use_colony", Component.translatable(colony ? "options.on" : "options.off"));
  }

  private void unquote() {
    generation++;
    quoted = false;
    if (place != null) place.active = false;
  }

  private void quote() {
    JsonObject o = new JsonObject();
    o.add("id", data.get("id"));
    o.add("version", data.get("version"));
    if (data.has("module")) o.add("module", data.get("module"));
    o.addProperty("colony", colony);
    try {
      o.add("origin", CreationEditorScreen.coordinates(origin.getValue()));
    } catch (RuntimeException invalid) {
      status = "position_bounds";
      unquote();
      return;
    }
    unquote();
    int sent = generation;
    CreationClient.request("quote", o, doc -> {
      if (sent != generation) return;
      status = doc.get("status").getAsString();
      if (status.equals("quote_ready")) {
        quote = summary(doc.getAsJsonObject("data"));
        quoted = true;
        if (place != null) place.active = true;
      }
    });
  }

  /**
   * Block count, then a mechanism warning if any, then one line per material.
   */
  private Component summary(JsonObject out) {
    MutableComponent body = Component.empty()
        .append(text("quote_blocks", out.has("blocks") ? out.get("blocks").getAsInt() : design.cells().size()));
    if (out.has("mechanisms") && out.get("mechanisms").getAsBoolean()) body.append("\n").append(text("quote_mechanisms"));
    if (out.has("materials")) {
      body.append("\n").append(text("physical_items"));
      for (var entry : out.getAsJsonObject("materials").entrySet()) {
        body.append("\n" + entry.getValue().getAsInt() + " × ")
            .append(BuiltInRegistries.ITEM
                .getValue(Identifier.parse(entry.getKey()))
                .getDefaultInstance()
                .getHoverName());
      }
    }
    return body;
  }

  private void place() {
    if (!quoted) return;
    // The server consumes the quote on the first place, whatever the outcome.
    unquote();
    CreationClient.request("place", new JsonObject(), doc -> status = doc.get("status").getAsString());
  }

  @Override
  public void tick() {
    if (notice != null) CreationNotice.update(notice, font, explanation());
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
    CreationNotice.background(g, width, height);
    super.extractRenderState(g, mx, my, dt);
    g.centeredText(font, title, width / 2, 12, 0xFFEADFC3);
    var size = design.size();
    g.textWithWordWrap(font,
        Component.literal(font.plainSubstrByWidth(design.title(), width - 48)
            + " · " + size.getX() + " × " + size.getY() + " × " + size.getZ()),
        24, 32, width - 48, 0xFFBDCDBB);
    g.text(font, text("use_origin"), 24, 49, 0xFFBDCDBB, false);
  }

  @Override
  public void onClose() {
    CreationClient.close();
    minecraft.setScreenAndShow(parent);
  }
}
