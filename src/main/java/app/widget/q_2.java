/*
 * Extends kotlin.Function with one three-argument method over untyped Object values.
 */
package app.widget;

public interface q_2 extends kotlin.Function{
    Object h(Object obj, Object obj2, Object obj3);
}
