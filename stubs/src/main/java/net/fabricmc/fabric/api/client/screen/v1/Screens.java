// Stand-in for Fabric API's Screens: a live view of a screen's widgets; adding one puts it among the screen's children and renderables.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public class Screens {
    private Screens() {
    }

    public static List<AbstractWidget> getWidgets(Screen screen) {
        return new AbstractList<>() {
            @SuppressWarnings("unchecked")
            private List<GuiEventListener> children() {
                return (List<GuiEventListener>) screen.children();
            }

            private List<AbstractWidget> widgets() {
                List<AbstractWidget> widgets = new ArrayList<>();
                for (GuiEventListener child : screen.children()) {
                    if (child instanceof AbstractWidget widget) widgets.add(widget);
                }
                return widgets;
            }

            @Override
            public AbstractWidget get(int index) {
                return widgets().get(index);
            }

            @Override
            public int size() {
                return widgets().size();
            }

            // The index is ignored here, so the widget is appended to the end of the screen's
            // children and renderables. Fabric API instead inserts the widget at the given index.
            @Override
            public void add(int index, AbstractWidget widget) {
                children().add(widget);
                screen.renderables().add(widget);
            }

            @Override
            public AbstractWidget remove(int index) {
                AbstractWidget widget = get(index);
                children().remove(widget);
                screen.renderables().remove(widget);
                return widget;
            }
        };
    }
}
