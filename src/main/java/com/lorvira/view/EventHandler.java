/*
 * Base class for objects that receive a ViewState through handleEvent.
 */
package com.lorvira.view;

public abstract class EventHandler {
    public abstract void handleEvent(ViewState event);
}
