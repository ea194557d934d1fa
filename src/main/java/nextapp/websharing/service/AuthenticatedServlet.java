package nextapp.websharing.service;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.HostFactory;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.Permissions;
import nextapp.websharing.host.Security;
import nextapp.websharing.host.StorageBase;

/**
 * Base servlet that resolves the session's Host and checks access using the permission mask from
 * getPermissions().
 */
public abstract class AuthenticatedServlet 
extends HttpServlet 
implements Permissions {

    /**
     * Returns the <code>StorageBase</code> selected by the request's "base" parameter.
     * 
     * @param conn the <code>Connection</code>.
     * @param host the relevant <code>Host</code>.
     * @return the <code>StorageBase</code>.
     * @throws ServletException
     */
    public StorageBase getStorageBase(Connection conn, Host host) 
    throws ServletException {
        String id = conn.getRequest().getParameter("base");
        return StorageBase.find(id, host.getAvailableStorage());
    }
    
    /**
     * Returns the file named by the request's "path" parameter in the selected storage base.
     * 
     * @throws ServletException if the file lies outside the user's root
     */
    public File getUserFile(Connection conn, Host host) 
    throws ServletException, IOException {
        // The "path" parameter is resolved by the host within the selected storage base. A
        // HostException is rethrown as a ServletException.
        File file;
        try {
            file = host.getUserPath(getStorageBase(conn, host), conn.getRequest().getParameter("path"));
        } catch (HostException ex) {
            throw new ServletException(ex);
        }
        // The path is given as is, so verifyAccess keeps the file inside the user's root.
        if (!host.verifyAccess(file)) {
            throw new ServletException("Invalid access.");
        }
        return file;
    }
    
    /**
     * Returns the <code>MediaIndex</code> selected by the request's "media" parameter.
     * 
     * @param conn the <code>Connection</code>.
     * @param host the relevant <code>Host</code>.
     * @return the <code>MediaIndex</code>.
     * @throws ServletException
     */
    public MediaIndex getMediaIndex(Connection conn, Host host)
    throws ServletException {
        String id = conn.getRequest().getParameter("media");
        return MediaIndex.find(id, host.getAvailableMedia());
    }
    
    /**
     * Hash verification is required by default.
     */
    public Host getHost(Connection conn) 
    throws ServletException {
        return getHost(conn, true);
    }
    
    /**
     * Returns the <code>Host</code> stored in the HTTP session of the specified connection,
     * creating one if permitted and necessary.
     * 
     * @param conn the <code>Connection</code>.
     * @param hashVerify whether the connection's hash must be verified.
     * @return the relevant <code>Host</code> object.
     */
    public Host getHost(Connection conn, boolean hashVerify) 
    throws ServletException {
        int permissions = getPermissions();
        
        // Apply permissions.
        boolean canCreate;
        // Only a permission mask with bit 4 set may create a session and a Host. Without it, a
        // request that has no session is rejected.
        if ((permissions & 4) != 0) {
            canCreate = true;
        } else {
            canCreate = false;
        }
        
        HttpSession session = conn.getRequest().getSession(canCreate);
        if (session == null) {
            throw new ServletException("Invalid access.");
        }
        
        Host host = (Host) session.getAttribute("host");
        // Permissions are checked before the null test, so verifyPermissions may receive a null
        // host.
        if (!Security.verifyPermissions(host, conn, this)) {
            throw new ServletException("Invalid access.");
        }
        
        // A new Host is stored in the session only when creation is allowed.
        if (host == null) {
            if (canCreate) {
                HostFactory factory = (HostFactory) getServletContext().getAttribute(HostFactory.class.getName());
                host = factory.newHost();
                session.setAttribute("host", host);
            } else {
                throw new ServletException("Invalid access.");
            }
        }
        
        // The hash check runs last, so a newly created Host is already in the session even if this
        // check fails.
        if (hashVerify) {
            if (!conn.isHashVerified()) {
                throw new ServletException("Invalid access.");
            }
        }
        
        return host;
    }
}
