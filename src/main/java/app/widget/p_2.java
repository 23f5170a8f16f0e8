/*
 * Extends kotlin.Function with one two-argument method over untyped Object values.
 */
package app.widget;

public interface p_2 extends kotlin.Function{
    Object i(Object obj, Object obj2);
}
