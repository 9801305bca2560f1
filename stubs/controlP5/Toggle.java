// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import processing.core.PApplet;

/** Flips its value between 0 and 1 when clicked. */
public class Toggle extends Controller {

    Toggle(ControlP5 controlP5, String name, int x, int y, int width, int height) {
        super(controlP5, name, x, y, width, height);
    }

    public void setState(boolean state) {
        setValue(state ? 1 : 0);
    }

    void draw(PApplet p) {
        p.fill(fillColor(p, value == 1));
        p.rect(absoluteX(), absoluteY(), width, height);
        p.fill(colorLabel);
        p.text(label, absoluteX(), absoluteY() + height + 11);
    }

    void press(int mouseX, int mouseY) {
        setValue(value == 1 ? 0 : 1);
    }
}
