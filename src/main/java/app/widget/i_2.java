package app.widget;

/**
 * Extends kotlin.Function without adding any members of its own.
 */
public interface i_2 extends kotlin.Function{

}
