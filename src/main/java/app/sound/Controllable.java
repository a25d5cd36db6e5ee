package app.sound;

/*
 * The Interface of player which can return some controls
 */
public interface Controllable
{    
    public Control[] getControls();
    /**
     * Both players in this package return null for a type name they do not recognise.
     */
    public Control   getControl(String type);
}
