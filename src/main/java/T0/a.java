package T0;

/**
 * The common parent of the function-shaped interfaces app.widget.a, b_2 ... w_2. It declares no
 * members.
 */
public interface a {
}
