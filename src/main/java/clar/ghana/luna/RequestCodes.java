/*
 * A counter guarded by the class lock: the first next() returns 1, and threads calling at the same
 * time still get different codes.
 */
package clar.ghana.luna;

/** Hands out request codes that differ from each other within the process. */
public final class RequestCodes {
    private static int lastCode = 0;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++lastCode;
    }
}
