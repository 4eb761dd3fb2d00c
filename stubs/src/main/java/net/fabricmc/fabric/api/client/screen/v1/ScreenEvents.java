// Stand-in for Fabric API's ScreenEvents: after a screen's init, and per-screen draw and removal events.
package net.fabricmc.fabric.api.client.screen.v1;

import com.google.common.collect.MapMaker;
import java.util.Map;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
        for (AfterInit listener : listeners) listener.afterInit(client, screen, scaledWidth, scaledHeight);
    });

    private static final Map<Screen, PerScreen> PER_SCREEN = new MapMaker().weakKeys().makeMap();

    private ScreenEvents() {
    }

    /**
     * In this stub a screen keeps its listeners for as long as the screen object lives. Fabric API
     * instead clears a screen's listeners each time that screen is initialized again.
     */
    private static PerScreen of(Screen screen) {
        return PER_SCREEN.computeIfAbsent(screen, ignored -> new PerScreen());
    }

    public static Event<AfterBackground> afterBackground(Screen screen) {
        return of(screen).afterBackground;
    }

    public static Event<AfterForeground> afterForeground(Screen screen) {
        return of(screen).afterForeground;
    }

    public static Event<Remove> remove(Screen screen) {
        return of(screen).remove;
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterBackground {
        void afterBackground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterForeground {
        void afterForeground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }

    private static final class PerScreen {
        final Event<AfterBackground> afterBackground = new Event<>(listeners -> (screen, graphics, mouseX, mouseY, tickDelta) -> {
            for (AfterBackground listener : listeners) listener.afterBackground(screen, graphics, mouseX, mouseY, tickDelta);
        });
        final Event<AfterForeground> afterForeground = new Event<>(listeners -> (screen, graphics, mouseX, mouseY, tickDelta) -> {
            for (AfterForeground listener : listeners) listener.afterForeground(screen, graphics, mouseX, mouseY, tickDelta);
        });
        final Event<Remove> remove = new Event<>(listeners -> screen -> {
            for (Remove listener : listeners) listener.onRemove(screen);
        });
    }
}
