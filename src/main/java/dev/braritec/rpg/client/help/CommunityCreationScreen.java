/*
 * Shows one shared community creation as a rotatable, layer-sliced 3D preview with a material
 * list, plus buttons that fetch other versions or modules, export, share, review or open detail
 * text. The JSON passed in is parsed by load into design and quantities. Any server reply that
 * carries a design goes back through load and then rebuildWidgets, so init rebuilds every button
 * from the new data. Requests go through CreationClient, and their callbacks mostly check that
 * this screen is still shown before changing state. invalidate raises a flag that tick turns into
 * a throttled refresh, and closing invalidates a gallery parent.
 */
package dev.braritec.rpg.client.help;

import com.google.gson.JsonObject;

import dev.braritec.rpg.building.community.CreationModel;
import dev.braritec.rpg.client.ui.ContextDetailsScreen;
import dev.braritec.rpg.industry.mixin.BuildPreviewGraphicsAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.state.BlockDisplayEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

public final class CommunityCreationScreen extends CreationCanvas {
  private final Screen parent;
  private JsonObject data;
  private CreationModel.Design design;
  private Map<String, Integer> quantities;
  /**
   * Preview cells cached for visibleLayer; setting visibleLayer to -1 forces the next render to
   * rebuild them.
   */
  private List<BuildPreviewScreen.PreviewCell> visibleCells = List.of();
  private int visibleLayer = -1;
  /**
   * Quarter turns from 0 to 3; each step adds another -90 degrees around Y in the preview
   * orientation.
   */
  private int rotation;
  /**
   * Highest y included in the preview; load starts it at the top layer so the whole design shows.
   */
  private int layer;
  private int materialPage;
  private float zoom = 1F;
  /**
   * Suffix of the "status." translation key, overwritten by the status of each server reply.
   */
  private String status = "detail";
  private boolean detail;
  private boolean invalidated;
  /**
   * Tick countdown between refresh attempts while invalidated; invalidate resets it to 0 so the
   * first attempt is immediate.
   */
  private int retryAt;
  private Button statusButton;
  /**
   * Block display states keyed by the cell's state string; cleared in load and init because they
   * belong to the current design.
   */
  private final Map<String, BlockDisplayEntityRenderState> meshes = new HashMap<>();

  public CommunityCreationScreen(Screen parent, JsonObject data) {
    super(CommunityGalleryScreen.text("creation"));
    this.parent = parent;
    load(data);
  }

  private static Component text(String key, Object... args) {
    return CommunityGalleryScreen.text(key, args);
  }

  private void load(JsonObject value) {
    data = value;
    design = CreationModel.parse(data.getAsJsonObject("design"));
    quantities = design.materials();
    visibleLayer = -1;
    layer = design.size().getY() - 1;
    meshes.clear();
  }

  /**
   * Builds the key the server uses to find this exact creation; module is copied only when
   * present, so creations without modules omit it.
   */
  private JsonObject identity() {
    var o = new JsonObject();
    o.add("id", data.get("id"));
    o.add("revision", data.get("revision"));
    o.add("version", data.get("version"));
    if (data.has("module")) o.add("module", data.get("module"));
    return o;
  }

