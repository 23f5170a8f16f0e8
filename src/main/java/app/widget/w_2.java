package app.widget;

/**
 * Extends kotlin.Function without adding any members of its own.
 */
public interface w_2 extends kotlin.Function{

}
