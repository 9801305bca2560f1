// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import processing.core.PApplet;

/** A value within min..max; vertical, min at the bottom, when taller than wide. */
public class Slider extends Controller {

    /**
     * setSliderMode ignores it; in controlP5, FLEXIBLE picks the bar growing from min, which this
     * stub always draws.
     */
    public static final int FLEXIBLE = 1;

    private final float min, max;

    Slider(ControlP5 controlP5, String name, float min, float max, float value, int x, int y, int width, int height) {
        super(controlP5, name, x, y, width, height);
        this.min = min;
        this.max = max;
        this.value = value;
    }

    /** Accepted; this stand-in draws every slider the same way. */
    public void setSliderMode(int mode) {
    }

    void draw(PApplet p) {
        float part = PApplet.constrain((value - min) / (max - min), 0, 1);
        p.fill(colorBackground);
        p.rect(absoluteX(), absoluteY(), width, height);
        p.fill(fillColor(p, controlP5.pressed == this));
        if (height > width) {
            p.rect(absoluteX(), absoluteY() + height * (1 - part), width, height * part);
        } else {
            p.rect(absoluteX(), absoluteY(), width * part, height);
        }
        drawLabelAndValue(p, PApplet.nf(value, 1, 2));
    }

    void press(int mouseX, int mouseY) {
        drag(mouseX, mouseY);
    }

    void drag(int mouseX, int mouseY) {
        float part = height > width ? (absoluteY() + height - mouseY) / height : (mouseX - absoluteX()) / width;
        setValue(min + PApplet.constrain(part, 0, 1) * (max - min));
    }
}
