/*
 * Draws the controller HUD: a cursor cross and the on-screen keyboard inside screens, and an
 * optional one-line prompt strip.
 */
package dev.braritec.rpg.client.controller;

import dev.braritec.rpg.controller.ControllerButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ControllerOverlay {
    /**
     * The cross is a dark 9-by-3 plus with a white 7-by-1 plus drawn over it, which gives an
     * outline. Prompt text is cut to the GUI width minus 8. It sits at the bottom inside screens
     * and at the top otherwise. Outside screens it lists the bindings of A, LT, RT and X, joined
     * by dots.
     */
    public static void render(GuiGraphicsExtractor g,boolean inventory){if(!ControllerClient.active())return;var mc=Minecraft.getInstance();if(inventory){int x=(int)ControllerClient.cursorX(),y=(int)ControllerClient.cursorY();int s=0xFF092521,b=0xFFFFFFFF;g.fill(x-4,y-1,x+5,y+2,s);g.fill(x-1,y-4,x+2,y+5,s);g.fill(x-3,y,x+4,y+1,b);g.fill(x,y-3,x+1,y+4,b);}if(ControllerStore.current().prompts){String text;if(inventory){text=Component.translatable("progress.braritec_rpg.controller."+(ControllerClient.focusedText(mc.gui.screen())!=null?"text_prompts":"screen_prompts")).getString();}else{var s=ControllerStore.current();text="";for(var b:new ControllerButton[]{ControllerButton.A,ControllerButton.LT,ControllerButton.RT,ControllerButton.X}){if(!text.isEmpty())text+=" · ";text+=b.label+" "+ControllerActionsScreen.label(s.bindings.get(b));}}text=mc.font.plainSubstrByWidth(text,g.guiWidth()-8);int y=inventory?g.guiHeight()-11:4;g.fill(2,y-1,mc.font.width(text)+6,y+10,0x99000000);g.text(mc.font,text,4,y,0xFFFFFFFF,true);}if(inventory)ControllerKeyboard.render(g);}
    private ControllerOverlay(){}
}
