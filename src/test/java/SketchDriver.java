/*
 * Launches the sketch through PApplet.main by class name and hands the test thread the instance it
 * created. Work the test needs on the sketch's state is queued with read, which runs it at the
 * start of the next draw() on the animation thread and blocks the caller for its result. until and
 * frames poll from the test thread every 20 ms for up to 20 seconds. Each input method dispatches
 * one AWT event and then waits two frames, so the sketch has handled it before the test goes on.
 */
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;

/**
 * The sketch as its main() starts it, driven by AWT events as a user would drive it.
 * Records the URLs handed to link() instead of opening a browser, and runs the tests'
 * reads on the animation thread.
 */
public class SketchDriver extends CMap3D {

    /**
     * Written by the constructor on the thread PApplet.main uses and polled by the test thread,
     * hence volatile.
     */
    static volatile SketchDriver started;
    final List<String> links = new ArrayList<String>();
    private final List<FutureTask<?>> tasks = new ArrayList<FutureTask<?>>();

    public SketchDriver() {
        started = this;
    }

    static SketchDriver launch() {
        // Cleared first so that the instance of an earlier test is never returned.
        started = null;
        PApplet.main(new String[] {"SketchDriver"});
        // More than two frames means setup() has run and draw() is already taking queued tasks.
        waitUntil(() -> started != null && started.frameCount > 2);
        return started;
    }

    void close() {
        // Stops the sketch's loop and then disposes of its window.
        stop();
        frame.dispose();
    }

    public void link(String url) {
        links.add(url);
    }

    public void draw() {
        synchronized (tasks) {
            // Queued tasks run under the lock before the frame is drawn, so each one sees the
            // state left by the last frame and no frame is drawn while it runs.
            tasks.forEach(Runnable::run);
            tasks.clear();
        }
        super.draw();
    }

    /** Runs on the animation thread, between two frames. */
    <T> T read(Callable<T> reading) {
        FutureTask<T> task = new FutureTask<T>(reading);
        synchronized (tasks) {
            tasks.add(task);
        }
        try {
            // Blocks for at most 20 seconds; an exception thrown inside the Callable, such as a
            // failed assertion, comes back wrapped and is rethrown below.
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Turns timeouts and errors inside the task into a test failure.
            throw new AssertionError(e);
        }
    }

    void until(Callable<Boolean> condition) {
        // Each check of the condition is itself a read, so it is evaluated on the animation thread
        // between frames.
        waitUntil(() -> read(condition));
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void frames(int count) {
        // The target is fixed from the current frameCount, so the wait counts frames from this
        // call.
        int end = frameCount + count;
        waitUntil(() -> frameCount >= end);
    }

    void mouse(int id, int x, int y, int modifiers) {
        // The event goes to the sketch component with a click count of 1, and two frames are
        // waited so that draw() sees the result.
        dispatchEvent(new MouseEvent(this, id, System.currentTimeMillis(), modifiers, x, y, 1, false));
        frames(2);
    }

    void moveTo(int x, int y) {
        mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
    }

    /** Moves there, presses for a few frames and releases. */
    void click(int x, int y) {
        moveTo(x, y);
        mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, InputEvent.BUTTON1_MASK);
    }

    void drag(int fromX, int fromY, int toX, int toY, int button) {
        moveTo(fromX, fromY);
        mouse(MouseEvent.MOUSE_PRESSED, fromX, fromY, button);
        mouse(MouseEvent.MOUSE_DRAGGED, toX, toY, button);
        mouse(MouseEvent.MOUSE_RELEASED, toX, toY, button);
    }

    void key(int id, int code, char character) {
        dispatchEvent(new KeyEvent(this, id, System.currentTimeMillis(), 0, code, character));
        frames(2);
    }

    void wheel(int rotation) {
        // The wheel event is sent to the window, at the sketch's current mouse position, with a
        // unit-scroll amount of 3 and the given rotation.
        frame.dispatchEvent(new MouseWheelEvent(frame, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
            mouseX, mouseY, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
        frames(2);
    }
}
