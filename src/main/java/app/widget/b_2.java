package app.widget;

/**
 * Extends T0.a and declares no members of its own.
 */
public interface b_2 extends T0.a{

}
