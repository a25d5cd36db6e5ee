/*
 * Builds an XmlNode tree from an XmlPullParser positioned on a start tag. Attributes are copied
 * onto the node and child elements are parsed recursively. Text events become type-0 child nodes,
 * and whitespace-only text is dropped when skipWhitespace is set. Parsing stops on the element's
 * matching end tag and leaves the parser there.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import org.xmlpull.v1.XmlPullParser;

public final class EventParamParser {
   // event types: 2 = start tag, 3 = end tag, 4 = text
   final XmlNode parseElement(XmlPullParser parser, boolean skipWhitespace) throws Exception {
      XmlNode node = new XmlNode(1);
      if(parser.getEventType() == 2) {
         int i = 0;
         int count = parser.getAttributeCount();

         while(true) {
            if(i >= count) {
               parser.next();

               // Each nested call stops on its own end tag, and the next() below steps past it, so
               // this loop sees only direct children; other event kinds are skipped.
               while(parser.getEventType() != 3) {
                  if(parser.getEventType() == 2) {
                     node.addChild(this.parseElement(parser, skipWhitespace));
                  } else if(parser.getEventType() == 4 && (!skipWhitespace || !parser.isWhitespace())) {
                     XmlNode textNode = new XmlNode(0);
                     textNode.text = parser.getText();
                     node.addChild(textNode);
                  }

                  parser.next();
               }

               return node;
            }

            node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
            ++i;
         }
      } else {
         // Any event other than a start tag fails, with the tag name and event type in the
         // message.
         StringBuffer message = new StringBuffer("Illegal XML state: ");
         String name = parser.getName();
         throw new Exception(message.append(name).append(", ").append(parser.getEventType()).toString());
      }
   }
}
