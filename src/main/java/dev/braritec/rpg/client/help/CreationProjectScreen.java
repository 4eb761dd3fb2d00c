/*
 * Assembles a multi-module project from designs passed to add, holding the draft in static fields
 * so it outlives this screen and is reset when the client connection changes. The screen cycles
 * the selected module, edits its offset and setup, removes modules, and saves the whole draft as
 * one design through an "import" request once it holds at least two modules. commit copies the
 * form into the draft and runs before every action that changes the selection, rebuilds, resizes
 * or closes. The right side draws a scaled top-down map of the module footprints.
 */
package dev.braritec.rpg.client.help;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.braritec.rpg.building.community.CreationModel;
import dev.braritec.rpg.building.community.CreationRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CreationProjectScreen extends CreationCanvas
{
  /**
   * The connection the static draft belongs to, compared by reference only.
   */
  private static Object connection;
  private static final List<CreationModel.Module> draft = new ArrayList<>();
  private static String draftTitle = "";
  private static String category = "homes";
  private static String dimension = "any";
  private final Screen parent;
  private int selected;
  private String status = "project_help";
  private EditBox name;
  private EditBox offset;
  private EditBox setup;
  private Button notice;
  private Button save;

  private static Component text(final String key, final Object... args)
  {
    return CreationRuntime.text(key, args);
  }

  /**
   * Called from add and from the constructor; any change of connection object, including to or
   * from null, discards the draft and restores the defaults.
   */
  private static void boundConnection()
  {
    final Object current = Minecraft.getInstance().getConnection();
    if (current != connection) {
      draft.clear();
      draftTitle = "";
      category = "homes";
      dimension = "any";
      connection = current;
    }
  }

  public static String add(final CreationModel.Design design)
  {
    boundConnection();
    // Rejects modular designs, designs with more than 512 cells, and any ninth module, all under
    // the key "module_bounds".
    if (design.modular() || design.cells().size() > 512 || draft.size() >= 8) return "module_bounds";
    // "any" acts as a wildcard on either side; two different concrete dimensions are refused.
    if (!draft.isEmpty() && !dimension.equals("any") && !design.dimension().equals("any") && !dimension.equals(design.dimension())) return "project_dimension";
    // New modules go in rows of four, 32 blocks apart: the second gets x 32, z 0, and the fifth
    // (draft size 4) gets x 0, z 32.
    final int x = draft.isEmpty() ? 0 : 32 * (draft.size() % 4);
    if (draft.isEmpty()) {
      category = design.category();
      dimension = design.dimension();
      draftTitle = design.title();
    }
    // The project adopts the first concrete dimension added after modules that had "any".
    if (dimension.equals("any")) dimension = design.dimension();
    draft.add(new CreationModel.Module(design.title(), x, 0, 32 * (draft.size() / 4), "", design.cells()));
    return "module_added";
  }

  public CreationProjectScreen(final Screen parent) { super(text("project")); this.parent = parent; boundConnection(); }
  private EditBox field(final int x, final int y, final int w, final int max, final String label, final String value) { final EditBox box = addRenderableWidget(new EditBox(this.font, x, y, w, 20, text(label))); box.setMaxLength(max); box.setValue(value); box.setHint(text(label)); return box; }
  private int formWidth() { return Math.max(190, (this.width - 64) / 2); }
  @Override protected void init() {
    super.init();
    final int x = 24, w = formWidth();
    // The draft is static and may have shrunk since the last init, so the selection is clamped;
    // with an empty draft it is 0.
    this.selected = Math.clamp(this.selected, 0, Math.max(0, draft.size() - 1));
    this.name = field(x, 43, w, 64, "title_field", draftTitle);
    final Component removeLabel = text("remove"); final int removeWidth = Math.max(64, this.font.width(removeLabel) + 16);
    // The edits are committed before the selection moves; if commit fails, the selection stays.
    // Math.max(1, …) keeps the modulo away from zero.
    addRenderableWidget(Button.builder(text("project_module", draft.isEmpty() ? 0 : this.selected + 1, draft.size()), b -> { if (!commit()) return; this.selected = (this.selected + 1) % Math.max(1, draft.size()); rebuildWidgets(); }).bounds(x, 75, w - removeWidth - 6, 20).tooltip(Tooltip.create(draft.isEmpty() ? text("project_help") : Component.literal(draft.get(this.selected).label()))).build()).active = !draft.isEmpty();
    addRenderableWidget(Button.builder(removeLabel, b -> { if (draft.isEmpty() || !commit()) return; draft.remove(this.selected); this.selected = 0; rebuildWidgets(); }).bounds(x + w - removeWidth, 75, removeWidth, 20).build()).active = !draft.isEmpty();
    final CreationModel.Module m = draft.isEmpty() ? null : draft.get(this.selected);
    this.offset = field(x, 128, w, 48, "project_offset", m == null ? "0 0 0" : m.x() + " " + m.y() + " " + m.z());
    this.setup = field(x, 182, w, 512, "project_setup", m == null ? "" : m.setup());
    // Offset, setup and apply are disabled when no module is selected.
    this.offset.active = this.setup.active = m != null; addRenderableWidget(Button.builder(text("project_apply"), b -> { if (commit()) { this.status = "project_help"; rebuildWidgets(); } }).bounds(x, 210, w, 20).build()).active = m != null;
    final int footerWidth = this.width - 48;
    // Keys that start with "project_" are used as they are; all others are looked up under
    // "status.".
    this.notice = addRenderableWidget(CreationNotice.button(this, x, this.height - 54, footerWidth, () -> text(this.status.startsWith("project_") ? this.status : "status." + this.status)));
    this.save = addRenderableWidget(Button.builder(text("save_private"), b -> save()).bounds(x, this.height - 29, footerWidth / 2 - 3, 20).build());
    // Saving needs at least two modules.
    this.save.active = draft.size() >= 2;
    addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(x + footerWidth / 2 + 3, this.height - 29, footerWidth / 2 - 3, 20).build());
  }
  /**
   * Stores the cleaned title (at most 64), then the selected module's offset and setup, keeping
   * its label and cells. intValueExact throws on fractions or values out of int range. On any
   * failure the status becomes "module_bounds" and false is returned, leaving that module
   * unchanged while the title is already stored.
   */
  private boolean commit() { try { draftTitle = CreationModel.plain(this.name.getValue(), 64); if (!draft.isEmpty()) { final CreationModel.Module old = draft.get(this.selected); final JsonArray pos = CreationEditorScreen.coordinates(this.offset.getValue()); draft.set(this.selected, new CreationModel.Module(old.label(), integerAt(pos, 0), integerAt(pos, 1), integerAt(pos, 2), this.setup.getValue(), old.cells())); } return true; } catch (final RuntimeException ignored) { this.status = "module_bounds"; return false; } }
  private static int integerAt(final JsonArray a, final int n) { return a.get(n).getAsBigDecimal().intValueExact(); }
  /**
   * After "saved", the draft is cleared, and the widgets are rebuilt only if this screen is still
   * shown; otherwise only the save button is disabled. A failure whose message is only lowercase
   * letters and underscores is used as the status key; any other becomes "invalid_document".
   */
  private void save() { if (!commit()) return; try { final CreationModel.Design design = new CreationModel.Design(draftTitle, category, "", dimension, List.of(), draft); final JsonObject payload = new JsonObject(); payload.add("design", CreationModel.json(design)); CreationClient.request("import", payload, reply -> { this.status = reply.get("status").getAsString(); if (this.status.equals("saved")) { draft.clear(); draftTitle = ""; if (this.minecraft.gui.screen() == this) rebuildWidgets(); else if (this.save != null) this.save.active = false; } }); } catch (final RuntimeException broken) { this.status = broken.getMessage() != null && broken.getMessage().matches("[a-z_]+") ? broken.getMessage() : "invalid_document"; } }
  @Override public void tick() { CreationNotice.update(this.notice, this.font, text(this.status.startsWith("project_") ? this.status : "status." + this.status)); }
  @Override public Component getNarrationMessage() { if (draft.isEmpty()) return this.title.copy().append(". ").append(text("project_empty_layout")); final CreationModel.Module module = draft.get(this.selected); return this.title.copy().append(". ").append(text("project_module", this.selected + 1, draft.size())).append(". ").append(module.label()).append(". ").append(text("project_draft_module", module.x(), module.y(), module.z(), module.cells().size())); }
  @Override public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float dt) { CreationNotice.background(g,this.width,this.height); super.extractRenderState(g,mx,my,dt); g.centeredText(this.font,this.title,this.width/2,12,0xFFEA_DFC3); g.text(this.font,text("title_field"),24,31,0xFFBD_CDBB); g.textWithWordWrap(this.font,text("project_offset"),24,103,formWidth(),0xFFBD_CDBB); g.textWithWordWrap(this.font,text("project_setup"),24,157,formWidth(),0xFFBD_CDBB); arrangement(g,mx,my); }
  /**
   * Finds the x/z bounds of every cell shifted by its module offset, with the maximum exclusive
   * (+1), and sets unit, the pixels per block, to the smaller of the two fit ratios after 20 px of
   * margin, then centres the map. Example: a 64-block span in a 220 px wide area gives 200 / 64 =
   * 3.125. Each module is drawn as the box around its own cells, at least 3 px each way; a module
   * without cells falls back to a 1×1 box. The selected module gets corner marks, and hovering
   * shows its label and offset.
   */
  private void arrangement(final GuiGraphicsExtractor g,final int mx,final int my){final int x=40+formWidth(),w=this.width-x-24,top=58,bottom=this.height-95;g.textWithWordWrap(this.font,text("project_arrangement"),x,31,w,0xFFBD_CDBB);g.fill(x,top,x+w,bottom,0xFF11_1C17);if(draft.isEmpty()){g.textWithWordWrap(this.font,text("project_empty_layout"),x+8,top+12,w-16,0xFFBD_CDBB);return;}int minX=Integer.MAX_VALUE,minZ=Integer.MAX_VALUE,maxX=Integer.MIN_VALUE,maxZ=Integer.MIN_VALUE;for(final CreationModel.Module module:draft)for(final CreationModel.Cell cell:module.cells()){minX=Math.min(minX,module.x()+cell.x());minZ=Math.min(minZ,module.z()+cell.z());maxX=Math.max(maxX,module.x()+cell.x()+1);maxZ=Math.max(maxZ,module.z()+cell.z()+1);}final float unit=Math.min((w-20f)/Math.max(1,maxX-minX),(bottom-top-20f)/Math.max(1,maxZ-minZ));final int originX=x+w/2-Math.round((maxX-minX)*unit/2),originZ=top+(bottom-top)/2-Math.round((maxZ-minZ)*unit/2);for(int n=0;n<draft.size();n++){final CreationModel.Module module=draft.get(n);final int aX=module.cells().stream().mapToInt(CreationModel.Cell::x).min().orElse(0),aZ=module.cells().stream().mapToInt(CreationModel.Cell::z).min().orElse(0),bX=module.cells().stream().mapToInt(CreationModel.Cell::x).max().orElse(0)+1,bZ=module.cells().stream().mapToInt(CreationModel.Cell::z).max().orElse(0)+1,a=originX+Math.round((module.x()+aX-minX)*unit),b=originZ+Math.round((module.z()+aZ-minZ)*unit),W=Math.max(3,Math.round((bX-aX)*unit)),H=Math.max(3,Math.round((bZ-aZ)*unit));g.fill(a,b,a+W,b+H,n==this.selected?0xFF52_7052:0xFF36_4B3C);g.outline(a,b,W,H,n==this.selected?0xFFEA_DFC3:0xFF8F_A897);g.text(this.font,Integer.toString(n+1),a+2,b+2,0xFFF6_ECD2,false);if(n==this.selected){g.fill(a,b,a+3,b+Math.min(H,8),0xFFEA_DFC3);g.fill(a,b,a+Math.min(W,8),b+3,0xFFEA_DFC3);}if(mx>=a&&mx<a+W&&my>=b&&my<b+H)g.setTooltipForNextFrame(this.font,Component.literal((n+1)+" · "+module.label()).append("\n").append(text("project_draft_module",module.x(),module.y(),module.z(),module.cells().size())),mx,my);}g.textWithWordWrap(this.font,text("project_draft_module",draft.get(this.selected).x(),draft.get(this.selected).y(),draft.get(this.selected).z(),draft.get(this.selected).cells().size()),x,bottom+4,w,0xFFBD_CDBB);}
  /**
   * Edits are committed into the static draft before the widgets are recreated; name is null
   * before the first init.
   */
  @Override public void resize(final int width, final int height) { if (this.name != null) commit(); super.resize(width, height); }
  /**
   * Commits the edits whether or not they are valid, so the draft keeps what could be parsed, then
   * releases the client and returns to the parent.
   */
  @Override public void onClose() { commit(); CreationClient.close(); if (this.parent instanceof final CommunityGalleryScreen gallery) gallery.invalidate(); this.minecraft.setScreenAndShow(this.parent); }
}
