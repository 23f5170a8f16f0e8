package app.widget;

/**
 * Extends kotlin.Function without adding any members of its own.
 */
public interface k_2 extends kotlin.Function{

}
