/*
 * Contract for a handler of one named request element: the factory finds it by getName, checks the
 * permissions it declares through Permissions, and only then calls process.
 */
package nextapp.websharing.service;

import nextapp.websharing.host.HostException;
import nextapp.websharing.host.Permissions;

import org.w3c.dom.Element;

/**
 * Processes one directive (or nested operation) element of a sync request.
 */
public interface Processor 
extends Permissions {

    /**
     * @return the element name this processor handles.
     */
    public String getName();

    public void process(Context context, Element dir) 
    throws AccessDeniedException, HostException;
}
