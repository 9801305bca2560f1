// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import processing.core.PApplet;

/** A line of text. */
public class Textlabel extends Controller {

    private String text;
    private int colorValue = 0xffffffff;

    Textlabel(ControlP5 controlP5, String name, String text, int x, int y) {
        super(controlP5, name, x, y, 0, 0);
        this.text = text;
    }

    public void setValue(String text) {
        this.text = text;
    }

    public void setColorValue(int color) {
        colorValue = color;
    }

    /** Accepted; this stand-in has one font. */
    public void setFont(int font) {
    }

    void draw(PApplet p) {
        p.fill(colorValue);
        p.text(text, absoluteX(), absoluteY() + 10);
    }
}
