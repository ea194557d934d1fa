/*
 * Serves the client's session lifecycle. process looks for a "load", "logout" or "login" child, in
 * that order, and runs only the first one found; an element with none of them gets no response.
 * processLoad describes the host: uid, direct-access flag, storage bases, media indices, locale
 * language and version. processLogin checks a password hash through SHAAuthenticator and then
 * reads the host's user state to report the session, ownership and guest permissions;
 * processLogout deauthenticates. Login results are read from Host state, not from return values,
 * so authentication has to happen before that state is queried.
 */
package nextapp.websharing.service.processor;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.SHAAuthenticator;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.service.AccessDeniedException;
import nextapp.websharing.service.Context;
import nextapp.websharing.service.Processor;
import nextapp.websharing.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Authentication processor.  Performs authentication duties.
 */
public class AuthProcessor 
implements Processor {
    
    /**
     * Creates a new <code>AuthProcessor</code> instance.
     */
    public AuthProcessor() {
        super();
    }

    /**
     * @see nextapp.websharing.service.Processor#getName()
     */
    public String getName() {
        return "auth";
    }
    
    /**
     * @see nextapp.websharing.service.Processor#getPermissions()
     */
    public int getPermissions() {
        return 0;
    }

    /**
     * @see nextapp.websharing.service.Processor#process(nextapp.websharing.service.Context, org.w3c.dom.Element)
     */
    public void process(Context context, Element dir) 
    throws AccessDeniedException, HostException {
        // Precedence matters: an element containing both "load" and "login" only loads.
        Element load = DomUtil.getChildElementByTagName(dir, "load");
        if (load != null) {
            processLoad(context);
        } else {
            Element logout = DomUtil.getChildElementByTagName(dir, "logout");
            if (logout != null) {
                processLogout(context);
            } else {
                Element login = DomUtil.getChildElementByTagName(dir, "login");
                if (login != null) {
                    processLogin(context, login);
                }
            }
        }
    }

    private void processLoad(Context context)
    throws HostException {
        Host host = context.getHost();
        Element response = context.addResponseElement();
        Document document = response.getOwnerDocument();
        DomUtil.setPropertyElementValue(response, "uid", host.getUid());
        if (host.getConfiguration().isDirectAccess()) {
            DomUtil.setPropertyElementValue(response, "direct", "1");
        }
        
        // A single "storage" element holds both the storage-base and media-index children; each
        // child has its id as the "name" attribute and its display name as text.
        Element storageElement = document.createElement("storage");
        response.appendChild(storageElement);
        StorageBase[] storageBases = context.getHost().getAvailableStorage();
        for (StorageBase storageBase : storageBases) {
            Element storageBaseElement = document.createElement("storage-base");
            storageBaseElement.setAttribute("name", storageBase.id);
            DomUtil.setElementText(storageBaseElement, storageBase.displayName);
            storageElement.appendChild(storageBaseElement);
        }
        MediaIndex[] mediaIndices = context.getHost().getAvailableMedia();
        for (MediaIndex mediaIndex : mediaIndices) {
            Element mediaIndexElement = document.createElement("media-index");
            mediaIndexElement.setAttribute("name", mediaIndex.id);
            DomUtil.setElementText(mediaIndexElement, mediaIndex.displayName);
            storageElement.appendChild(mediaIndexElement);
        }

        // Only the language code of the configured locale is sent, for example "de" for a German
        // locale.
        DomUtil.setPropertyElementValue(response, "locale", host.getConfiguration().getLocale().getLanguage());
        DomUtil.setPropertyElementValue(response, "version", host.getConfiguration().getVersion());
    }
    
    private void processLogin(Context context, Element signIn) 
    throws HostException {
        String passHash = DomUtil.getPropertyElementValue(signIn, "passhash");
        Element response = context.addResponseElement();
        
        Host host = context.getHost();
        // The return value is not used; success is judged afterwards from the host's user state.
        SHAAuthenticator.authenticate(host, passHash);
        if (context.getHost().getUserState().isAuthenticated()) {
            boolean owner = host.getUserState().isOwner();
            DomUtil.setPropertyElementValue(response, "session", 
                    context.getConnection().getRequest().getSession().getId());
            DomUtil.setPropertyElementValue(response, "status", "accept");
            DomUtil.setPropertyElementValue(response, "owner", String.valueOf(owner));
            
            Configuration configuration = host.getConfiguration();
            // Guests always get fileAccess. Each enabled guest option triggers another call with
            // the property name "permission", while owners get no permission properties.
            if (!owner) {
                DomUtil.setPropertyElementValue(response, "permission", "fileAccess");
                if (configuration.isGuestFileUpdateEnabled()) {
                    DomUtil.setPropertyElementValue(response, "permission", "fileUpdate");
                }
                if (configuration.isGuestMusicAccessEnabled()) {
                    DomUtil.setPropertyElementValue(response, "permission", "musicAccess");
                }
                if (configuration.isGuestMusicUpdateEnabled()) {
                    DomUtil.setPropertyElementValue(response, "permission", "musicUpdate");
                }
                if (configuration.isGuestPhotoAccessEnabled()) {
                    DomUtil.setPropertyElementValue(response, "permission", "photoAccess");
                }
                if (configuration.isGuestVideoAccessEnabled()) {
                    DomUtil.setPropertyElementValue(response, "permission", "videoAccess");
                }
            }
        } else {
            // On failure, the uid sent by the client decides the status: a match with this host
            // gives "decline", anything else gives "invaliduid". A missing uid makes equals false,
            // so it also gives "invaliduid".
            String uid = DomUtil.getPropertyElementValue(signIn, "uid");
            if (host.getUid().equals(uid)) {
                DomUtil.setPropertyElementValue(response, "status", "decline");
            } else {
                DomUtil.setPropertyElementValue(response, "status", "invaliduid");
            }
        }
    }
    
    private void processLogout(Context context) 
    throws HostException {
        // The response element is created before deauthenticate runs, so the "exit" status is
        // written after the session state has been cleared.
        Element response = context.addResponseElement();
        context.getHost().deauthenticate();
        DomUtil.setPropertyElementValue(response, "status", "exit");
    }
}
