/*
 * Shows a device's state on a chest-menu screen, read each time from the custom data on the item
 * in slot 9, and drives actions by passing numeric codes to send. init builds every button once;
 * updateLabels then sets their text, tooltips, visibility and enabled state from that data, and
 * containerTick calls it every tick. Rendering has two modes, switched by the graph flag: text
 * readouts chosen by device kind, or a drawn network chain taken from the chain compound. Because
 * every getter reads slot 9 anew, what is shown follows the server's data with no state cached
 * here.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.electric.ElectricChain;
import dev.braritec.rpg.industry.electric.ElectricMenu;
import dev.braritec.rpg.industry.electric.SkyDetectors;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.CustomData;

public final class RedstoneDeviceScreen extends FittedFunctionScreen {
    /**
     * Several of these buttons share screen space; updateLabels hides all but the ones that fit
     * the current kind and mode.
     */
    private Button toggle, priority, readout, control, delay, reset, sensorMode, chainButton;
    /**
     * True while the chain view replaces the readouts; flipped only by chainButton.
     */
    private boolean graph;
    /**
     * Mouse position saved at the start of extractRenderState so the line helpers, which take no
     * mouse arguments, can pass it to VanillaPanels.fitted.
     */
    private int pointerX, pointerY;
    /**
     * Each kind test reads the "kind" string, defaulting to empty, so a slot without data matches
     * no kind.
     */
    private boolean sensor() { return SkyDetectors.sensor(reading().getStringOr("kind","")); }
    private boolean fuel() { return reading().getStringOr("kind","").equals("thermal_generator"); }
    private boolean branch() { return reading().getStringOr("kind","").equals("distributor"); }
    public RedstoneDeviceScreen(ChestMenu menu, Inventory inventory, Component title) { super(menu,inventory,title); }
    @Override protected int preferredWidth() { return 400; }
    @Override protected int preferredHeight() { return 330; }
    @Override protected int minimumCanvasWidth() { return 420; }
    @Override protected int minimumCanvasHeight() { return 356; }
    // The device state is carried as custom data on the item in slot 9.
    private CompoundTag reading() { return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); }
    /**
     * The three footer buttons split the width minus 28 px of margins; with imageWidth 400, third
     * is 124 and each button is 120 px wide at offsets 10, 138 and 266.
     */
    @Override protected void init() { super.init(); inventory(); if(fuel()) slot(0,imageWidth-43,65);
        int third=(imageWidth-28)/3;
        toggle=addRenderableWidget(Button.builder(ElectricMenu.text("running"), b->send(18,0)).bounds(leftPos+10,topPos+imageHeight-26,third-4,20).build());
        // Only distributors have a priority action; for any other kind this button opens the
        // details screen instead.
        priority=addRenderableWidget(Button.builder(ElectricMenu.text("guide_title"), b->{ if(branch()) send(19,0); else details(); }).bounds(leftPos+14+third,topPos+imageHeight-26,third-4,20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b->onClose()).bounds(leftPos+18+third*2,topPos+imageHeight-26,third-4,20).build());
        readout=addRenderableWidget(Button.builder(ElectricMenu.text("readout.0"), b->send(21,0)).bounds(leftPos+14,topPos+168,(imageWidth-32)/2,18).build());
        // With imageWidth 400 the control button is 245 px wide, and delay starts 4 px after it
        // and fills the remaining third of the row.
        control=addRenderableWidget(Button.builder(ElectricMenu.text("control.mode.0"), b->send(22,0)).bounds(leftPos+14,topPos+143,(imageWidth-32)*2/3,20).build());
        delay=addRenderableWidget(Button.builder(ElectricMenu.text("control.delay",1), b->send(23,0)).bounds(leftPos+18+(imageWidth-32)*2/3,topPos+143,(imageWidth-32)/3-4,20).build());
        reset=addRenderableWidget(Button.builder(ElectricMenu.text("control.reset"), b->send(24,0)).bounds(leftPos+18+(imageWidth-32)/2,topPos+168,(imageWidth-32)/2-4,18).build());
        // sensorMode sits on nearly the same row as control; the two never show together, because
        // one needs a sensor kind and the other a distributor.
        sensorMode=addRenderableWidget(Button.builder(ElectricMenu.text("sensor.mode.rain_detector.0"), b->send(25,0)).bounds(leftPos+14,topPos+145,imageWidth-28,20).build());
        // Code 20 is sent only when switching into the chain view, and labels are refreshed at
        // once so the detail buttons hide without waiting for the next tick.
        chainButton=addRenderableWidget(Button.builder(ElectricChain.text("short_title"), b->{ graph=!graph; if(graph) send(20,0); updateLabels(); }).bounds(leftPos+imageWidth-95,topPos+7,83,18).tooltip(Tooltip.create(ElectricChain.text("title"))).build());
        addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"), b->details()).bounds(leftPos+imageWidth-175,topPos+7,74,18).build());
        // Run once here so the first frame already shows labels that match the data instead of the
        // placeholder texts passed to the builders.
        updateLabels();
    }
    /**
     * The actions stay disabled until currentContext() holds and the data has a "kind" key.
     */
    private void updateLabels() { CompoundTag r=reading(); toggle.active=currentContext()&&r.contains("kind"); chainButton.active=currentContext()&&r.contains("kind"); priority.active=currentContext()&&r.contains("kind");
        toggle.setMessage(ProcessPresentation.text(r.getBooleanOr("manual_enabled",true)?"pause_action":"resume_action"));
        // The fuel slot is moved off screen for devices that do not burn fuel.
        String code=r.getStringOr("status_code","unobserved"); toggle.setTooltip(Tooltip.create(ActionStatus.text("next",ActionStatus.text(code+".next")).copy().append("\n").append(ActionStatus.text(code+".detail")))); slot(0,fuel()?imageWidth-43:-10000,fuel()?65:-10000); priority.setMessage(branch()?ElectricMenu.text("priority."+r.getIntOr("priority",2)):ElectricMenu.text("guide_title")); priority.setTooltip(Tooltip.create(ElectricMenu.text(branch()?"branch_priority_help":sensor()?"sensor.guide":"guide")));
        if(sensorMode!=null) { sensorMode.visible=sensor(); sensorMode.active=sensor()&&!r.getStringOr("kind","").equals("storm_detector"); sensorMode.setMessage(ElectricMenu.text("sensor.mode."+r.getStringOr("kind","")+"."+r.getIntOr("sensor_mode",0))); sensorMode.setTooltip(Tooltip.create(ElectricMenu.text("sensor.guide"))); }
        // Delay is shown only in control mode 5 and reset only in mode 6, and neither appears for
        // kinds other than distributor.
        if(control!=null) { int mode=r.getIntOr("control_mode",0); control.visible=control.active=branch(); control.setMessage(ElectricMenu.text("control.mode."+mode)); control.setTooltip(Tooltip.create(ElectricMenu.text("control.guide"))); delay.visible=delay.active=branch()&&mode==5; delay.setMessage(ElectricMenu.text("control.delay",r.getIntOr("control_delay",1))); reset.visible=reset.active=branch()&&mode==6; reset.setTooltip(Tooltip.create(ElectricMenu.text("control.memory_help"))); }
        // An action awaiting confirmation turns its button into a confirm button.
        int pending=r.getIntOr("pending_action",-1); Button pendingButton=switch(pending){case 18->toggle;case 19->priority;case 21->readout;case 22->control;case 23->delay;case 24->reset;case 25->sensorMode;default->null;};
        // This override must run after the normal messages above are set, or they would replace
        // the confirm label; readout is set later and so skips its own message when 21 is pending.
        if(pendingButton!=null){pendingButton.setMessage(Component.translatable("colony.braritec_rpg.confirm"));pendingButton.setTooltip(Tooltip.create(ElectricChain.text("confirm",ElectricChain.text("action."+pending))));}
        // Runs after the visibility rules above, so the chain view wins over them on every tick.
        if(graph) for(Button b:new Button[]{readout,control,delay,reset,sensorMode}) if(b!=null) b.visible=false;
        // In the chain view readout is hidden here too, because the branch check would otherwise
        // make it visible again.
        if(readout!=null) { readout.visible=readout.active=branch()&&!graph; if(pending!=21) readout.setMessage(ElectricMenu.text("readout."+r.getIntOr("readout",0))); readout.setTooltip(Tooltip.create(pending==21?ElectricChain.text("confirm",ElectricChain.text("action.21")):ElectricMenu.text("readout_help"))); } }
    /**
     * Closes the screen as soon as currentContext() fails; otherwise the labels are rebuilt from
     * fresh data every tick.
     */
    @Override protected void containerTick() { if(!currentContext()) { onClose(); return; } updateLabels(); }
    /**
     * Frames are drawn only for slots with x at or above 0, so the fuel slot moved to -10000 gets
     * no frame.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g,int mouseX,int mouseY,float partialTick) { super.extractBackground(g,mouseX,mouseY,partialTick); VanillaPanels.panel(g,leftPos,topPos,imageWidth,imageHeight); g.fill(leftPos+10,topPos+32,leftPos+imageWidth-10,topPos+inventoryTop()-16,0xFFE8DDB5); for(Slot slot:menu.slots) if(slot.x>=0) VanillaPanels.slot(g,leftPos+slot.x-1,topPos+slot.y-1); }
    /**
     * The title is fitted to imageWidth-192 so it ends before the details button, which starts at
     * imageWidth-175.
     */
    @Override protected void extractLabels(GuiGraphicsExtractor g,int mouseX,int mouseY) { VanillaPanels.fitted(g,font,title,12,12,imageWidth-192,0xFF303030,mouseX-leftPos,mouseY-topPos); g.text(font,playerInventoryTitle,inventoryLabelX,inventoryLabelY,0xFF303030,false); }
    /**
     * Coordinates are relative to the panel origin; the short form uses the full inner width of
     * imageWidth-32.
     */
    private void line(GuiGraphicsExtractor g,Component c,int y,int width){VanillaPanels.fitted(g,font,c,leftPos+16,topPos+y,width,0xFF303030,pointerX,pointerY);} private void line(GuiGraphicsExtractor g,Component c,int y){line(g,c,y,imageWidth-32);}
    /**
     * The chain view returns early, so none of the readout lines below are drawn in it.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){ pointerX=mouseX; pointerY=mouseY; super.extractRenderState(graphics,mouseX,mouseY,partialTick); if(graph){drawChain(graphics,mouseX,mouseY);return;} CompoundTag r=reading(); long stored=r.getLongOr("stored",0),cap=r.getLongOr("capacity",0),load=r.getLongOr("network_load",0);
        // A device counts as recorded once status_category differs from "unknown".
        String statusCode=r.getStringOr("status_code","unobserved"); boolean recorded=!r.getStringOr("status_category","unknown").equals("unknown");
        // Headline: the "state" text only when recorded, observed and the code is not "power";
        // else the code's reason, or the unobserved reason when unrecorded. Unobserved non-sensors
        // then get the short layout below and stop.
        line(graphics, recorded ? r.getBooleanOr("observed",false)&&!statusCode.equals("power") ? ElectricMenu.text(r.getStringOr("state","waiting")) : ActionStatus.text("reason."+statusCode) : ActionStatus.text("reason.unobserved"),42); if(!r.getBooleanOr("observed",false)&&!sensor()) {
            // In the short layout the next-step text falls back to the unobserved hint when
            // nothing has been recorded.
            if(cap>0){line(graphics,ElectricMenu.text("charge",stored,cap),65); line(graphics,ElectricMenu.text("ports",r.getIntOr("input",0),r.getIntOr("output",0),r.getIntOr("efficiency",0)),86);} line(graphics,ActionStatus.text((recorded?statusCode:"unobserved")+".next"),107); return; }
        // For fuel-burning devices the width shrinks to imageWidth-105, ending the text at
        // imageWidth-89, clear of the fuel slot at imageWidth-43.
        line(graphics,ActionStatus.text(statusCode+".next"),54,fuel()?imageWidth-105:imageWidth-32);
        // Sensors come first, then storage with capacity, then all other kinds. The charge bar is
        // scaled by stored/capacity, clamped to 0..1, so with width 368, 500 of 1000 fills 184 px;
        // cap>0 guards the division. Autonomy divides network_stored by load only when load is
        // positive.
        if(sensor()) { line(graphics,ElectricMenu.text("sensor.output",r.getIntOr("sensor_signal",0)),65); line(graphics,r.getStringOr("kind","").equals("lunar_detector")?Component.translatable("sky.braritec_rpg.moon."+r.getIntOr("sensor_phase",0)):ElectricMenu.text("sensor.local"),86); line(graphics,ElectricMenu.text("sensor.cost",r.getIntOr("sensor_power",1)),107); line(graphics,ElectricMenu.text("sensor.exposure"),127); }
        else if(cap>0) { line(graphics,ElectricMenu.text("charge",stored,cap),68); int w=imageWidth-32; graphics.fill(leftPos+16,topPos+83,leftPos+16+w,topPos+91,0xFF423B36); graphics.fill(leftPos+16,topPos+83,leftPos+16+(int)(w*Math.clamp((double)stored/cap,0,1)),topPos+91,0xFFA93A36); line(graphics,ElectricMenu.text("ports",r.getIntOr("input",0),r.getIntOr("output",0),r.getIntOr("efficiency",0)),98); line(graphics,load>0?ElectricMenu.text("autonomy",r.getLongOr("network_stored",0)/load):r.getLongOr("network_requested",0)>0?Component.translatable("rhythm.braritec_rpg.redstone.delivery_wait"):ElectricMenu.text("idle"),118); line(graphics,ElectricMenu.text("requested_supplied",r.getLongOr("network_requested",0),load),138); line(graphics,ElectricMenu.text("output_limit",r.getLongOr("network_output",0)),158); }
        else { line(graphics,ElectricMenu.text("requested_supplied",r.getLongOr("network_requested",0),load),65,fuel()?imageWidth-105:imageWidth-32); if(fuel()){graphics.text(font,ElectricMenu.text("fuel"),leftPos+imageWidth-71,topPos+51,0xFF303030,false); line(graphics,ElectricMenu.text("fuel_time",r.getLongOr("burn_seconds",0)),96);}else line(graphics,ElectricMenu.text("network_charge",r.getLongOr("network_stored",0)),86); line(graphics,branch()?ElectricMenu.text("control.inputs",ElectricMenu.text(r.getBooleanOr("control_a",false)?"control.on":"control.off"),ElectricMenu.text(r.getBooleanOr("control_b",false)?"control.on":"control.off")):ElectricMenu.text("output_limit",r.getLongOr("network_output",0)),106); line(graphics,ElectricMenu.text(branch()?"control.ports":"source_help."+r.getStringOr("kind","")),126); if(!branch())line(graphics,r.getLongOr("mechanical",0)>0?ElectricMenu.text("mechanical_load",r.getLongOr("mechanical",0)):ElectricMenu.text("circuit_help"),158); }
    }
    /**
     * The details screen is built from a fresh reading and gets this screen as its first argument.
     */
    private void details() { minecraft.setScreenAndShow(new ContextDetailsScreen(this,title,ProcessPresentation.electricDetails(reading()),true)); }
    /**
     * Narration joins the title, the status reason and the next-step hint, using the unobserved
     * texts when no status code is stored.
     */
    @Override public Component getNarrationMessage() { CompoundTag r=reading(); String c=r.getStringOr("status_code","unobserved"); return title.copy().append(". ").append(ActionStatus.text("reason."+c)).append(". ").append(ActionStatus.text(c+".next")); }
    /**
     * The drawing area runs from 36 px below the top to 20 px above inventoryTop(); an empty chain
     * compound shows only the unknown text.
     */
    private void drawChain(GuiGraphicsExtractor g,int mouseX,int mouseY){CompoundTag data=reading().getCompoundOrEmpty("chain");int x=leftPos+12,y=topPos+36,width=imageWidth-24,height=inventoryTop()-56;g.fill(x,y,x+width,y+height,0xFFE8DDB5);if(data.isEmpty()){g.text(font,ElectricChain.text("unknown"),x+4,y+4,0xFF303030,false);return;}
        // Nodes are projected obliquely: height shifts them right and up.
        ListTag nodes=data.getListOrEmpty("nodes"); int count=Math.min(nodes.size(),48); double[] u=new double[count],v=new double[count]; double min=Double.POSITIVE_INFINITY,max=Double.NEGATIVE_INFINITY,minv=Double.POSITIVE_INFINITY,maxv=Double.NEGATIVE_INFINITY; for(int i=0;i<count;i++){CompoundTag n=nodes.getCompoundOrEmpty(i);u[i]=n.getIntOr("x",0)+0.45*n.getIntOr("y",0);v[i]=n.getIntOr("z",0)-0.65*n.getIntOr("y",0);min=Math.min(min,u[i]);max=Math.max(max,u[i]);minv=Math.min(minv,v[i]);maxv=Math.max(maxv,v[i]);}
        // Checked after the bounds loop because with no nodes the bounds stay infinite. Each axis
        // is scaled to its spare space but capped at 48 px per unit, and Math.max(1, ...) keeps a
        // zero spread from dividing by zero; a u spread of 10 in width 376 gives 30.4 px per unit.
        // Points are centred on the midpoint of their bounds, with the centre pushed 5 px down.
        if(count==0){g.text(font,ElectricChain.text("unknown"),x+4,y+20,0xFF303030,false);return;} double scale=Math.min(48,(width-72)/Math.max(1,max-min)),scaleZ=Math.min(48,(height-64)/Math.max(1,maxv-minv)); int cx=x+width/2,cy=y+(height+10)/2; int[][] p=new int[count][2]; for(int i=0;i<count;i++){p[i][0]=cx+(int)((u[i]-(min+max)/2)*scale);p[i][1]=cy+(int)((v[i]-(minv+maxv)/2)*scaleZ);}
        // Rectangles of labels already placed, used to reject overlapping ones. Labels are drawn
        // only when there are 12 nodes or fewer, are clamped inside the area, and each node's
        // square is coloured by a substring of its kind.
        ArrayList<ScreenRectangle> labelsDrawn=new ArrayList<>();
        // Each edge is drawn as an L: horizontal at node a's row, then vertical at node b's
        // column; edges with missing or out-of-range indices are skipped.
        for(Tag t:data.getListOrEmpty("edges"))if(t instanceof CompoundTag e){int a=e.getIntOr("a",-1),b=e.getIntOr("b",-1);if(a<0||b<0||a>=count||b>=count)continue;g.fill(Math.min(p[a][0],p[b][0]),p[a][1],Math.max(p[a][0],p[b][0])+1,p[a][1]+1,0xFF8C8170);g.fill(p[b][0],Math.min(p[a][1],p[b][1]),p[b][0]+1,Math.max(p[a][1],p[b][1])+1,0xFF8C8170);}
        // Labels try several vertical offsets and are skipped where none is free.
        for(int i=0;i<count;i++){CompoundTag n=nodes.getCompoundOrEmpty(i);int nx=p[i][0],ny=p[i][1];String kind=n.getStringOr("kind","distribution");int color=kind.contains("battery")?0xFFAD4545:kind.contains("generator")?0xFFC69339:kind.contains("distribut")?0xFF63756B:0xFF3D6787;g.fill(nx-3,ny-3,nx+4,ny+4,color);if(count<=12){String visible=ElectricChain.shortLabel(kind).getString();int w=font.width(visible);for(int offset:new int[]{9,-17,21,-29}){int indicatorX=Math.clamp(nx-w/2,x+3,x+width-w-3),indicatorY=Math.clamp(ny+offset,y+20,y+height-24);ScreenRectangle bounds=new ScreenRectangle(indicatorX-2,indicatorY-2,w+4,13);boolean overlaps=labelsDrawn.stream().anyMatch(drawn->drawn.left()<bounds.right()&&drawn.right()>bounds.left()&&drawn.top()<bounds.bottom()&&drawn.bottom()>bounds.top());if(!overlaps){labelsDrawn.add(bounds);g.text(font,visible,indicatorX,indicatorY,0xFF303030,false);break;}}}
            // Hovering within 4 px of a node shows its kind and block coordinates, plus its stored
            // values and status texts only when the node is marked measured.
            if(Math.abs(mouseX-nx)<5&&Math.abs(mouseY-ny)<5){MutableComponent tip=ElectricChain.label(kind).copy().append(" · "+n.getIntOr("x",0)+","+n.getIntOr("y",0)+","+n.getIntOr("z",0));tip.append("\n").append(n.getBooleanOr("measured",false)?ElectricChain.text("values",n.getLongOr("stored",0),n.getLongOr("network_output",0),n.getLongOr("network_load",0),n.getLongOr("reserve",0),n.getLongOr("age",0),n.getLongOr("requested",0)):ElectricChain.text("unknown"));if(n.getBooleanOr("measured",false)){String code=n.getStringOr("code","unobserved");tip.append("\n").append(ActionStatus.text("reason."+code)).append("\n").append(ActionStatus.text(code+".next"));}g.setTooltipForNextFrame(tip,mouseX,mouseY);}}
        // The scope line reports the chain's tick and whether it is partial, and data without the
        // flag counts as partial.
        VanillaPanels.fitted(g,font,ElectricChain.text("legend"),x+4,y+3,width-8,0xFF303030,mouseX,mouseY); VanillaPanels.fitted(g,font,ElectricChain.text("scope",data.getLongOr("tick",0),ElectricChain.text(data.getBooleanOr("partial",true)?"partial":"complete")),x+4,y+height-12,width-8,0xFF303030,mouseX,mouseY); }
}
