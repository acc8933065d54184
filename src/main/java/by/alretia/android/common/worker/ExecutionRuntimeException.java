/*
 * Unchecked exception that task steps throw to wrap I/O and parser failures, with a message naming
 * the url or file involved.
 */
package by.alretia.android.common.worker;

/**
 * Thrown by a task step that failed. ComplexTask stops the chain and reports ERROR.
 */
public class ExecutionRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExecutionRuntimeException(String message) {
        super(message);
    }

    public ExecutionRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
