/*
 * Decides the role that a password hash logs in as, trying the options in a fixed order. It
 * records the result on the host's UserState, where Connection later reads it.
 */
package nextapp.websharing.host;

/**
 * Logs the host's user in from a password hash. Direct access logs in as owner; otherwise the
 * owner password, then the guest password, is tried. A role whose password is not set is skipped.
 */
public class SHAAuthenticator {

    /**
     * @return true if the user is authenticated afterwards.
     */
    public static boolean authenticate(Host host, String passHash) 
    throws HostException {
        Configuration configuration = host.getConfiguration();
        UserState userState = host.getUserState();
        boolean owner;
        boolean authenticated;
        // Direct access returns before any hash is tested, so any passHash, even null, logs in as
        // owner.
        if (configuration.isDirectAccess()) {
            authenticated = owner = true;
        } else if (configuration.getOwnerPassword() != null 
                && SHAVerify.testPassword(host, configuration.getOwnerPassword(), passHash)) {
            authenticated = owner = true;
        } else if (configuration.getGuestPassword() != null 
                && SHAVerify.testPassword(host, configuration.getGuestPassword(), passHash)) {
            authenticated = true;
            owner = false;
        } else {
            authenticated = owner = false;
        }
        // Both flags are written on every call, so a failed attempt logs out a user who had logged
        // in before; owner is written before authenticated.
        userState.setOwner(owner);
        userState.setAuthenticated(authenticated);
        return authenticated;
    }
}
