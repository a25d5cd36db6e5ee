/*
 * Declares text localization and key listing, alongside four string constants.
 */
package app.ui.output;

import app.ui.SpriteSheet;

public interface TextResources extends SpriteSheet {

    /**
     * Each of these four constants is a single space.
     */
    String LABEL_SEPARATOR = " ";
    String VALUE_SEPARATOR = " ";
    String LINE_SEPARATOR = " ";
    String TITLE_KEY = " ";

    String localize(String text);

    String[] getKeys();
}
