package app.widget;

/**
 * Extends T0.a without adding any members of its own.
 */
public interface n_2 extends T0.a{

}
