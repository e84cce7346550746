/*
 * Wraps any throwable in a runtime exception and keeps it as the cause.
 */
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

    public UncheckedException(Throwable cause) {
        super(cause);
    }
}
