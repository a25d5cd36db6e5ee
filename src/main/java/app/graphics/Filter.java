/*
 * Placeholder filter type: all five shared instances are null and accept always returns false.
 */
package app.graphics;

public class Filter {

    public static final Filter NONE = null;
    public static final Filter FILTER_1 = null;
    public static final Filter FILTER_2 = null;
    public static final Filter FILTER_3 = null;
    public static final Filter FILTER_4 = null;

    protected Filter() {
    }

    public boolean accept(SceneManager sceneManager) {
        return false;
    }
}
