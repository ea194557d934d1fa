/*
 * Stand-in for the maker's own Echo3 File Transfer Library (nextapp.echo.filetransfer): only the
 * members WebSharing calls.
 */
package nextapp.echo.filetransfer.receiver;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.echo.filetransfer.model.UploadProcess;

/**
 * The upload processes of each HTTP session, by id.
 */
public class UploadProcessManager {

    private static final String SESSION_KEY = UploadProcessManager.class.getName();

    /**
     * @param create whether to create the process (and the session) when absent
     * @return the process, or null if it does not exist and create is false
     */
    @SuppressWarnings("unchecked")
    public static synchronized UploadProcess get(HttpServletRequest request, String id, boolean create) {
        HttpSession session = request.getSession(create);
        if (session == null) {
            return null;
        }
        Map<String, UploadProcess> processes = (Map<String, UploadProcess>) session.getAttribute(SESSION_KEY);
        if (processes == null) {
            if (!create) {
                return null;
            }
            processes = new HashMap<String, UploadProcess>();
            session.setAttribute(SESSION_KEY, processes);
        }
        UploadProcess process = processes.get(id);
        if (process == null && create) {
            process = new UploadProcess();
            processes.put(id, process);
        }
        return process;
    }
}
