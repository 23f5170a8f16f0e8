package app.widget;

/**
 * Extends T0.a and adds one no-argument method returning an untyped Object.
 */
public interface a extends T0.a{
    Object f();
}
