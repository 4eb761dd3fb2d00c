/*
 * Edits three gallery filters (difficulty, size and a free-text material) and hands them back
 * through the Apply callback only when the apply button is pressed. Back returns to the parent
 * without calling Apply, so the parent's filters stay as they were. Difficulty and size cycle
 * through fixed lists whose first entry is the empty string.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.building.community.CreationRuntime;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CreationFiltersScreen extends CreationCanvas
{
  /**
   * Receives the three chosen values, with the empty string for an unset difficulty or size.
   */
  interface Apply { void accept(String difficulty, String size, String material); }
  private final Screen parent;
  private final Apply apply;
  private String difficulty;
  private String size;
  private String material;
  private EditBox materialBox;

  CreationFiltersScreen(final Screen parent, final String difficulty, final String size, final String material, final Apply apply)
  {
    super(text("filters"));
    this.parent = parent;
    this.difficulty = difficulty;
    this.size = size;
    this.material = material;
    this.apply = apply;
  }

  private static Component text(final String key, final Object... args) { return CreationRuntime.text(key, args); }
  /**
   * Steps to the following entry and wraps at the end, so "large" (index 3) becomes (3 + 1) % 4 =
   * 0, the empty string. An unknown value also lands on entry 0, since indexOf returns -1.
   */
  private static String next(final String value, final List<String> list) { return list.get((list.indexOf(value) + 1) % list.size()); }

  @Override
  protected void init()
  {
    super.init();
    // On a rebuild after resize, the typed material is kept before the box is replaced; on the
    // first init materialBox is null and the constructor value is used.
    if (this.materialBox != null) this.material = this.materialBox.getValue();
    final int x = 24;
    final int w = this.width - 48;
    addRenderableWidget(Button.builder(text("difficulty." + this.difficulty), b -> {
      this.difficulty = next(this.difficulty, List.of("", "simple", "standard", "advanced"));
      b.setMessage(text("difficulty." + this.difficulty));
    }).bounds(x, 48, w, 20).tooltip(Tooltip.create(text("difficulty_rules"))).build());
    addRenderableWidget(Button.builder(text("size." + this.size), b -> {
      this.size = next(this.size, List.of("", "small", "medium", "large"));
      b.setMessage(text("size." + this.size));
    }).bounds(x, 80, w, 20).build());
    this.materialBox = addRenderableWidget(new EditBox(this.font, x, 124, w, 20, text("filter_material")));
    this.materialBox.setHint(text("filter_material"));
    this.materialBox.setMaxLength(80);
    this.materialBox.setValue(this.material);
    addRenderableWidget(Button.builder(text("filter_apply"), b -> {
      // Reads the material directly from the box, because this.material is refreshed only on
      // rebuild.
      this.apply.accept(this.difficulty, this.size, this.materialBox.getValue());
      this.minecraft.setScreenAndShow(this.parent);
    }).bounds(x, this.height - 29, w / 2 - 3, 20).build());
    addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(x + w / 2 + 3, this.height - 29, w / 2 - 3, 20).build());
  }

  @Override
  public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float dt)
  {
    CreationNotice.background(g, this.width, this.height);
    super.extractRenderState(g, mx, my, dt);
    g.centeredText(this.font, this.title, this.width / 2, 12, 0xFFEA_DFC3);
    // The label at y 111 sits just above the material box at y 124.
    g.text(this.font, text("filter_material"), 24, 111, 0xFFBD_CDBB);
  }

  @Override
  public void onClose()
  {
    this.minecraft.setScreenAndShow(this.parent);
  }
}
