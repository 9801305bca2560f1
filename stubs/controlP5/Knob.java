// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import processing.core.PApplet;

/** A value within min..max, set by the angle of the mouse around the knob, clockwise from the top. */
public class Knob extends Controller {

    private final float min, max;

    Knob(ControlP5 controlP5, String name, float min, float max, float value, int x, int y, int diameter) {
        super(controlP5, name, x, y, diameter, diameter);
        this.min = min;
        this.max = max;
        this.value = value;
    }

    void draw(PApplet p) {
        float angle = (value - min) / (max - min) * PApplet.TWO_PI;
        float centreX = absoluteX() + width / 2f;
        float centreY = absoluteY() + height / 2f;
        p.fill(fillColor(p, controlP5.pressed == this));
        p.ellipse(absoluteX(), absoluteY(), width, height);
        p.stroke(colorLabel);
        p.line(centreX, centreY, centreX + PApplet.sin(angle) * width / 2, centreY - PApplet.cos(angle) * height / 2);
        p.noStroke();
        drawLabelAndValue(p, PApplet.nf(value, 1, 2));
    }

    void press(int mouseX, int mouseY) {
        drag(mouseX, mouseY);
    }

    void drag(int mouseX, int mouseY) {
        float angle = PApplet.atan2(mouseX - absoluteX() - width / 2f, absoluteY() + height / 2f - mouseY);
        if (angle < 0) {
            angle += PApplet.TWO_PI;
        }
        setValue(min + angle / PApplet.TWO_PI * (max - min));
    }
}
