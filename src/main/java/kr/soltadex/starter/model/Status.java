/*
 * Outcome of a response; each constant carries an integer code.
 */
package kr.soltadex.starter.model;

public enum Status {
    SUCCESS(1), FAILED(0);

    private final int value;

    Status(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
