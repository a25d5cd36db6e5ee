/*
 * Builds an XmlElement tree from an XmlParser that is positioned on an element's event type 2. It
 * recurses for nested elements and wraps text in child elements. Any Throwable, checked or not,
 * leaves unchanged and without a throws clause.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

public final class XmlReader {
   /**
    * Copies the attributes, then adds a child for each event until type 3 and returns with the
    * parser still on that type-3 event, so the caller must call next() itself; skipWhitespace
    * drops type-4 events whose text the parser reports as whitespace.
    */
   final XmlElement parseElement(XmlParser parser, boolean skipWhitespace) {
       try {
           XmlElement xmlElement = new XmlElement(1);
           // Any event other than 2 on entry is rejected; the Exception thrown here is caught
           // below and passed on unchanged.
           if(parser.getEventType() != 2) {
             Exception exception = new Exception(new StringBuffer().append("Illegal XML state: ").append(parser.getName()).append(", ").append(parser.getEventType()).toString());
               throw exception;
           } else {
               for(int i = 0; i < parser.getAttributeCount(); ++i) {
                   xmlElement.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
               }

               // Steps past the element's own opening event so that the loop starts at its first
               // child or at its closing event.
               parser.next();

               while(parser.getEventType() != 3) {
                   if(parser.getEventType() == 2) {
                       xmlElement.addChild(this.parseElement(parser, skipWhitespace));
                   } else if(parser.getEventType() == 4 && (!skipWhitespace || !parser.isWhitespace())) {
                       XmlElement xmlElement1 = new XmlElement(0);
                       xmlElement1.name = parser.getText();
                       xmlElement.addChild(xmlElement1);
                   }

                   // A recursive call returns with the parser on the child's type-3 event, so this
                   // next() steps past it instead of ending the parent's loop early.
                   parser.next();
               }

                return xmlElement;
            }
        } catch (Throwable thrown) {
            // rethrow itself throws, so this outer throw never runs; it is there so the compiler
            // sees that every path either throws or returns.
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is erased, so checked
     * exceptions pass through without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
