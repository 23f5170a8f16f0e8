package app.widget;

/**
 * Extends kotlin.Function and adds one no-argument method returning an untyped Object.
 */
public interface a extends kotlin.Function{
    Object f();
}
