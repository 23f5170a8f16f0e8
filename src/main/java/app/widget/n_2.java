package app.widget;

/**
 * Extends kotlin.Function without adding any members of its own.
 */
public interface n_2 extends kotlin.Function{

}
