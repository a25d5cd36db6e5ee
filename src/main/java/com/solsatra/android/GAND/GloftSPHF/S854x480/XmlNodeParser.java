/*
 * Builds an XmlElement tree from a reader that must sit on event 2, copying attributes, recursing
 * on each nested event 2 and adding event 4 text as type-0 children, until event 3. When
 * whitespace is true, whitespace-only text is dropped.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

public final class XmlNodeParser {

   XmlElement parseElement(XmlReader parser, boolean whitespace) throws Exception {
      XmlElement element;
      element = new XmlElement(1);
      
      if(parser.getEventType() != 2) {
         throw new Exception("Illegal XML state: " + parser.getName() + ", " + parser.getEventType());
      } else {
         XmlElement child;
         for(int i = 0; i < parser.getAttributeCount(); ++i) {
            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
         }

         // Each recursive call returns on its own event 3, so this loop's next() steps past it;
         // events other than 2 and 4 are skipped.
         for(parser.next(); parser.getEventType() != 3; parser.next()) {
            if(parser.getEventType() == 2) {
               element.addChild(this.parseElement(parser, whitespace));
            } else if(parser.getEventType() == 4) {
               if(!whitespace || !parser.isWhitespace()) {
                  child = new XmlElement(0);
                  child.tagName = parser.getText();
                  element.addChild(child);
               }
            }
         }

         return element;
      }
   }
}
