// Stand-in for Fabric API's ScreenMouseEvents: per-screen mouse click, release and scroll events.
package net.fabricmc.fabric.api.client.screen.v1;

import com.google.common.collect.MapMaker;
import java.util.Map;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class ScreenMouseEvents {
    private static final Map<Screen, PerScreen> PER_SCREEN = new MapMaker().weakKeys().makeMap();

    private ScreenMouseEvents() {
    }

    /**
     * Listeners stay on the screen for its whole life in this stub. Fabric API resets a screen's
     * listeners when the screen is initialized again.
     */
    private static PerScreen of(Screen screen) {
        return PER_SCREEN.computeIfAbsent(screen, ignored -> new PerScreen());
    }

    public static Event<BeforeMouseClick> beforeMouseClick(Screen screen) {
        return of(screen).beforeMouseClick;
    }

    public static Event<AfterMouseRelease> afterMouseRelease(Screen screen) {
        return of(screen).afterMouseRelease;
    }

    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return of(screen).allowMouseScroll;
    }

    @FunctionalInterface
    public interface BeforeMouseClick {
        void beforeMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AfterMouseRelease {
        boolean afterMouseRelease(Screen screen, MouseButtonEvent event, boolean consumed);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }

    private static final class PerScreen {
        final Event<BeforeMouseClick> beforeMouseClick = new Event<>(listeners -> (screen, event) -> {
            for (BeforeMouseClick listener : listeners) listener.beforeMouseClick(screen, event);
        });
        final Event<AfterMouseRelease> afterMouseRelease = new Event<>(listeners -> (screen, event, consumed) -> {
            boolean result = consumed;
            for (AfterMouseRelease listener : listeners) result = listener.afterMouseRelease(screen, event, result);
            return result;
        });
        final Event<AllowMouseScroll> allowMouseScroll = new Event<>(listeners -> (screen, mouseX, mouseY, horizontal, vertical) -> {
            for (AllowMouseScroll listener : listeners) {
                if (!listener.allowMouseScroll(screen, mouseX, mouseY, horizontal, vertical)) return false;
            }
            return true;
        });
    }
}
