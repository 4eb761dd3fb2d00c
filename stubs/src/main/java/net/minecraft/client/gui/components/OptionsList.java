// Stand-in for Minecraft's OptionsList: keeps the widgets added to it, a row each (a header, one big widget, or two small ones side by side), and lays the rows out down the screen.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class OptionsList {
    /** A row's height; a big widget is 310 wide, small ones 150 with 10 between them, centred. */
    private static final int ROW_HEIGHT = 25;
    private static final int BIG_WIDTH = 310;
    private static final int SMALL_WIDTH = 150;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final List<Component> headers = new ArrayList<>();
    /** The rows in order: a header's row holds no widget. */
    private final List<AbstractWidget[]> rows = new ArrayList<>();

    public void addHeader(Component header) {
        headers.add(header);
        rows.add(new AbstractWidget[0]);
    }

    public List<Component> headers() {
        return headers;
    }

    public void addBig(AbstractWidget widget) {
        widgets.add(widget);
        rows.add(new AbstractWidget[] {widget});
    }

    public void addSmall(AbstractWidget left, AbstractWidget right) {
        widgets.add(left);
        if (right != null) {
            widgets.add(right);
        }
        rows.add(right == null ? new AbstractWidget[] {left, null} : new AbstractWidget[] {left, right});
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }

    /** Lays the rows out from the list's top in a screen of that width: one row every 25 pixels. */
    public void updateSizeAndPosition(int width, int height, int top) {
        int left = width / 2 - BIG_WIDTH / 2;
        for (int row = 0; row < rows.size(); row++) {
            int y = top + 4 + row * ROW_HEIGHT;
            AbstractWidget[] widgetsOfRow = rows.get(row);
            if (widgetsOfRow.length == 1) {
                place(widgetsOfRow[0], BIG_WIDTH, left, y);
            } else if (widgetsOfRow.length == 2) {
                place(widgetsOfRow[0], SMALL_WIDTH, left, y);
                if (widgetsOfRow[1] != null) place(widgetsOfRow[1], SMALL_WIDTH, left + SMALL_WIDTH + 10, y);
            }
        }
    }

    private static void place(AbstractWidget widget, int width, int x, int y) {
        widget.setWidth(width);
        widget.setPosition(x, y);
    }
}
