/*
 * Lets callers get Host instances without knowing the class that implements them.
 */
package nextapp.websharing.host;

/**
 * Creates <code>Host</code>s; stored in the servlet context under its class name.
 */
public interface HostFactory {

    public Host newHost();
}
