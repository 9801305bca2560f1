// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import processing.core.PApplet;

/** Fires when pressed. */
public class Bang extends Controller {

    Bang(ControlP5 controlP5, String name, int x, int y, int width, int height) {
        super(controlP5, name, x, y, width, height);
    }

    void draw(PApplet p) {
        p.fill(fillColor(p, controlP5.pressed == this));
        p.rect(absoluteX(), absoluteY(), width, height);
        p.fill(colorLabel);
        p.text(label, absoluteX(), absoluteY() + height + 11);
    }

    void press(int mouseX, int mouseY) {
        broadcast();
    }
}
