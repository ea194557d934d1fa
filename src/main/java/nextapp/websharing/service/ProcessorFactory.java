/*
 * Maps element names to processors and dispatches the child elements of a directive to them in
 * document order. Each processor's permissions are checked against the context's host and
 * connection before it runs.
 */
package nextapp.websharing.service;

import java.util.HashMap;
import java.util.Map;

import nextapp.websharing.host.HostException;
import nextapp.websharing.host.Security;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Registry of processors by name. processContent runs each child element of a directive through
 * the processor of that name, after checking its permissions.
 */
public class ProcessorFactory {

    /**
     * Keyed by getName, so registering a second processor with the same name replaces the first.
     */
    private final Map<String, Processor> processors = new HashMap<String, Processor>();

    public void register(Processor processor) {
        processors.put(processor.getName(), processor);
    }

    /**
     * @return the processor, or null if none has that name.
     */
    public Processor get(String name) {
        return processors.get(name);
    }

    public void processContent(Context context, Element dir) 
    throws AccessDeniedException, HostException {
        // Text, comment and other non-element children are skipped. An unknown element name or a
        // failed permission check stops the loop with an exception, and the earlier siblings have
        // already run by then.
        for (Node node = dir.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Processor processor = get(node.getNodeName());
            if (processor == null) {
                throw new HostException("No processor found for name: " + node.getNodeName(), null);
            }
            if (!Security.verifyPermissions(context.getHost(), context.getConnection(), processor)) {
                throw new AccessDeniedException(true);
            }
            processor.process(context, (Element) node);
        }
    }
}
