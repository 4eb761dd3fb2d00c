// Stand-in for Minecraft's OptionsList: keeps the widgets added to it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class OptionsList {
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final List<Component> headers = new ArrayList<>();

    public void addHeader(Component header) {
        headers.add(header);
    }

    public List<Component> headers() {
        return headers;
    }

    public void addBig(AbstractWidget widget) {
        widgets.add(widget);
    }

    public void addSmall(AbstractWidget left, AbstractWidget right) {
        widgets.add(left);
        if (right != null) {
            widgets.add(right);
        }
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }
}
