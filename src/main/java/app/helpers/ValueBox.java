/*
 * Immutable holder for one int, set once in the constructor.
 */
package app.helpers;

public class ValueBox {

    private int value;

    public ValueBox(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
