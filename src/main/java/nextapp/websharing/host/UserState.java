/*
 * Holds two login flags that SHAAuthenticator writes and Connection reads; volatile makes each
 * write visible to the other request threads.
 */
package nextapp.websharing.host;

/**
 * Login state of a host's user. Both flags start false.
 */
public class UserState {

    private volatile boolean authenticated = false;
    private volatile boolean owner = false;

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }
}
