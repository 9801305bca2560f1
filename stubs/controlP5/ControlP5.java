// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Holds the sketch's controls by name, draws the visible ones after the sketch's draw()
 * and hands them the mouse. A control added under a name in use replaces the earlier one.
 */
public class ControlP5 {

    final PApplet papplet;
    final PFont font;
    int colorBackground = 0xff003652;
    int colorForeground = 0xff00698c;
    int colorActive = 0xff08a2cf;
    Controller pressed;
    private final LinkedHashMap<String, Controller> controllers = new LinkedHashMap<String, Controller>();

    public ControlP5(PApplet papplet) {
        this.papplet = papplet;
        font = papplet.createFont("SansSerif", 10);
        papplet.registerDraw(this);
        papplet.registerMouseEvent(this);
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

    public Textarea addTextarea(String name, String text, int x, int y, int width, int height) {
        return new Textarea(this, name, text, x, y, width, height);
    }

    public ControlGroup addGroup(String name, int x, int y, int width) {
        return new ControlGroup(this, name, x, y, width);
    }

    public Toggle addToggle(String name, int x, int y, int width, int height) {
        return new Toggle(this, name, x, y, width, height);
    }

    public Textlabel addTextlabel(String name, String text, int x, int y) {
        return new Textlabel(this, name, text, x, y);
    }

    public Button addButton(String name, float value, int x, int y, int width, int height) {
        return new Button(this, name, value, x, y, width, height);
    }

    public ScrollList addScrollList(String name, int x, int y, int width, int height) {
        return new ScrollList(this, name, x, y, width, height);
    }

    public Slider addSlider(String name, float min, float max, float value, int x, int y, int width, int height) {
        return new Slider(this, name, min, max, value, x, y, width, height);
    }

    public Knob addKnob(String name, float min, float max, float value, int x, int y, int diameter) {
        return new Knob(this, name, min, max, value, x, y, diameter);
    }

    public Bang addBang(String name, int x, int y, int width, int height) {
        return new Bang(this, name, x, y, width, height);
    }

    void add(Controller controller) {
        Controller old = controllers.get(controller.name);
        if (old != null) {
            remove(old);
        }
        controllers.put(controller.name, controller);
    }

    Controller get(String name) {
        return controllers.get(name);
    }

    /** Takes the control and everything in it off the screen and out of the mouse's reach. */
    void remove(Controller controller) {
        controllers.values().removeIf(each -> each.within(controller));
    }

    /** Called by the sketch after its draw(); leaves the sketch's style as it was. */
    public void draw() {
        papplet.pushStyle();
        papplet.textFont(font);
        papplet.textAlign(PApplet.LEFT);
        papplet.rectMode(PApplet.CORNER);
        papplet.ellipseMode(PApplet.CORNER);
        papplet.strokeWeight(1);
        papplet.noStroke();
        for (Controller controller : controllers.values()) {
            if (controller.shown()) {
                controller.draw(papplet);
            }
        }
        papplet.popStyle();
    }

    /** Called by the sketch for each mouse event. */
    public void mouseEvent(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            pressed = null;
            ArrayList<Controller> topFirst = new ArrayList<Controller>(controllers.values());
            Collections.reverse(topFirst);
            for (Controller controller : topFirst) {
                if (controller.shown() && controller.inside(x, y)) {
                    pressed = controller;
                    controller.press(x, y);
                    return;
                }
            }
        } else if (event.getID() == MouseEvent.MOUSE_DRAGGED && pressed != null && pressed.shown()) {
            pressed.drag(x, y);
        } else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
            pressed = null;
        }
    }

    /** Calls the sketch's public method named like the control, with no argument, an int or a float. */
    void invoke(Controller controller) {
        // Unlike controlP5, which also calls a controlEvent(ControlEvent) method of the sketch for
        // each change, this stub calls only the public method named like the control.
        for (Method method : papplet.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(controller.name) || types.length > 1) {
                continue;
            }
            try {
                if (types.length == 0) {
                    method.invoke(papplet);
                } else if (types[0] == int.class) {
                    method.invoke(papplet, (int) controller.value);
                } else if (types[0] == float.class) {
                    method.invoke(papplet, controller.value);
                } else {
                    continue;
                }
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return;
        }
    }
}
