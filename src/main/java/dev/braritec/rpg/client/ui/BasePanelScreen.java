/*
 * Shows a base-permission panel whose whole state arrives through the slots of a chest menu. Each
 * slot's item lore lines carry text, numbers and "true" flags, and every button sends a numbered
 * menu action to the server rather than changing anything locally. Slot 0 holds the summary, slots
 * 1 to 6 the member rows, slot 7 the control flags, and slot 8 a pending action that switches the
 * screen into confirm/cancel mode. init lays out the widgets, and tick re-reads the slots through
 * update every tick, closing the screen once the player's open container is no longer this menu.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.permissions.BasePanel;
import dev.braritec.rpg.permissions.BaseRoles;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.component.ItemLore;

public final class BasePanelScreen extends Screen implements MenuAccess<ChestMenu> {
    /**
     * Grant buttons form six member rows by four columns (build, storage, admin, remove); their
     * action ids are 9 + row*4 + col, so 9 to 32.
     */
    private final ChestMenu menu; private final Button[][] grants=new Button[6][4];
    private Button previous,next,maintain,confirm,cancel,effects,border,details;
    private int left,top,panelWidth,panelHeight,rowY,rowHeight; private boolean compact;
    private final GuiScaleLease scale=new GuiScaleLease();
    @Override public ChestMenu getMenu(){return menu;}
    public BasePanelScreen(ChestMenu menu){super(BasePanel.TITLE);this.menu=menu;}
    /**
     * An empty slot, or an item without lore, yields an empty list.
     */
    private List<Component> lines(int slot){return menu.getSlot(slot).getItem().getOrDefault(DataComponents.LORE,ItemLore.EMPTY).lines();}
    /**
     * Returns "" when the line is missing, so flag reads false and the mask parse falls back to 0
     * for absent data.
     */
    private String value(int slot,int line){var lore=lines(slot);return line<lore.size()?lore.get(line).getString():"";}
    private boolean flag(int slot,int line){return value(slot,line).equals("true");}
    /**
     * Drops the click unless this menu is still the player's open container, so no action goes out
     * with a stale container id.
     */
    private void send(int action){if(minecraft.gameMode!=null&&minecraft.player!=null&&minecraft.player.containerMenu==menu)minecraft.gameMode.handleInventoryButtonClick(menu.containerId,action);}
    private Button button(Component text,int action,int x,int y,int width){return addRenderableWidget(Button.builder(text,button->send(action)).bounds(x,y,width,18).build());}
    private static Component label(String key){return FieldworkScreen.text("base."+key);}
    @Override protected void init(){
        // Asks for a GUI scale at which the window offers at least 560 by 350 scaled pixels; the
        // next line re-reads width and height from the window after this call.
        scale.fit((availableWidth,availableHeight)->availableWidth>=560&&availableHeight>=350);
        width=minecraft.getWindow().getGuiScaledWidth();height=minecraft.getWindow().getGuiScaledHeight();
        panelWidth=Math.min(600,width-12);panelHeight=Math.min(338,height-12);left=(width-panelWidth)/2;top=(height-panelHeight)/2;
        // Grant columns are right-aligned and at least 38 wide; at the full 600 width each is
        // (600-140)/4 = 115, starting 128 px in from the left edge, which leaves that strip for
        // member names. Below 320 px of height, compact mode shrinks row spacing from 19 to 13.
        compact=panelHeight<320;rowY=top+100;rowHeight=compact?13:19;int column=Math.max(38,(panelWidth-140)/4),start=left+panelWidth-12-column*4;
        for(int row=0;row<6;row++)for(int col=0;col<4;col++)grants[row][col]=button(Component.empty(),9+row*4+col,start+col*column,rowY+row*rowHeight,column-3);
        previous=button(label("previous"),36,left+10,top+panelHeight-45,68);next=button(label("next"),37,left+82,top+panelHeight-45,68);
        border=button(label("border"),38,left+10,top+panelHeight-24,82);maintain=button(BasePanel.text("prepare_maintenance"),39,left+96,top+panelHeight-24,110);effects=button(label("effects"),40,left+210,top+panelHeight-24,110);
        // Opens a detail screen with the full slot 0 summary, plus the pending action's name and
        // lore from slot 8 when one exists; it sends no action.
        details=addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"),button->{var text=(lines(0).isEmpty()?ActionStatus.text("reason.unobserved"):BasePanel.text("observed")).copy().append("\n\n");for(var line:lines(0))text.append(line).append("\n");if(!menu.getSlot(8).getItem().isEmpty()){text.append("\n").append(menu.getSlot(8).getItem().getHoverName()).append("\n");for(var line:lines(8))text.append(line).append("\n");}minecraft.setScreenAndShow(new ContextDetailsScreen(this,title,text));}).bounds(left+324,top+panelHeight-24,104,18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),button->onClose()).bounds(left+panelWidth-76,top+panelHeight-24,66,18).build());
        confirm=button(label("confirm"),41,left+12,top+panelHeight-48,panelWidth-140);cancel=button(Component.translatable("gui.cancel"),42,left+panelWidth-116,top+panelHeight-48,104);
        // Compact rows are 13 px apart, so the default 18 px buttons would overlap the next row.
        if(compact)for(var row:grants)for(var button:row)button.setHeight(12);
        // update runs before focus is chosen so that maintain.active reflects the current flags.
        update();if(maintain.active)setInitialFocus(maintain);
    }
    private void update(){
        // A non-empty slot 8 means an action awaits confirmation: grants and navigation hide, and
        // only confirm and cancel show.
        boolean pending=!menu.getSlot(8).getItem().isEmpty();
        for(int row=0;row<6;row++)for(int col=0;col<4;col++){
            var button=grants[row][col];boolean member=!menu.getSlot(row+1).getItem().isEmpty();int mask=0;try{mask=Integer.parseInt(value(row+1,0));}catch(NumberFormatException ignored){}
            var names=compact?new String[]{"short_build","short_storage","short_admin","short_remove"}:new String[]{"build","storage","admin","remove"};
            // Columns 0 to 2 show a tick when bit col is set in the mask, otherwise a dash. For
            // mask 5 (binary 101), build and admin show a tick and storage a dash; remove carries
            // no marker.
            button.setMessage((compact?BasePanel.text(names[col]):label(names[col])).copy().append(col==3?"":((mask&1<<col)!=0?" ✓":" —")));
            button.visible=!pending&&member;button.active=flag(7,5)&&flag(row+1,2)&&(col!=2||flag(7,3));
            // The tooltip previews the roles the member would hold after the click: the mask with
            // this column's bit flipped, or no roles (0) for remove.
            if(member)button.setTooltip(Tooltip.create(BasePanel.text("role_button_help",menu.getSlot(row+1).getItem().getHoverName(),col==3?BaseRoles.description(0):BaseRoles.description(mask^(1<<col)))));
        }
        previous.visible=next.visible=!pending;previous.active=flag(7,0);next.active=flag(7,1);maintain.visible=effects.visible=border.visible=!pending;maintain.active=flag(7,4);effects.active=flag(7,6);border.active=!lines(0).isEmpty();confirm.visible=cancel.visible=pending;if(pending)confirm.setMessage(menu.getSlot(8).getItem().getHoverName());
        details.setTooltip(Tooltip.create(BasePanel.text("details_help")));
    }
    /**
     * Leaves once the container is gone; otherwise refreshes from the latest slot contents.
     */
    @Override public void tick(){if(minecraft.player==null||minecraft.player.containerMenu!=menu)minecraft.setScreenAndShow(null);else update();}
    /**
     * Does nothing while another screen, such as the details screen, is showing; otherwise closes
     * the player's container first when it is still this menu.
     */
    @Override public void onClose(){if(minecraft.gui.screen()!=this)return;if(minecraft.player!=null&&minecraft.player.containerMenu==menu)minecraft.player.closeContainer();super.onClose();}
    @Override public boolean isPauseScreen(){return false;}@Override public void removed(){scale.release();super.removed();}
    @Override public void extractBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){extractTransparentBackground(graphics);VanillaPanels.panel(graphics,left,top,panelWidth,panelHeight);}
    private void fitted(GuiGraphicsExtractor graphics, Component text, int x, int y, int maxWidth, int color, int mouseX, int mouseY) {
        VanillaPanels.fitted(graphics, font, text, x, y, maxWidth, color, mouseX, mouseY);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,Identifier.fromNamespaceAndPath("braritec_rpg","function/base"),left+10,top+6,20,20);fitted(graphics,title,left+38,top+9,panelWidth-48,0xFF303030,mouseX,mouseY);
        var summary=lines(0);
        if(summary.isEmpty())fitted(graphics,ActionStatus.text("reason.unobserved"),left+10,top+34,panelWidth-20,0xFF505050,mouseX,mouseY);
        int y=0;for(int index:new int[]{0,1,7,8,4})if(index<summary.size()){fitted(graphics,summary.get(index),left+10,top+25+y*12,panelWidth-20,index==0?0xFF493819:index==4?0xFF505050:0xFF303030,mouseX,mouseY);y++;}
        if(!menu.getSlot(8).getItem().isEmpty()){
            // Wraps each pending-action lore line to the panel width. Lines past top + panelHeight
            // - 54 are not drawn, keeping them clear of the confirm row, though textY keeps
            // advancing.
            fitted(graphics,menu.getSlot(8).getItem().getHoverName(),left+10,rowY,panelWidth-20,0xFF493819,mouseX,mouseY);int textY=rowY+15;for(var line:lines(8))for(var wrapped:font.split(line,panelWidth-24)){if(textY<top+panelHeight-54)graphics.text(font,wrapped,left+12,textY,0xFF303030,false);textY+=11;}
        } else {
        // Member names are clipped to the space left of the first grant column.
        for(int row=0;row<6;row++)if(!menu.getSlot(row+1).getItem().isEmpty())fitted(graphics,menu.getSlot(row+1).getItem().getHoverName(),left+10,rowY+row*rowHeight+5,grants[row][0].getX()-left-16,0xFF303030,mouseX,mouseY);
        if(!menu.getSlot(7).getItem().isEmpty())fitted(graphics,menu.getSlot(7).getItem().getHoverName(),left+158,top+panelHeight-40,panelWidth-175,0xFF505050,mouseX,mouseY);}
        super.extractRenderState(graphics,mouseX,mouseY,delta);
    }
    @Override public Component getNarrationMessage(){var text=title.copy();var summary=lines(0);if(summary.isEmpty())text.append(". ").append(ActionStatus.text("reason.unobserved"));for(int index:new int[]{0,1,7,8})if(index<summary.size())text.append(". ").append(summary.get(index));if(!menu.getSlot(8).getItem().isEmpty()){text.append(". ").append(menu.getSlot(8).getItem().getHoverName());for(var line:lines(8))text.append(". ").append(line);}return text;}
}
