/*
 * Lazily starts SDL's gamepad subsystem, keeps at most one gamepad open and samples it into Frame
 * values. read limits init and reopen attempts to one per 1_000_000_000 units of now and drops a
 * disconnected pad. Otherwise it returns the stick axes plus a button bitmask. next cycles to the
 * following device, and close releases both the pad and the subsystem.
 */
package dev.braritec.rpg.client.controller;

import dev.braritec.rpg.controller.ControllerButton;
import dev.braritec.rpg.controller.ControllerMath;

import java.nio.IntBuffer;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLStdinc;

/** Polls one SDL gamepad and turns its state into frames of stick axes and pressed buttons. */
public final class SdlGamepad implements AutoCloseable {
    /**
     * Axes are fractions from -1 to 1; buttons holds ControllerButton masks, triggers included.
     */
    public record Frame(float lx,float ly,float rx,float ry,long buttons){public static final Frame EMPTY=new Frame(0,0,0,0,0);}
    /**
     * handle is 0 when no pad is open; nextScan is the earliest now for another init or open
     * attempt.
     */
    private long handle,nextScan;
    /**
     * owned records that this object started the subsystem, so close quits it only then. lt and rt
     * keep the last trigger states, which are fed back into ControllerMath.trigger.
     */
    private boolean owned,lt,rt;
    private String name="",error="";
    private int vendor,product;
    public Frame read(long now){
        if(!owned){
            if(now<nextScan)return Frame.EMPTY;
            // A failed init leaves owned false, so it is retried once this interval has passed.
            nextScan=now+1_000_000_000L;
            // Only the gamepad subsystem is initialised here.
            if(!SDLInit.SDL_InitSubSystem(SDLInit.SDL_INIT_GAMEPAD)){error=SDLError.SDL_GetError();return Frame.EMPTY;}
            owned=true;
        }
        // Clearing the trigger state and name here means no stale LT or RT press survives a
        // replug.
        if(handle!=0&&!SDLGamepad.SDL_GamepadConnected(handle)){SDLGamepad.SDL_CloseGamepad(handle);handle=0;lt=rt=false;name="";}
        // On the call that first starts SDL, nextScan was just pushed forward, so the first open
        // waits for a later call.
        if(handle==0&&now>=nextScan){nextScan=now+1_000_000_000L;open(0);}
        if(handle==0)return Frame.EMPTY;
        SDLGamepad.SDL_UpdateGamepads();
        long buttons=0;
        // Indices of 30 or more are not read from SDL; LT and RT come from the trigger axes below.
        for(ControllerButton b:ControllerButton.values())if(b.index<30&&SDLGamepad.SDL_GetGamepadButton(handle,b.index))buttons|=b.mask();
        lt=ControllerMath.trigger(axis(SDLGamepad.SDL_GAMEPAD_AXIS_LEFT_TRIGGER),lt);rt=ControllerMath.trigger(axis(SDLGamepad.SDL_GAMEPAD_AXIS_RIGHT_TRIGGER),rt);
        if(lt)buttons|=ControllerButton.LT.mask();if(rt)buttons|=ControllerButton.RT.mask();
        return new Frame(axis(0),axis(1),axis(2),axis(3),buttons);
    }
    /**
     * Raw values span -32768 to 32767; dividing each sign by its own limit maps both extremes to
     * exactly -1 and 1.
     */
    private float axis(int index){short v=SDLGamepad.SDL_GetGamepadAxis(handle,index);return v<0?v/32768f:v/32767f;}
    // Opens the gamepad after the given id; without one, a device of vendor 0x1532 is preferred.
    private void open(int after){IntBuffer devices=SDLGamepad.SDL_GetGamepads();if(devices==null)return;try{if(!devices.hasRemaining())return;int selected=devices.get(0);if(after!=0){for(int i=0;i<devices.remaining();i++)if(devices.get(i)==after){selected=devices.get((i+1)%devices.remaining());break;}}else{for(int i=0;i<devices.remaining();i++)if(Short.toUnsignedInt(SDLGamepad.SDL_GetGamepadVendorForID(devices.get(i)))==0x1532){selected=devices.get(i);break;}}handle=SDLGamepad.SDL_OpenGamepad(selected);if(handle!=0){name=SDLGamepad.SDL_GetGamepadName(handle);vendor=Short.toUnsignedInt(SDLGamepad.SDL_GetGamepadVendor(handle));product=Short.toUnsignedInt(SDLGamepad.SDL_GetGamepadProduct(handle));error="";}else error=SDLError.SDL_GetError();}finally{SDLStdinc.SDL_free(devices);}}
    /**
     * Passing the current id makes open pick the device after it, wrapping from the last to the
     * first; with no pad open, the default choice applies.
     */
    public void next(){int id=handle==0?0:SDLGamepad.SDL_GetGamepadID(handle);if(handle!=0)SDLGamepad.SDL_CloseGamepad(handle);handle=0;lt=rt=false;open(id);}
    public boolean connected(){return handle!=0;}
    /**
     * Falls back to translated text when disconnected or when SDL gave no usable name.
     */
    public String name(){return !connected()?ControllerSettingsScreen.text("disconnected").getString():name==null||name.isBlank()?ControllerSettingsScreen.text("device_fallback").getString():name;}
    public String error(){return error;}public int vendor(){return vendor;}public int product(){return product;}
    /**
     * Repeated calls do nothing further, since handle and owned are both reset.
     */
    @Override public void close(){if(handle!=0)SDLGamepad.SDL_CloseGamepad(handle);handle=0;if(owned)SDLInit.SDL_QuitSubSystem(SDLInit.SDL_INIT_GAMEPAD);owned=false;}
}
