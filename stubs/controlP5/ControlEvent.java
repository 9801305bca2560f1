// Stand-in for the controlP5 library, written for this sketch: only what CMap3D calls.
package controlP5;

/** One change of one control. */
public class ControlEvent {

    private final Controller controller;

    ControlEvent(Controller controller) {
        this.controller = controller;
    }

    public Controller controller() {
        return controller;
    }
}
