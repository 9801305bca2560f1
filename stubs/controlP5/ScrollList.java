// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import java.util.ArrayList;

/** A labelled list of buttons, one under another. */
public class ScrollList extends ControlGroup {

    private final ArrayList<Button> items = new ArrayList<Button>();

    ScrollList(ControlP5 controlP5, String name, int x, int y, int width, int height) {
        super(controlP5, name, x, y, width);
    }

    /** The item's value is the given int and its parent() is this list. */
    public Button addItem(String label, int value) {
        Button item = new Button(controlP5, name + "_" + items.size(), value, 0, items.size() * 14, width, 13);
        item.setLabel(label);
        item.setGroup(this);
        items.add(item);
        return item;
    }

    /** Recolours the list's items too. */
    public void setColorBackground(int color) {
        super.setColorBackground(color);
        for (Button item : items) {
            item.setColorBackground(color);
        }
    }

    public void setColorLabel(int color) {
        super.setColorLabel(color);
        for (Button item : items) {
            item.setColorLabel(color);
        }
    }
}
