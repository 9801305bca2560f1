// Stand-in for the proxml library, written for this sketch: only what CMap3D calls.
package proxml;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element or a text node. An element's children are its child elements and
 * its text nodes that are not only whitespace, in document order.
 */
public class XMLElement {

    private final Node node;
    private final ArrayList<XMLElement> children = new ArrayList<XMLElement>();

    XMLElement(Node node) {
        this.node = node;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE
                    || child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() > 0) {
                children.add(new XMLElement(child));
            }
        }
    }

    public String getName() {
        return node.getNodeName();
    }

    public int countChildren() {
        return children.size();
    }

    public XMLElement getChild(int index) {
        return children.get(index);
    }

    public String getAttribute(String name) {
        return ((Element) node).getAttribute(name);
    }

    public float getFloatAttribute(String name) {
        return Float.parseFloat(getAttribute(name));
    }

    public String getText() {
        return node.getTextContent();
    }
}
