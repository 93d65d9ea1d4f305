/*
 * Holds one volatile boolean, so a value set by one thread is seen by the next isTrue() in
 * another; writes simply overwrite each other.
 */
package pl.pw.btool.utils;

/**
 * A flag one thread sets and another polls.
 */
public class MutableBoolean {
    private volatile boolean value;

    public MutableBoolean(boolean value) {
        this.value = value;
    }

    public boolean isTrue() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
