/*
 * Carries a violation flag chosen at construction; the same flag picks the message, "Access
 * violation." for true and "Access denied." for false.
 */
package nextapp.websharing.service;

/**
 * Thrown when a directive may not be processed. A violation aborts the whole sync; otherwise only
 * the directive is skipped.
 */
public class AccessDeniedException 
extends Exception {

    private final boolean violation;

    public AccessDeniedException(boolean violation) {
        super(violation ? "Access violation." : "Access denied.");
        this.violation = violation;
    }

    public boolean isViolation() {
        return violation;
    }
}
