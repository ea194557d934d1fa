/*
 * Gives a directive handler its request, its host and a way to add response elements, so handlers
 * do their work through this interface.
 */
package nextapp.websharing.service;

import nextapp.websharing.host.Host;

import org.w3c.dom.Element;

/**
 * The state of one directive being processed by the <code>Synchronizer</code>.
 */
public interface Context {

    /**
     * Appends a new response element for the directive and returns it.
     */
    public Element addResponseElement();

    public Connection getConnection();

    public Host getHost();
}
