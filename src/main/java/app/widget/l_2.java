package app.widget;

/**
 * Extends T0.a with one method taking and returning untyped Object values.
 */
public interface l_2 extends T0.a{
    Object k(Object obj);
}
