/*
 * Options page that edits the shared controller settings object in place. It offers toggles, three
 * range sliders, and one button per controller button that opens that button's binding screen.
 * Changes reach disk only when the page is removed, through ControllerStore.save.
 */
package dev.braritec.rpg.client.controller;

import dev.braritec.rpg.controller.ControllerButton;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public final class ControllerSettingsScreen extends OptionsSubScreen {
    /**
     * Kept so that tick can refresh its label when the device changes outside this screen.
     */
    private Button deviceButton;
    public ControllerSettingsScreen(Screen parent){super(parent,Minecraft.getInstance().options,text("title"));}
    /**
     * Every handler captures the settings object s, so after a reset the page is rebuilt on the
     * same parent; otherwise its buttons would keep writing to the discarded object. Slider ranges
     * are 0.25–3 for look, 0.5–2 for cursor and 0.05–0.4 for deadzone.
     */
    @Override protected void addOptions(){var s=ControllerStore.current();list.addBig(Button.builder(text("enabled",text(s.enabled?"on":"off")),b->{s.enabled=!s.enabled;b.setMessage(text("enabled",text(s.enabled?"on":"off")));}).build());deviceButton=Button.builder(Component.literal(ControllerClient.DEVICE.name()),b->{ControllerClient.DEVICE.next();b.setMessage(Component.literal(ControllerClient.DEVICE.name()));}).tooltip(Tooltip.create(text("device_help"))).build();list.addBig(deviceButton);list.addBig(new Sensitivity(text("look"),s.lookSensitivity,.25,3,v->s.lookSensitivity=v));list.addBig(new Sensitivity(text("cursor"),s.cursorSensitivity,.5,2,v->s.cursorSensitivity=v));list.addBig(new Sensitivity(text("deadzone"),s.deadzone,.05,.4,v->s.deadzone=v));list.addSmall(Button.builder(text("invert",yes(s.invertY)),b->{s.invertY=!s.invertY;b.setMessage(text("invert",yes(s.invertY)));}).build(),Button.builder(text("prompts",yes(s.prompts)),b->{s.prompts=!s.prompts;b.setMessage(text("prompts",yes(s.prompts)));}).build());list.addHeader(text("bindings"));for(var button:ControllerButton.values())list.addBig(Button.builder(Component.literal(button.label+": "+ControllerActionsScreen.label(s.bindings.get(button))),b->minecraft.setScreenAndShow(new ControllerActionsScreen(this,button))).build());list.addBig(Button.builder(text("reset"),b->{ControllerStore.reset();minecraft.setScreenAndShow(new ControllerSettingsScreen(lastScreen));}).build());list.addHeader(text("menu_help"));list.addHeader(text("input_help"));}
    @Override public void removed(){ControllerStore.save();super.removed();}
    /**
     * Compares the label text each tick and sets it only when it differs, so the label follows
     * device switches and disconnects.
     */
    @Override public void tick(){super.tick();if(deviceButton!=null&&!deviceButton.getMessage().getString().equals(ControllerClient.DEVICE.name()))deviceButton.setMessage(Component.literal(ControllerClient.DEVICE.name()));}
    private static Component yes(boolean value){return Component.translatable(value?"gui.yes":"gui.no");}
    /**
     * All keys share the progress.braritec_rpg.controller. prefix; args fill the translation's
     * placeholders.
     */
    static Component text(String key,Object...args){return Component.translatable("progress.braritec_rpg.controller."+key,args);}
    /**
     * The slider stores a 0–1 fraction and maps it linearly to lo–hi. A look sensitivity of 1.0
     * starts at (1-0.25)/2.75 ≈ 0.27, which maps back to 1.00. The label uses root locale, so the
     * decimal separator is always a dot.
     */
    private static final class Sensitivity extends AbstractSliderButton{private final Component label;private final double lo,hi;private final DoubleConsumer consumer;Sensitivity(Component label,double initial,double lo,double hi,DoubleConsumer consumer){super(0,0,150,20,Component.empty(),(initial-lo)/(hi-lo));this.label=label;this.lo=lo;this.hi=hi;this.consumer=consumer;updateMessage();}@Override protected void updateMessage(){setMessage(ControllerSettingsScreen.text("value",label,String.format(Locale.ROOT,"%.2f",lo+value*(hi-lo))));}@Override protected void applyValue(){consumer.accept(lo+value*(hi-lo));}}
}
