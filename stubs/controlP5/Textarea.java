// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

import processing.core.PApplet;

/** Text wrapped to its width. */
public class Textarea extends Controller {

    private String text;
    private int color = 0xffffffff;

    Textarea(ControlP5 controlP5, String name, String text, int x, int y, int width, int height) {
        super(controlP5, name, x, y, width, height);
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    void draw(PApplet p) {
        p.fill(color);
        p.text(text, absoluteX(), absoluteY(), width, height);
    }
}
