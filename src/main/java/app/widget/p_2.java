package app.widget;

/**
 * Adds a two-argument method; the arguments and result are all untyped Object.
 */
public interface p_2 extends T0.a{
    Object i(Object obj, Object obj2);
}
