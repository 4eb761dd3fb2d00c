// Stand-in for Minecraft's ComponentPath: the chain of listeners a focus change goes through.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {
    GuiEventListener component();

    static ComponentPath leaf(GuiEventListener component) {
        return () -> component;
    }

    static ComponentPath path(ContainerEventHandler container, ComponentPath child) {
        return () -> container;
    }
}
