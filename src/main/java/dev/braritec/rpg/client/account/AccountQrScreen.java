/*
 * Shows an image, sent as base64 PNG text, in a panel with a back button that returns to the
 * character screen. The constructor decodes the bytes once. Each init, which runs on every open or
 * resize, builds a texture from those bytes under a new random identifier and releases the one
 * before it. removed releases the texture and the GUI scale lease, so every init is paired with
 * that cleanup. If the image can't be read or isn't square, a status line is drawn instead of the
 * image.
 */
package dev.braritec.rpg.client.account;

import com.mojang.blaze3d.platform.NativeImage;

import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.VanillaPanels;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The 65,536-character cap bounds the decoded array to at most 49,152 bytes; longer text throws
 * IllegalArgumentException, as does malformed base64 from the decoder.
 */
final class AccountQrScreen extends Screen { private final CharacterScreen parent; private final byte[] png; private final GuiScaleLease scale = new GuiScaleLease(); private Identifier texture; private int size; AccountQrScreen(CharacterScreen parent, String encoded){super(CharacterScreen.text("show_qr")); this.parent=parent; if(encoded.length()>65_536) throw new IllegalArgumentException("QR size"); png=Base64.getDecoder().decode(encoded);} CharacterScreen owner(){return parent;}
 /**
  * The fit asks for at least 360 by 350 scaled pixels, and width and height are reread because the
  * lease may change the scale. Releasing the earlier texture first keeps repeated resizes from
  * piling up registrations. An image that isn't square or is wider than 512 pixels is closed and
  * treated like an unreadable one, leaving texture null.
  */
 @Override protected void init(){scale.fit((w,h)->w>=360&&h>=350);this.width=minecraft.getWindow().getGuiScaledWidth();this.height=minecraft.getWindow().getGuiScaledHeight(); if(texture!=null){minecraft.getTextureManager().release(texture);texture=null;} try{NativeImage image=NativeImage.read(new ByteArrayInputStream(png));if(image.getWidth()!=image.getHeight()||image.getWidth()>512){image.close();throw new IOException("QR dimensions");}size=image.getWidth();texture=Identifier.parse("braritec_rpg:private_qr/"+UUID.randomUUID());minecraft.getTextureManager().register(texture,new DynamicTexture(()->"Private Forest link",image));}catch(IOException ignored){texture=null;} addRenderableWidget(Button.builder(CharacterScreen.text("back"),b->onClose()).bounds(width/2-60,height/2+123,120,22).build());}
 @Override public void extractBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){extractTransparentBackground(graphics); VanillaPanels.panel(graphics,width/2-150,height/2-162,300,322);}
 /**
  * The whole size-by-size source is stretched onto a 224-pixel square, so a 256-pixel image draws
  * at 0.875 scale.
  */
 @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){super.extractRenderState(graphics,mouseX,mouseY,delta); VanillaPanels.centered(graphics,font,title,width/2,height/2-144,0xEEE8D6); int display=224; if(texture!=null) graphics.blit(RenderPipelines.GUI_TEXTURED,texture,width/2-display/2,height/2-119,0.0F,0.0F,display,display,size,size,size,size); else VanillaPanels.centered(graphics,font,CharacterScreen.text("status.TEMPORARILY_UNAVAILABLE"),width/2,height/2,0xEEE8D6);}
 @Override public void onClose(){minecraft.setScreenAndShow(parent);}
 /**
  * Runs on every way of leaving the screen, including onClose, so the texture and scale are always
  * returned.
  */
 @Override public void removed(){if(texture!=null){minecraft.getTextureManager().release(texture);texture=null;}scale.release();super.removed();}
 @Override public boolean isPauseScreen(){return false;}
}
