/*
 * Reuses CopyProcessor with its boolean argument set to true, so MOVE runs through the same copy
 * handling.
 */
package nextapp.websharing.webdav;

import nextapp.websharing.host.Configuration;

/**
 * MOVE: a COPY that removes the source.
 */
public class MoveProcessor extends CopyProcessor {

    public MoveProcessor(Configuration configuration) {
        super(configuration, true);
    }
}
