/*
 * Holds one static null check whose NullPointerException message names the parameter; the private
 * constructor keeps the class from being instantiated.
 */
package app.widget;

/**
 * Argument checks for WidgetManager's callers.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * Throws NullPointerException naming the parameter when value is null.
     */
    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
