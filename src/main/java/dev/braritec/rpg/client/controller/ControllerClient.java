/*
 * Reads a gamepad each frame and turns it into Minecraft input. In game it supplies a movement
 * stick, turns the player, fires bound actions and marks key mappings as held. On a screen it
 * drives a virtual mouse cursor, clicks, scrolling and navigation keys, or the on-screen
 * ControllerKeyboard. frame() reads the device and calls apply(), which decides whether the
 * controller is active, and physicalInput() hands control back to keyboard and mouse. All state is
 * static and shared with ControllerKeyboard and ControllerActionsScreen, and injected events run
 * inside the dispatching flag so they are not taken for physical input.
 */
package dev.braritec.rpg.client.controller;

import com.mojang.blaze3d.platform.Window;

import dev.braritec.rpg.client.controller.mixin.ControllerKeyAccessor;
import dev.braritec.rpg.client.recipecatalog.CatalogPanel;
import dev.braritec.rpg.client.recipecatalog.CatalogScreenAccess;
import dev.braritec.rpg.controller.ControllerButton;
import dev.braritec.rpg.controller.ControllerEdges;
import dev.braritec.rpg.controller.ControllerMath;
import dev.braritec.rpg.controller.ControllerSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * Client-only bridge from physical controller user intent to Minecraft's normal
 * keyboard, mouse, GUI, and action input paths.
 */
public final class ControllerClient {
    public static final SdlGamepad DEVICE = new SdlGamepad();
    private static final ControllerEdges EDGES = new ControllerEdges();
    /**
     * Key mappings whose bound button is down this tick, rebuilt every tick and compared by
     * reference rather than by equals.
     */
    private static final Set<KeyMapping> HELD = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<String, Runnable> ACTIONS = new HashMap<>();
    /**
     * Clicks added by activate, each entry holding the click count before and after the increment
     * so clearPending can withdraw clicks that were not yet consumed.
     */
    private static final Map<KeyMapping, int[]> PENDING = new IdentityHashMap<>();
    /**
     * Keys from deferred actions, kept in HELD until the stored nanoTime deadline.
     */
    private static final Map<KeyMapping, Long> PULSES = new IdentityHashMap<>();
    private static boolean active;
    /**
     * Set while this class injects events into Minecraft's handlers, and physicalInput ignores
     * calls made while it is set.
     */
    private static boolean dispatching;
    private static boolean leftClick;
    private static boolean rightClick;
    private static long previousTime;
    private static long repeatAt;
    /**
     * The nanoTime of the last physical keyboard or mouse input, and apply waits 200 ms after it
     * before the controller can become active again.
     */
    private static long physicalAt;
    private static Screen previousScreen;
    private static int previousWidth;
    private static int previousHeight;
    private static double cursorX;
    private static double cursorY;
    /**
     * Exposed through movement() and zero whenever the controller is not driving the player.
     */
    private static ControllerMath.Stick movement = new ControllerMath.Stick(0, 0);
    private static SdlGamepad.Frame frame = SdlGamepad.Frame.EMPTY;
    /**
     * An action queued by ControllerActionsScreen, run on the next in-game tick.
     */
    private static String deferredAction;

    private ControllerClient() {
    }

    public static void registerAction(String id, Runnable action) {
        ACTIONS.put(id, action);
    }

    public static boolean held(KeyMapping key) { return HELD.contains(key); }
    public static boolean active() { return active; }
    public static boolean dispatching() { return dispatching; }
    public static ControllerMath.Stick movement() { return movement; }
    public static double cursorX() { return cursorX; }
    public static double cursorY() { return cursorY; }
    public static SdlGamepad.Frame lastFrame() { return frame; }

    /**
     * Hands control back to keyboard and mouse by clearing every held key, pulse, pending click
     * and virtual mouse button and resetting edge tracking, so nothing the controller pressed
     * stays down.
     */
    public static void physicalInput() {
        if (dispatching) return;
        physicalAt = System.nanoTime();
        active = false;
        HELD.clear();
        PULSES.clear();
        deferredAction = null;
        clearPending();
        movement = new ControllerMath.Stick(0, 0);
        releaseClicks();
        ControllerKeyboard.close();
        EDGES.reset();
    }

    private static void clearPending() {
        PENDING.forEach((key, counts) -> {
            ControllerKeyAccessor access = (ControllerKeyAccessor) key;
            // The old count is restored only if the count still equals the incremented value. For
            // example, with before 3 and after 4, a current count of 3 means Minecraft already
            // used the click, so the count is left alone.
            if (access.forest$clicks() == counts[1]) access.forest$clicks(counts[0]);
        });
        PENDING.clear();
    }

