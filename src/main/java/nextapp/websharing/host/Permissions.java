/*
 * Lets an object report the permission mask it carries, as an int.
 */
package nextapp.websharing.host;

/**
 * A permission mask, checked by <code>Security.verifyPermissions</code>.
 */
public interface Permissions {

    public int getPermissions();
}