  @Override
  protected void init() {
    super.init();
    meshes.clear();
    visibleLayer = -1;
    int y = height - 25;
    // Six buttons share the width after 28 px of margins and gaps: positions run 8, 10+w, …,
    // 18+5w, so the last ends at width-10. For example, width 400 gives w=62 and a last button at
    // 328 to 390.
    var w = Math.max(36, (width - 28) / 6);
    addRenderableWidget(
        Button.builder(
                text("rotate"),
                b -> rotation = (rotation + 1) % 4)
            .bounds(8, y, w, 20)
            .build());
    addRenderableWidget(
        Button.builder(
                text("layer", layer),
                b -> {
                  // Wraps back to the bottom layer after the top, e.g. with height 5: 3, 4, 0. The
                  // render notices the change through visibleLayer.
                  layer = (layer + 1) % design.size().getY();
                  b.setMessage(text("layer", layer));
                })
            .bounds(10 + w, y, w, 20)
            .build());
    addRenderableWidget(
        Button.builder(
                text("zoom", Math.round(zoom * 100F)),
                b -> {
                  // Steps by .25 and wraps to .65 once 1.5 is reached: 1.0, 1.25, 1.5, .65, .9,
                  // 1.15, 1.4, 1.65, .65.
                  zoom = zoom >= 1.5F ? .65F : zoom + .25F;
                  b.setMessage(text("zoom", Math.round(zoom * 100F)));
                })
            .bounds(12 + w * 2, y, w, 20)
            .build());
    addRenderableWidget(
        Button.builder(text("version", data.get("version").getAsInt()), b -> version())
            .bounds(14 + w * 3, y, w, 20)
            .build());
    addRenderableWidget(
        Button.builder(text("details"), b -> details(false))
            .bounds(16 + w * 4, y, w, 20)
            .build());
    addRenderableWidget(
        Button.builder(Component.translatable("gui.back"), b -> onClose())
            .bounds(18 + w * 5, y, w, 20)
            .build());
    // Right column is at least 136 px or a third of the screen, with its left edge 8 px from the
    // right border.
    var right = Math.max(136, width / 3);
    var x = width - right - 8;
    addRenderableWidget(
        Button.builder(
                text("use"), b -> minecraft.setScreenAndShow(new CreationUseScreen(this, data, design)))
            .bounds(x, 54, right, 20)
            .build());
    addRenderableWidget(
        Button.builder(text("materials"), b -> details(true)).bounds(x, 78, right, 18).build());
    // Label and tooltip are fixed at init; tick keeps the label current, and the click reads the
    // status field when pressed.
    statusButton =
        addRenderableWidget(
            Button.builder(
                    text("status." + status),
                    b ->
                        minecraft.setScreenAndShow(
                            new ContextDetailsScreen(this, text("details"), text("status." + status))))
                .bounds(8, height - 69, Math.max(60, x - 16), 18)
                .tooltip(Tooltip.create(text("status." + status)))
                .build());
    // Buttons below the module cycler move down 22 px when the cycler exists.
    var moduleY = 100;
    if (data.has("modules") && !data.getAsJsonArray("modules").isEmpty()) {
      var modules = data.getAsJsonArray("modules");
      // Module index is 0-based here and shown 1-based in the label.
      var current = data.get("module").getAsInt();
      addRenderableWidget(
          Button.builder(
                  text("project_module", current + 1, modules.size()),
                  b -> {
                    var q = identity();
                    // Requests the next module, wrapping; with 3 modules, current 2 asks for 0.
                    q.addProperty("module", (current + 1) % modules.size());
                    CreationClient.request(
                        "detail",
                        q,
                        doc -> {
                          // Replies can arrive after the user has navigated away; they are then
                          // ignored so another screen is not rebuilt.
                          if (minecraft.gui.screen() != this) return;
                          status = doc.get("status").getAsString();
                          // Only a reply that carries a design replaces the loaded data; otherwise
                          // just the status changes.
                          if (doc.getAsJsonObject("data").has("design")) {
                            load(doc.getAsJsonObject("data"));
                            rebuildWidgets();
                          }
                        });
                  })
              .bounds(x, moduleY, right, 18)
              .tooltip(
                  Tooltip.create(Component.literal(modules.get(current).getAsJsonObject().get("label").getAsString())))
              .build());
      moduleY += 22;
    }
    // The add action's return value becomes the status key shown on the status button.
    addRenderableWidget(
        Button.builder(text("add_module"), b -> status = CreationProjectScreen.add(design))
            .bounds(x, moduleY, right, 18)
            .build());
    addRenderableWidget(
        Button.builder(text("project"), b -> minecraft.setScreenAndShow(new CreationProjectScreen(this)))
            .bounds(x, moduleY + 22, right, 18)
            .build());
    // Action buttons stack upward from here in 22 px steps: export, then sharing, then review.
    var actionY = height - 73;
    addRenderableWidget(
        Button.builder(
                text("export"),
                b ->
                    CreationClient.request(
                        "export",
                        identity(),
                        doc -> {
                          // Copies the serialized design JSON to the clipboard when the reply
                          // includes one.
                          if (doc.getAsJsonObject("data").has("design")) {
                            minecraft.keyboardHandler.setClipboard(
                                doc.getAsJsonObject("data").get("design").toString());
                          }
                          status = doc.get("status").getAsString();
                        }))
            .bounds(x, actionY, right, 18)
            .build());
    // Sharing and review buttons exist only when the data flags allow them, which also shortens
    // the material list in rendering.
    if (data.get("editable").getAsBoolean())
      addRenderableWidget(
          Button.builder(text("sharing"), b -> sharing())
              .bounds(x, actionY - 22, right, 18)
              .build());
    if (data.get("reviewable").getAsBoolean()) {
      addRenderableWidget(
          Button.builder(text("review_action"), b -> confirm("review", true))
              .bounds(x, actionY - 44, right, 18)
              .build());
    }
  }

