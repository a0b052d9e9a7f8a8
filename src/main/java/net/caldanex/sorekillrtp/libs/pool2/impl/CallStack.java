package net.caldanex.sorekillrtp.libs.pool2.impl;

import java.io.PrintWriter;

/**
 * Represents an object used to capture the call stack where an object is
 * borrowed from, returned to, invalidated in or abandoned from a pool.
 *
 */
public interface CallStack {

    /**
     * Clears any recorded call stack.
     */
    void clear();

    /**
     * Fills in the current stack trace. This method can be called multiple times
     * to reuse this instance.
     */
    void fillInStackTrace();

    /**
     * Prints the stack trace previously recorded on the given {@link PrintWriter}.
     * @param writer the receiver
     * @return {@code true} if the stack was actually recorded, {@code false} if not.
     */
    boolean printStackTrace(PrintWriter writer);

}
