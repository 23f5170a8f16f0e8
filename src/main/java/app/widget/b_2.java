package app.widget;

/**
 * Extends kotlin.Function and declares no members of its own.
 */
public interface b_2 extends kotlin.Function{

}