  void invalidate() {
    invalidated = true;
    retryAt = 0;
  }

  @Override
  public void tick() {
    if (statusButton != null)
      CreationNotice.update(statusButton, font, text("status." + status));
    // Short-circuiting means retryAt counts down only on idle, invalidated ticks; after a reset to
    // 6 it takes seven such ticks before the next request.
    if (invalidated && !CreationClient.busy() && retryAt-- <= 0) {
      retryAt = 6;
      var query = new JsonObject();
      // Only the id is sent, so the server picks which revision and version to return.
      query.add("id", data.get("id"));
      CreationClient.request(
          "detail",
          query,
          reply -> {
            if (minecraft.gui.screen() != this) return;
            var doc = reply.getAsJsonObject("data");
            status = reply.get("status").getAsString();
            if (doc.has("design")) {
              invalidated = false;
              load(doc);
              rebuildWidgets();
            } else if (!status.equals("busy") && !status.equals("starting")) {
              invalidated = false;
            }
          });
    }
  }

  private void version() {
    // Finds the current version's position in history (0 if absent) and requests the next one,
    // wrapping; history [1,2,3] at version 3 asks for 1.
    var versions = data.getAsJsonArray("history");
    var index = 0;
    for (var n = 0; n < versions.size(); n++)
      if (versions.get(n).getAsJsonObject().get("number").getAsInt() == data.get("version").getAsInt())
        index = n;
    var o = identity();
    o.add("version", versions.get((index + 1) % versions.size()).getAsJsonObject().get("number"));
    CreationClient.request(
        "detail",
        o,
        doc -> {
          if (minecraft.gui.screen() != this) return;
          if (doc.getAsJsonObject("data").has("design")) {
            load(doc.getAsJsonObject("data"));
            rebuildWidgets();
          }
          status = doc.get("status").getAsString();
        });
  }

  private void sharing() {
    minecraft.setScreenAndShow(new CreationSharingScreen(this, data));
  }

