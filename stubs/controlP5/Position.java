// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

/** A control's place on the screen. */
public class Position {

    private final float y;

    Position(float y) {
        this.y = y;
    }

    public float y() {
        return y;
    }
}
