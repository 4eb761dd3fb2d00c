/*
 * Asks a reviewer to confirm the verdict on a creation waiting for review. Approve and reject
 * return to the parent first and then hand true or false to the callback, which sends the review
 * request; back returns without calling it, so nothing is sent. The explanation of what each
 * verdict does is shown through the shared details button.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.building.community.CreationRuntime;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CreationReviewScreen extends CreationCanvas {
  private final Screen parent;
  private final Consumer<Boolean> decision;
  private Button notice;

  CreationReviewScreen(Screen parent, Consumer<Boolean> decision) {
    super(text("review_action"));
    this.parent = parent;
    this.decision = Objects.requireNonNull(decision);
  }

  private static Component text(String key, Object... args) {
    return CreationRuntime.text(key, args);
  }

  @Override
  protected void init() {
    super.init();
    int x = 24;
    int w = width - 48;
    // Approve and reject share the first row; the details notice and back sit at the bottom.
    addRenderableWidget(Button.builder(text("review_approve"), b -> decide(true))
        .bounds(x, height / 2 - 10, w / 2 - 3, 20)
        .build());
    addRenderableWidget(Button.builder(text("review_reject"), b -> decide(false))
        .bounds(x + w / 2 + 3, height / 2 - 10, w / 2 - 3, 20)
        .build());
    notice = addRenderableWidget(CreationNotice.button(this, x, height - 54, w, () -> text("review_help")));
    CreationNotice.update(notice, font, text("review_help"));
    addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
        .bounds(x, height - 29, w, 20)
        .build());
  }

  /**
   * The parent is shown before the callback runs, so a reply that checks whether the parent is
   * on screen finds it there.
   */
  private void decide(boolean approve) {
    minecraft.setScreenAndShow(parent);
    decision.accept(approve);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
    CreationNotice.background(g, width, height);
    super.extractRenderState(g, mx, my, dt);
    g.centeredText(font, title, width / 2, 12, 0xFFEADFC3);
    g.textWithWordWrap(font, text("review_question"), 24, 36, width - 48, 0xFFBDCDBB);
  }

  @Override
  public void onClose() {
    minecraft.setScreenAndShow(parent);
  }
}
