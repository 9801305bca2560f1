// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

/** Told of every change of the controls it is added to. */
public interface ControlListener {

    void controlEvent(ControlEvent event);
}
