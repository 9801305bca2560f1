// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;

/** What every control and group shares. Its place is relative to its group. */
public class Controller {

    final ControlP5 controlP5;
    final String name;
    String label;
    float x, y, value;
    int width, height, id;
    boolean visible = true;
    ControlGroup group;
    int colorBackground, colorForeground, colorActive;
    int colorLabel = 0xffffffff;
    private final ArrayList<ControlListener> listeners = new ArrayList<ControlListener>();

    Controller(ControlP5 controlP5, String name, float x, float y, int width, int height) {
        this.controlP5 = controlP5;
        this.name = name;
        this.label = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        colorBackground = controlP5.colorBackground;
        colorForeground = controlP5.colorForeground;
        colorActive = controlP5.colorActive;
        controlP5.add(this);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public float value() {
        return value;
    }

    /** Keeps the value as given, out of range too, and sends the change. */
    public void setValue(float value) {
        this.value = value;
        broadcast();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setGroup(ControlGroup group) {
        this.group = group;
    }

    public void setGroup(String groupName) {
        setGroup((ControlGroup) controlP5.get(groupName));
    }

    public void setColorBackground(int color) {
        colorBackground = color;
    }

    public void setColorForeground(int color) {
        colorForeground = color;
    }

    public void setColorActive(int color) {
        colorActive = color;
    }

    public void setColorLabel(int color) {
        colorLabel = color;
    }

    public void addListener(ControlListener listener) {
        listeners.add(listener);
    }

    public void remove() {
        controlP5.remove(this);
    }

    public ControlGroup parent() {
        return group;
    }

    public Position position() {
        return new Position(absoluteY());
    }

    float absoluteX() {
        return group == null ? x : group.absoluteX() + x;
    }

    float absoluteY() {
        return group == null ? y : group.absoluteY() + y;
    }

    boolean shown() {
        return visible && (group == null || group.shown());
    }

    boolean within(Controller other) {
        return this == other || group != null && group.within(other);
    }

    boolean inside(int mouseX, int mouseY) {
        return mouseX >= absoluteX() && mouseX < absoluteX() + width && mouseY >= absoluteY() && mouseY < absoluteY() + height;
    }

    /** The active colour when on, the foreground colour under the mouse, else the background colour. */
    int fillColor(PApplet p, boolean on) {
        return on ? colorActive : inside(p.mouseX, p.mouseY) ? colorForeground : colorBackground;
    }

    /** Every listener, then the sketch's method named like the control. */
    void broadcast() {
        ControlEvent event = new ControlEvent(this);
        for (ControlListener listener : new ArrayList<ControlListener>(listeners)) {
            listener.controlEvent(event);
        }
        controlP5.invoke(this);
    }

    void drawLabelAndValue(PApplet p, String valueText) {
        p.fill(colorLabel);
        p.text(label, absoluteX(), absoluteY() + height + 11);
        p.text(valueText, absoluteX(), absoluteY() + height + 22);
    }

    void draw(PApplet p) {
    }

    void press(int mouseX, int mouseY) {
    }

    void drag(int mouseX, int mouseY) {
    }
}
