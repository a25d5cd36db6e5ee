/*
 * Builds a tree of TrackerUtil nodes from an XmlParser positioned on a start tag, recursing into
 * nested elements. It returns with the parser on that element's end tag, so callers must call next
 * themselves.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

public final class XmlNodeParser {

    final TrackerUtil parseElement(XmlParser parser, boolean flag) {
        try {
            TrackerUtil element = new TrackerUtil();
            // Event types: 2 = start tag, 3 = end tag, 4 = text.
            if (parser.getEventType() != 2) {
                throw new Exception("Illegal XML state: " + parser.getName() + ", " + parser.getEventType());
            }
            for (int j = 0; j < parser.getAttributeCount(); j++) {
                String name = parser.getAttributeName(j);
                String value = parser.getAttributeValue(j);
                element.attributes.put(name, value);
            }
            parser.next();
            while (parser.getEventType() != 3) {
                if (parser.getEventType() == 2) {
                    element.addChild(parseElement(parser, flag));
                } else if (parser.getEventType() == 4) {
                    // With flag true, whitespace-only text is dropped; other text becomes a child
                    // node whose tagName holds the text. Event types other than start tag and text
                    // are skipped.
                    if (!flag || !parser.isWhitespace()) {
                        TrackerUtil textNode = new TrackerUtil();
                        textNode.tagName = parser.getText();
                        element.addChild(textNode);
                    }
                }
                parser.next();
            }

            return element;
        } catch (Throwable t) {
            // Type erasure makes the cast in rethrow unchecked, so the original exception, checked
            // or not, propagates without being wrapped.
            throw XmlNodeParser.<RuntimeException>rethrow(t);
        }
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
