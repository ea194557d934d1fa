/*
 * Keeps one Android context and one Configuration and passes that same pair to every HostImpl it
 * creates.
 */
package nextapp.websharing.hostimpl;

import android.content.Context;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostFactory;

/**
 * Creates a new <code>HostImpl</code>, with its own uid and user state, on every call.
 */
public class HostFactoryImpl 
implements HostFactory {

    /**
     * Held for the factory's whole lifetime, so whatever context is passed in stays referenced as
     * long as the factory does.
     */
    private final Context context;
    private final Configuration configuration;

    public HostFactoryImpl(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public Host newHost() {
        return new HostImpl(context, configuration);
    }
}
