package gms.cert;

/**
 * Stand-in for the synthetic marker type (as kotlin's DefaultConstructorMarker) that tells a
 * generated constructor apart from the others; callers always pass null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
