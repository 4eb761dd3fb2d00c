/*
 * Settles one community placement that was interrupted (for example by a server stop) and is
 * waiting for a decision. It shows the creation's title, dimension, origin and block count, and
 * offers three "recover" requests for that operation id: resume the placement, cancel it (undoing
 * what was placed) or preserve what already stands and drop the rest. Resume and cancel are only
 * offered to the owner; an administrator deciding for someone else may only preserve, which is
 * what the server allows. The reply status shows in the notice, and closing invalidates a gallery
 * parent so its recovery list is fetched again.
 */
package dev.braritec.rpg.client.help;

import com.google.gson.JsonObject;

import dev.braritec.rpg.building.community.CreationRuntime;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CreationRecoveryScreen extends CreationCanvas {
  private final Screen parent;
  private final JsonObject entry;
  /**
   * A key suffix under "status.", or "recovery_help" while idle.
   */
  private String status = "recovery_help";
  /** Set once the server settled the operation, after which no further decision is sent. */
  private boolean settled;
  private Button notice;
  private Button resume;
  private Button cancel;
  private Button preserve;

  CreationRecoveryScreen(Screen parent, JsonObject entry) {
    super(text("recover"));
    this.parent = parent;
    this.entry = entry;
  }

  private static Component text(String key, Object... args) {
    return CreationRuntime.text(key, args);
  }

  private Component explanation() {
    return text(status.equals("recovery_help") ? status : "status." + status);
  }

  private boolean owner() {
    return entry.has("ownerDecision") && entry.get("ownerDecision").getAsBoolean();
  }

  @Override
  protected void init() {
    super.init();
    int x = 24;
    int w = width - 48;
    int third = (w - 12) / 3;
    resume = addRenderableWidget(Button.builder(text("recover_resume"), b -> decide(false, false))
        .bounds(x, 100, third, 20)
        .build());
    cancel = addRenderableWidget(Button.builder(text("recover_cancel"), b -> decide(true, false))
        .bounds(x + third + 6, 100, third, 20)
        .build());
    preserve = addRenderableWidget(Button.builder(text("recover_preserve"), b -> decide(false, true))
        .bounds(x + 2 * (third + 6), 100, w - 2 * (third + 6), 20)
        .build());
    refreshButtons();
    notice = addRenderableWidget(CreationNotice.button(this, x, height - 54, w, this::explanation));
    CreationNotice.update(notice, font, explanation());
    addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
        .bounds(x, height - 29, w, 20)
        .build());
  }

  private void refreshButtons() {
    if (resume == null) return;
    boolean open = !settled && !CreationClient.busy();
    resume.active = open && owner();
    cancel.active = open && owner();
    preserve.active = open;
  }

  private void decide(boolean cancelPlacement, boolean preservePlaced) {
    JsonObject o = new JsonObject();
    o.add("operation", entry.get("id"));
    o.addProperty("cancel", cancelPlacement);
    o.addProperty("preserve", preservePlaced);
    CreationClient.request("recover", o, doc -> {
      status = doc.get("status").getAsString();
      // Statuses that ask to try again leave the decision open; every other reply settles it.
      settled = !doc.has("local") && !status.equals("busy") && !status.equals("recovery_required")
          && !status.equals("changed") && !status.equals("storage_error") && !status.equals("permission");
      refreshButtons();
    });
    refreshButtons();
  }

  @Override
  public void tick() {
    refreshButtons();
    if (notice != null) CreationNotice.update(notice, font, explanation());
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
    CreationNotice.background(g, width, height);
    super.extractRenderState(g, mx, my, dt);
    g.centeredText(font, title, width / 2, 12, 0xFFEADFC3);
    String name = entry.has("title") ? entry.get("title").getAsString() : "";
    String dimension = entry.has("dimension") ? entry.get("dimension").getAsString() : "";
    String at = entry.has("origin") && entry.get("origin").isJsonArray()
        ? entry.getAsJsonArray("origin").get(0).getAsInt() + " "
            + entry.getAsJsonArray("origin").get(1).getAsInt() + " "
            + entry.getAsJsonArray("origin").get(2).getAsInt()
        : "?";
    int blocks = entry.has("blocks") ? entry.get("blocks").getAsInt() : 0;
    g.textWithWordWrap(font,
        Component.literal(font.plainSubstrByWidth(name, width - 48))
            .append("\n")
            .append(text("recover_site", dimension, at, blocks)),
        24, 36, width - 48, 0xFFBDCDBB);
  }

  @Override
  public void onClose() {
    CreationClient.close();
    if (parent instanceof CommunityGalleryScreen gallery) gallery.invalidate();
    minecraft.setScreenAndShow(parent);
  }
}
