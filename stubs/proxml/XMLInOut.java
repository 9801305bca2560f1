// Stand-in for the proxml library, written for this sketch: only what CMap3D calls.
package proxml;

import java.io.InputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import processing.core.PApplet;

/**
 * Loads XML documents from URLs and hands each root element to the sketch's
 * xmlEvent(XMLElement) on the animation thread, before a later draw().
 */
public class XMLInOut {

    private final PApplet parent;
    private final LinkedList<XMLElement> loaded = new LinkedList<XMLElement>();

    public XMLInOut(PApplet parent) {
        this.parent = parent;
        parent.registerPre(this);
    }

    /** Opens the URL at once, so an unreachable address throws here; reads and parses it in the background. */
    public void loadElement(String url) throws IOException {
        final InputStream input = new URL(url).openStream();
        new Thread("proxml loader") {
            public void run() {
                try {
                    XMLElement root = new XMLElement(DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder().parse(input).getDocumentElement());
                    synchronized (loaded) {
                        loaded.add(root);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /** Called by the sketch before each draw(). */
    public void pre() {
        while (true) {
            XMLElement root;
            synchronized (loaded) {
                root = loaded.poll();
            }
            if (root == null) {
                return;
            }
            try {
                Method xmlEvent = parent.getClass().getMethod("xmlEvent", XMLElement.class);
                xmlEvent.invoke(parent, root);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
