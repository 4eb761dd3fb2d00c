// Stand-in for Minecraft's ToastManager: keeps the toasts shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    private final List<Object> toasts = new ArrayList<>();

    /**
     * Kept until clear(), unlike expiring game toasts.
     */
    public void addToast(Object toast) {
        toasts.add(toast);
    }

    public List<Object> toasts() {
        return toasts;
    }

    public void clear() {
        toasts.clear();
    }
}
