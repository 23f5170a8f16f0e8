package app.widget;

/**
 * Extends kotlin.Function and declares no members of its own.
 */
public interface t_2 extends kotlin.Function{

}