    public static void frame() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getWindow() == null) return;
        long now = System.nanoTime();
        // Seconds since the last frame, 0 on the first call and capped at 0.05. A 200 ms stall
        // therefore turns the player or moves the cursor as if only 50 ms had passed.
        double dt = previousTime == 0 ? 0.0 : Math.clamp((now - previousTime) / 1_000_000_000.0, 0.0, 0.05);
        previousTime = now;
        frame = DEVICE.read(now);
        // Input only counts while a gamepad is connected, the window has focus and is not
        // minimised, and no overlay is showing.
        apply(frame, dt, DEVICE.connected() && mc.isWindowActive()
                && !mc.getWindow().isIconified() && mc.gui.overlay() == null, now);
    }

    /**
     * Applies one frame of input, with time and focus passed in explicitly rather than read from
     * the clock and window.
     */
    public static void apply(SdlGamepad.Frame input, double dt, boolean focused, long now) {
        Minecraft mc = Minecraft.getInstance();
        ControllerSettings settings = ControllerStore.current();
        frame = input;
        ControllerMath.Stick move = ControllerMath.stick(input.lx(), input.ly(), settings.deadzone);
        ControllerMath.Stick look = ControllerMath.stick(input.rx(), input.ry(), settings.deadzone);
        boolean permitted = focused && settings.enabled;
        // The returned mask is used below as the buttons to act on this tick, and EDGES is fed
        // every frame, including frames where input is blocked.
        long pressed = EDGES.update(input.buttons(), permitted);
        if (!permitted) {
            active = false;
            HELD.clear();
            PULSES.clear();
            deferredAction = null;
            clearPending();
            movement = new ControllerMath.Stick(0, 0);
            releaseClicks();
            ControllerKeyboard.close();
            return;
        }
        // The controller becomes active only when EDGES is armed, more than 200 ms have passed
        // since the last keyboard or mouse input, and a button is pressed or either stick leaves
        // its deadzone. Once active it stays active until physicalInput runs or permission is
        // lost.
        if (EDGES.armed() && now - physicalAt > 200_000_000L
                && (pressed != 0 || move.moving() || look.moving())) active = true;
        if (!active) {
            HELD.clear();
            movement = new ControllerMath.Stick(0, 0);
            return;
        }
        Screen screen = mc.gui.screen();
        // A new screen, or a resized one, invalidates held clicks, keys and the cursor position,
        // so everything is reset and the cursor is centred. For example, a 480x270 GUI puts the
        // cursor at 240, 135.
        if (screen != previousScreen || screen != null
                && (screen.width != previousWidth || screen.height != previousHeight)) {
            releaseClicks();
            HELD.clear();
            PULSES.clear();
            clearPending();
            movement = new ControllerMath.Stick(0, 0);
            ControllerKeyboard.close();
            previousScreen = screen;
            previousWidth = screen == null ? 0 : screen.width;
            previousHeight = screen == null ? 0 : screen.height;
            cursorX = screen == null ? 0 : screen.width / 2.0;
            cursorY = screen == null ? 0 : screen.height / 2.0;
            EDGES.reset();
            // Feeds the current buttons right after the reset so EDGES starts from what is held
            // now.
            EDGES.update(input.buttons(), true);
            // On a screen the rest of the tick is skipped, so no menu input is processed in the
            // tick the screen changed. With no screen the tick continues.
            if (screen != null) { moveCursor(cursorX, cursorY); return; }
        }
        if (!EDGES.armed()) {
            HELD.clear();
            movement = new ControllerMath.Stick(0, 0);
            releaseClicks();
            return;
        }
        // HELD and movement are rebuilt from scratch every tick, so a key stays held only while
        // its button is down.
        HELD.clear();
        movement = new ControllerMath.Stick(0, 0);
        dispatching = true;
        try {
            if (screen != null) {
                menu(screen, input, move, look, pressed, dt, now);
            } else if (mc.player != null) {
                movement = move;
                // The horizontal stick turns yaw and the vertical stick turns pitch, with pitch
                // negated when invertY is set.
                mc.player.turn(ControllerMath.look(look.x(), settings.lookSensitivity, dt) / 0.15,
                        ControllerMath.look(look.y(), settings.lookSensitivity, dt)
                                * (settings.invertY ? -1 : 1) / 0.15);
                for (ControllerButton button : ControllerButton.values()) {
                    String action = settings.bindings.get(button);
                    if (action == null || action.isEmpty()) continue;
                    if ((pressed & button.mask()) != 0) {
                        activate(action);
                        // A binding that opened a screen ends the loop and drops held keys, so
                        // later buttons do not act on the new screen.
                        if (mc.gui.screen() != null) {
                            HELD.clear();
                            movement = new ControllerMath.Stick(0, 0);
                            break;
                        }
                    }
                    if ((input.buttons() & button.mask()) != 0) {
                        KeyMapping key = findKey(action);
                        if (key != null) HELD.add(key);
                    }
                }
                if (deferredAction != null) {
                    String action = deferredAction;
                    deferredAction = null;
                    activate(action);
                    KeyMapping key = findKey(action);
                    // A deferred action also holds its key for 100 ms, so mappings that are read
                    // as held, not only as clicked, still see it.
                    if (key != null && mc.gui.screen() == null) PULSES.put(key, now + 100_000_000L);
                }
                PULSES.entrySet().removeIf(e -> e.getValue() <= now);
                // Pulses are added after the held buttons and only when no screen is open.
                if (mc.gui.screen() == null) HELD.addAll(PULSES.keySet());
            }
        } finally {
            dispatching = false;
        }
    }

    /**
     * The on-screen keyboard takes all buttons while it is shown. Otherwise B or MENU send Escape,
     * VIEW opens the keyboard on the focused text box, the d-pad jumps between navigation targets,
     * the left stick moves the cursor and the right stick scrolls. A and X act as mouse buttons, Y
     * shift-clicks slots and the bumpers send arrow keys.
     */
    private static void menu(Screen screen, SdlGamepad.Frame input, ControllerMath.Stick stick,
            ControllerMath.Stick scroll, long pressed, double dt, long now) {
        if (ControllerKeyboard.visible()) {
            ControllerKeyboard.input(input.buttons(), pressed, now);
            return;
        }
        if (pressed(pressed, ControllerButton.B) || pressed(pressed, ControllerButton.MENU)) {
            releaseClicks();
            // Escape
            screen.keyPressed(new KeyEvent(41, 27, 0));
            return;
        }
        if (pressed(pressed, ControllerButton.VIEW)) {
            EditBox text = focusedText(screen);
            if (text != null) ControllerKeyboard.open(screen, text);
            return;
        }
        int dx = (down(input, ControllerButton.RIGHT) ? 1 : 0) - (down(input, ControllerButton.LEFT) ? 1 : 0);
        int dy = (down(input, ControllerButton.DOWN) ? 1 : 0) - (down(input, ControllerButton.UP) ? 1 : 0);
        long arrows = input.buttons() & (ControllerButton.UP.mask() | ControllerButton.DOWN.mask()
                | ControllerButton.LEFT.mask() | ControllerButton.RIGHT.mask());
        // A new d-pad press moves at once and then waits 350 ms, after which holding the direction
        // repeats every 140 ms.
        if (arrows != 0 && ((pressed & arrows) != 0 || now >= repeatAt)) {
            var next = ControllerNavigation.next(ControllerNavigation.targets(screen), cursorX, cursorY, dx, dy);
            if (next != null) moveCursor(next.x(), next.y());
            repeatAt = now + ((pressed & arrows) != 0 ? 350_000_000L : 140_000_000L);
        }
        if (stick.moving()) {
            // Cursor speed is 260 GUI units per second at full tilt, scaled by cursorSensitivity.
            // For example, x 1.0, sensitivity 1.0 and dt 0.05 move the cursor 13 units.
            moveCursor(cursorX + stick.x() * 260.0f * ControllerStore.current().cursorSensitivity * dt,
                    cursorY + stick.y() * 260.0f * ControllerStore.current().cursorSensitivity * dt);
        }
        // The right stick scrolls one step per 100 ms once tilted past 0.2, and it shares repeatAt
        // with d-pad repeat.
        if (Math.abs(scroll.y()) > 0.2 && now >= repeatAt) {
            Minecraft.getInstance().mouseHandler.onScroll(Minecraft.getInstance().getWindow().handle(), 0, -Math.signum(scroll.y()));
            repeatAt = now + 100_000_000L;
        }
        // Button 1 is the left mouse button, 3 the right one
        clickHeld(1, down(input, ControllerButton.A));
        clickHeld(3, down(input, ControllerButton.X));
        // Shift-click is sent only when the cursor is over a slot.
        if (pressed(pressed, ControllerButton.Y) && ControllerNavigation.slotAt(screen, cursorX, cursorY)) {
            // Shift-click on the slot under the cursor
            mouseButton(1, 1, 3);
            mouseButton(1, 0, 3);
        }
        // Left and right arrow keys
        if (pressed(pressed, ControllerButton.LB)) screen.keyPressed(new KeyEvent(80, 1073741904, 0));
        if (pressed(pressed, ControllerButton.RB)) screen.keyPressed(new KeyEvent(79, 1073741903, 0));
    }

    private static boolean down(SdlGamepad.Frame f, ControllerButton b) { return (f.buttons() & b.mask()) != 0; }
    private static boolean pressed(long mask, ControllerButton b) { return (mask & b.mask()) != 0; }

    /**
     * Clamps the cursor to the screen and converts GUI units to window pixels, then moves the real
     * mouse there. For example, x 240 on a 480-wide GUI in a 1920-pixel window becomes 960. The
     * dispatching flag is saved and restored so nested calls keep the caller's value.
     */
    public static void moveCursor(double x, double y) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.gui.screen();
        if (screen == null) return;
        cursorX = Math.clamp(x, 0, screen.width - 1);
        cursorY = Math.clamp(y, 0, screen.height - 1);
        Window w = mc.getWindow();
        boolean old = dispatching;
        dispatching = true;
        try {
            double sx = cursorX * w.getScreenWidth() / screen.width;
            double sy = cursorY * w.getScreenHeight() / screen.height;
            mc.mouseHandler.onMove(w.handle(), sx, sy, 0, 0);
        } finally { dispatching = old; }
    }

    private static void mouseButton(int button, int action, int mods) {
        Minecraft mc = Minecraft.getInstance();
        mc.mouseHandler.onButton(mc.getWindow().handle(), new MouseButtonInfo(button, mods), action);
    }

    private static void clickHeld(int button, boolean down) {
        boolean old = button == 1 ? leftClick : rightClick;
        if (old == down) return;
        if (button == 1) leftClick = down; else rightClick = down;
        mouseButton(button, down ? 1 : 0, 0);
    }

    /**
     * Releases any virtual mouse button still down, with dispatching set so the release is not
     * treated as physical input.
     */
    private static void releaseClicks() {
        boolean old = dispatching;
        dispatching = true;
        try {
            if (leftClick) { leftClick = false; mouseButton(1, 0, 0); }
            if (rightClick) { rightClick = false; mouseButton(3, 0, 0); }
        } finally { dispatching = old; }
    }

    /**
     * Linear search by exact name, returning null when no mapping has that name.
     */
    public static KeyMapping findKey(String name) {
        for (KeyMapping key : Minecraft.getInstance().options.keyMappings) {
            if (key.getName().equals(name)) return key;
        }
        return null;
    }

    public static void queueAction(String action) { deferredAction = action; }

    /**
     * Runs an action by checking registered actions first, then the four built-in ids, then a key
     * mapping of that name. Unknown names do nothing.
     */
    public static void activate(String action) {
        Minecraft mc = Minecraft.getInstance();
        if (ACTIONS.containsKey(action)) {
            ACTIONS.get(action).run();
            return;
        }
        switch (action) {
            case "forest.pause" -> mc.gui.setPauseScreen(false, false);
            case "forest.actions" -> mc.setScreenAndShow(new ControllerActionsScreen(null));
            case "forest.hotbar.previous" -> mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, 1);
            case "forest.hotbar.next" -> mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, -1);
            default -> {
                KeyMapping key = findKey(action);
                if (key == null) return;
                ControllerKeyAccessor access = (ControllerKeyAccessor) key;
                // These three mappings go through the global key handler with their bound key, and
                // an unbound one falls through to the click path.
                if ((key == mc.options.keyFullscreen || key == mc.options.keyScreenshot
                        || key == mc.options.keyFriends) && !key.isUnbound()) {
                    mc.handleGlobalKeyPress(access.forest$key(), false);
                } else {
                    int before = access.forest$clicks();
                    // Other mappings get one extra click, recorded in PENDING so it can be
                    // withdrawn if the controller is deactivated before Minecraft consumes it.
                    access.forest$clicks(before + 1);
                    PENDING.put(key, new int[]{before, before + 1});
                }
            }
        }
    }

    public static EditBox focusedText(ContainerEventHandler parent) { return focusedText(parent, 0); }

    /**
     * Depth-first search for a visible, active, focused EditBox, preferring a catalogue panel's
     * text field. It stops below 16 levels and skips hidden or inactive widget containers.
     */
    private static EditBox focusedText(ContainerEventHandler parent, int depth) {
        if (depth > 16) return null;
        if (parent instanceof AbstractWidget widget && (!widget.visible || !widget.active)) return null;
        if (parent instanceof CatalogScreenAccess access) {
            CatalogPanel panel = access.forest$visibleCatalogue();
            if (panel != null && panel.controllerText() != null) return panel.controllerText();
        }
        for (GuiEventListener child : parent.children()) {
            if (child instanceof EditBox box && box.visible && box.active && box.isFocused()) return box;
            if (child instanceof ContainerEventHandler nested) {
                EditBox nestedBox = focusedText(nested, depth + 1);
                if (nestedBox != null) return nestedBox;
            }
        }
        return null;
    }

    /**
     * Releases everything the controller holds and then closes the device.
     */
    public static void close() {
        HELD.clear();
        PULSES.clear();
        deferredAction = null;
        clearPending();
        movement = new ControllerMath.Stick(0, 0);
        releaseClicks();
        DEVICE.close();
    }
}
