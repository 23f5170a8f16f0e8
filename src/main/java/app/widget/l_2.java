package app.widget;

/**
 * Extends kotlin.Function with one method taking and returning untyped Object values.
 */
public interface l_2 extends kotlin.Function{
    Object k(Object obj);
}
