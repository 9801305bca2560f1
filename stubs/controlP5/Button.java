// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import processing.core.PApplet;

/** Sends its value, the one it was made with, when clicked. */
public class Button extends Controller {

    Button(ControlP5 controlP5, String name, float value, int x, int y, int width, int height) {
        super(controlP5, name, x, y, width, height);
        this.value = value;
    }

    void draw(PApplet p) {
        p.fill(fillColor(p, controlP5.pressed == this));
        p.rect(absoluteX(), absoluteY(), width, height);
        p.fill(colorLabel);
        p.text(label, absoluteX() + 3, absoluteY() + height / 2 + 4);
    }

    void press(int mouseX, int mouseY) {
        broadcast();
    }
}
