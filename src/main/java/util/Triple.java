/*
 * An immutable holder of three independently typed values, fixed by the constructor and read
 * through first, second and third; equality is identity.
 */
package util;

/**
 * Three values kept together, e.g. a permission rationale's title, message and button text.
 */
public class Triple<A, B, C> {
    private final A first;
    private final B second;
    private final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    public C third() {
        return third;
    }
}
