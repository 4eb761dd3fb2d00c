/*
 * Lets the owner of a creation choose who can see it and send it for review. The visibility button
 * cycles private, group and server; submit sends the chosen visibility with the creation's id and
 * revision, and withdraw takes a shared or reviewed creation back. Every reply's status shows in
 * the notice, and its entry metadata (revision, visibility, review and flags) is copied into the
 * same JSON object the detail screen holds, so the parent shows the new state when it returns.
 * Closing releases CreationClient and invalidates the parent so it refreshes from the server.
 */
package dev.braritec.rpg.client.help;

import com.google.gson.JsonObject;

import dev.braritec.rpg.building.community.CreationRuntime;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CreationSharingScreen extends CreationCanvas {
  /** The server's visibility names, in the order the button cycles them. */
  private static final List<String> VISIBILITIES = List.of("PRIVATE", "GROUP", "SERVER");
  private final Screen parent;
  private final JsonObject data;
  private String visibility;
  /**
   * A key suffix under "status.", or "sharing_help" while idle.
   */
  private String status = "sharing_help";
  private Button notice;
  private Button withdraw;

  CreationSharingScreen(Screen parent, JsonObject data) {
    super(text("sharing"));
    this.parent = parent;
    this.data = data;
    String current = data.has("visibility") ? data.get("visibility").getAsString() : "PRIVATE";
    this.visibility = VISIBILITIES.contains(current) ? current : "PRIVATE";
  }

  private static Component text(String key, Object... args) {
    return CreationRuntime.text(key, args);
  }

  private static Component visibilityText(String value) {
    return text("visibility." + value.toLowerCase(Locale.ROOT));
  }

  private Component explanation() {
    return text(status.equals("sharing_help") ? status : "status." + status);
  }

  @Override
  protected void init() {
    super.init();
    int x = 24;
    int w = width - 48;
    addRenderableWidget(Button.builder(visibilityText(visibility), b -> {
      // Wraps from SERVER back to PRIVATE.
      visibility = VISIBILITIES.get((VISIBILITIES.indexOf(visibility) + 1) % VISIBILITIES.size());
      b.setMessage(visibilityText(visibility));
    }).bounds(x, 60, w, 20).build());
    addRenderableWidget(Button.builder(text("submit"), b -> submit())
        .bounds(x, 86, w / 2 - 3, 20)
        .build());
    withdraw = addRenderableWidget(Button.builder(text("withdraw"), b -> withdraw())
        .bounds(x + w / 2 + 3, 86, w / 2 - 3, 20)
        .build());
    refreshWithdraw();
    notice = addRenderableWidget(CreationNotice.button(this, x, height - 54, w, this::explanation));
    CreationNotice.update(notice, font, explanation());
    addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
        .bounds(x, height - 29, w, 20)
        .build());
  }

  /**
   * Withdrawing only makes sense while the creation waits for review or is approved.
   */
  private void refreshWithdraw() {
    if (withdraw == null) return;
    String review = data.has("review") ? data.get("review").getAsString() : "DRAFT";
    withdraw.active = review.equals("REVIEW") || review.equals("APPROVED");
  }

  private JsonObject identity() {
    JsonObject o = new JsonObject();
    o.add("id", data.get("id"));
    o.add("revision", data.get("revision"));
    return o;
  }

  private void submit() {
    JsonObject o = identity();
    o.addProperty("visibility", visibility);
    CreationClient.request("submit", o, this::reply);
  }

  private void withdraw() {
    CreationClient.request("withdraw", identity(), this::reply);
  }

  /**
   * The metadata is copied even if the player already left, so the parent's data stays current.
   */
  private void reply(JsonObject doc) {
    status = doc.get("status").getAsString();
    CreationClient.metadata(data, doc);
    refreshWithdraw();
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
    String title = data.has("title") ? data.get("title").getAsString() : "";
    String review = data.has("review") ? data.get("review").getAsString() : "DRAFT";
    g.textWithWordWrap(font,
        Component.literal(font.plainSubstrByWidth(title, width - 48))
            .append(" · ")
            .append(text("review." + review.toLowerCase(Locale.ROOT))),
        24, 32, width - 48, 0xFFBDCDBB);
  }

  @Override
  public void onClose() {
    CreationClient.close();
    if (parent instanceof CommunityCreationScreen creation) creation.invalidate();
    minecraft.setScreenAndShow(parent);
  }
}