  /**
   * The review screen reports a yes/no value; approve is sent only when both it and the approve
   * argument are true.
   */
  private void confirm(String action, boolean approve) {
    minecraft.setScreenAndShow(
        new CreationReviewScreen(
            this,
            value -> {
              var o = identity();
              o.addProperty("approve", value && approve);
              CreationClient.request(
                  action,
                  o,
                  doc -> {
                    status = doc.get("status").getAsString();
                    CreationClient.metadata(data, doc);
                    // Status and metadata are updated even if the user left, but widgets are
                    // rebuilt only while this screen is shown.
                    if (minecraft.gui.screen() == this) rebuildWidgets();
                  });
            }));
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
    // Background goes first so the superclass widgets draw over it.
    CreationNotice.background(g, width, height);
    super.extractRenderState(g, mx, my, dt);
    g.centeredText(
        font, Component.literal(font.plainSubstrByWidth(design.title(), width - 32)), width / 2, 12, 0xFFEADFC3);
    g.textWithWordWrap(
        font,
        Component.literal(data.get("author").getAsString())
            .append(" · ")
            .append(text("review." + data.get("review").getAsString().toLowerCase(Locale.ROOT))),
        8,
        27,
        width - 16,
        0xFFB6C8B6);
    // Repeats the column layout from init so the preview and list line up with the buttons.
    var right = Math.max(136, width / 3);
    var x = width - right - 8;
    var top = 55;
    var bottom = height - 79;
    var size = design.size();
    var panel = Math.max(70, x - 16);
    var viewport = new ScreenRectangle(8, top, panel, Math.max(32, bottom - top));
    // Fits the projected width (x+z+2 cells) into the panel and the height (y + 0.6·max(x,z) + 2)
    // into the vertical space, taking the smaller, with a floor of 0.35. Example: panel 200, space
    // 300, size 10×5×8 gives min(10, 23.1) = 10.
    var base =
        Math.max(0.35F, Math.min(panel / (float) (size.getX() + size.getZ() + 2), (bottom - top) / (float) (size.getY() + Math.max(size.getX(), size.getZ()) * .6D + 2D)));
    var scale = zoom * base;
    // Cells are rebuilt only when the layer changed or visibleLayer was reset, not every frame.
    if (visibleLayer != layer) {
      visibleLayer = layer;
      visibleCells = design.cells().stream()
          .filter(c -> c.y() <= layer)
          .map(c -> new BuildPreviewScreen.PreviewCell(
              meshes.computeIfAbsent(c.state(), key -> BuildPreviewScreen.nativeMesh(c.block())),
              c.x() - (size.getX() - 1) / 2D, c.y() - (size.getY() - 1) / 2D, c.z() - (size.getZ() - 1) / 2D))
          .toList();
    }
    var cells = visibleCells;
    // Tilts the view 210 degrees around X, then turns it -45 degrees plus -90 per rotation step
    // around Y.
    var orientation =
        new Quaternionf()
            .rotationX((float) Math.toRadians(210D))
            .rotateY((float) Math.toRadians(-45 - rotation * 90));
    ((BuildPreviewGraphicsAccessor) g)
        .forest$previewRenderState()
        .addPicturesInPictureState(
            new BuildPreviewScreen.PlanState(
                cells, orientation, 8, top, panel + 8, Math.max(top + 32, bottom), scale, viewport,
                viewport));
    // The material list starts below the right column buttons, 22 px lower when the module cycler
    // is present.
    var y = data.has("modules") && !data.getAsJsonArray("modules").isEmpty() ? 171 : 149;
    // Stops the list above the action buttons, raising the limit 22 px for each of sharing and
    // review that exists.
    var limit = height - 101 - (data.get("editable").getAsBoolean() ? 22 : 0)
        - (data.get("reviewable").getAsBoolean() ? 22 : 0);
    for (var e : quantities.entrySet()) {
      var item = BuiltInRegistries.ITEM
          .getValue(Identifier.parse(e.getKey()))
          .getDefaultInstance();
      var label = Component.literal(e.getValue() + " × ").append(item.getHoverName());
      // Each row is at least 20 px tall to fit the item icon and grows with wrapped label lines.
      var h = Math.max(20, font.split(label, right - 22).size() * font.lineHeight + 4);
      // Rows that do not fit are skipped; the list does not scroll.
      if (y + h > limit) break;
      g.item(item, x, y);
      g.textWithWordWrap(font, label, x + 20, y + 2, right - 22, 0xFFEEEEEE);
      y += h;
    }
  }

