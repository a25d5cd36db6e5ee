/*
 * Builds a Node tree from an XML pull reader that sits on a start tag. Attributes are copied into
 * node.attributes, and child elements and text become child nodes in document order. Text nodes
 * carry only their text, and when skipWhitespace is true, text that is only whitespace is dropped.
 * Other event types, such as comments, are skipped.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

public final class EventParamsParser {

    final Node parseNode(XmlPullReader xml, boolean skipWhitespace) {
        try {
            Node node = new Node();

            // The caller must place the reader on START_TAG; otherwise an exception naming the tag
            // and the event type is thrown.
            if (xml.getEventType() != 2) /* 2 = START_TAG */ {
                throw new Exception(
                        (new StringBuffer()).append(
                                "Illegal XML state: ")
                                .append(xml.getName()).append(", ")
                                .append(xml.getEventType()).toString());
            }

            for (int i = 0; i < xml.getAttributeCount(); ++i) {
                String name = xml.getAttributeName(i);
                String val = xml.getAttributeValue(i);
                node.attributes.put(name, val);
            }

            xml.next();

            // The recursive call returns while on the child's END_TAG, and the next() at the
            // bottom moves past it; this call in turn returns on its own END_TAG, so its caller
            // must advance.
            for (; xml.getEventType() != 3 /* 3 = END_TAG */;) {
                if (xml.getEventType() == 2 /* 2 = START_TAG */) {
                    Node child = parseNode(xml, skipWhitespace);
                    node.addChild(child);
                } else if (xml.getEventType() == 4 /* 4 = TEXT */) {
                    if (!skipWhitespace || !xml.isWhitespace()) {
                        Node childx = new Node();
                        childx.text = xml.getText();
                        node.addChild(childx);
                    }
                }
                xml.next();
            }

            return node;
        } catch (Throwable t) {
            // Any failure, checked or not, reaches the caller unwrapped.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked exceptions pass through; the RuntimeException return
        // type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
