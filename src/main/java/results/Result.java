package results;

/** The value of a completed step that carries nothing more. */
public class Result {
}