  /**
   * Builds one text body for a details screen; the materials flag swaps in a plain material list,
   * while comparison text is appended in both cases.
   */
  private void details(boolean materials) {
    var size = design.size();
    var body =
        Component.literal(design.title() + "\n" + size.getX() + " × " + size.getY() + " × " + size.getZ() + "\n")
            .append(design.instructions())
            .append("\n")
            .append(text("dependencies", String.join(", ", design.dependencies())))
            .append("\n")
            .append(text("physical_items"));
    // Module scope and project totals come from the server data, not from the parsed design.
    if (data.has("modules") && !data.getAsJsonArray("modules").isEmpty()) {
      body.append("\n\n").append(text("project_scope"));
      for (var value : data.getAsJsonArray("modules")) {
        var m = value.getAsJsonObject();
        body.append("\n")
            .append(m.get("label").getAsString() + " @ " + m.get("offset").toString() + " · " + m.get("setup").getAsString());
      }
      body.append("\n").append(text("project_total"));
      for (var entry : data.getAsJsonObject("projectMaterials").entrySet()) {
        body.append("\n" + entry.getValue().getAsInt() + " × " + entry.getKey());
      }
    }
    if (!materials) {
      body.append("\n\n").append(
          Component.translatable("identity.braritec_rpg.library.authorship", data.get("author").getAsString(), data.get("review").getAsString()));
      // Lists compatibility for every version, then repeats the line for the currently loaded
      // version.
      for (var value : data.getAsJsonArray("history")) {
        var historical = value.getAsJsonObject();
        body.append("\n")
            .append(text("version", historical.get("number").getAsInt()))
            .append(" · ")
            .append(text("compatibility", historical.get("minecraft").getAsString(),
                historical.has("forest") ? historical.get("forest").getAsString() : "unknown"));
      }
      for (var value : data.getAsJsonArray("history")) {
        var version = value.getAsJsonObject();
        if (version.get("number").getAsInt() == data.get("version").getAsInt())
          body.append("\n").append(text("compatibility", version.get("minecraft").getAsString(),
              version.has("forest") ? version.get("forest").getAsString() : "unknown"));
      }
      body.append("\n").append(text("recommended_dimension", text("dimension." + design.dimension())));
      body.append("\n\n")
          .append(text("format_limits"))
          .append("\n")
          .append(text("assembly_required"));
      body.append("\n").append(text("access_scope"));
      for (var access : design.accesses())
        body.append("\n")
            .append(access.station().block().getBlock().getName())
            .append(": ")
            .append(access.standing().<Component>map(at -> Component.literal(at.toShortString())).orElseGet(() -> text("access_unknown")));
    }
    if (materials) {
      // Replaces everything built so far with only the physical item list.
      body = Component.empty().append(text("physical_items"));
      for (var entry : quantities.entrySet())
        body.append("\n")
            .append(Component.literal(entry.getValue() + " × "))
            .append(BuiltInRegistries.ITEM
                .getValue(Identifier.parse(entry.getKey()))
                .getDefaultInstance()
                .getHoverName());
    }
    // The comparison block needs a "to" entry; without it nothing is appended.
    if (data.has("comparison") && data.getAsJsonObject("comparison").has("to")) {
      var compare = data.getAsJsonObject("comparison");
      body.append("\n\n").append(
          text(
              "comparison",
              compare.get("from").getAsString(),
              compare.get("to").getAsString(),
              compare.get("fromBlocks").getAsInt(),
              compare.get("toBlocks").getAsInt()));
      body.append("\n").append(text("comparison_items"));
      for (var entry : compare.getAsJsonObject("delta").entrySet()) {
        var count = entry.getValue().getAsInt();
        // Positive deltas get a plus sign, negatives keep their own minus, and zero shows no sign.
        body.append("\n" + (count > 0 ? "+" : "") + count + " × ")
            .append(BuiltInRegistries.ITEM
                .getValue(Identifier.parse(entry.getKey()))
                .getDefaultInstance()
                .getHoverName());
      }
    }
    minecraft.setScreenAndShow(
        new ContextDetailsScreen(this, text(materials ? "materials" : "details"), body));
  }

  @Override
  public void onClose() {
    // Closes the client connection, then marks a gallery parent for refresh before returning to
    // it.
    CreationClient.close();
    if (parent instanceof CommunityGalleryScreen gallery) gallery.invalidate();
    minecraft.setScreenAndShow(parent);
  }
}
