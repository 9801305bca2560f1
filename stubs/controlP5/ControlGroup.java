// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import processing.core.PApplet;

/** Holds controls placed relative to it; shows a label bar with its name above its place. */
public class ControlGroup extends Controller {

    /**
     * The bar ignores clicks here, unlike controlP5, where a click opens or closes the group.
     */
    ControlGroup(ControlP5 controlP5, String name, int x, int y, int width) {
        super(controlP5, name, x, y, width, 0);
    }

    void draw(PApplet p) {
        p.fill(colorBackground);
        p.rect(absoluteX(), absoluteY() - 11, width, 10);
        p.fill(colorLabel);
        p.text(label, absoluteX() + 3, absoluteY() - 2);
    }
}
