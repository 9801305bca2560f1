// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

/** The sketch only declares a field of this type. */
public class ControlWindow {
}
