/*
 * Runs a client sync request: each child element of the request document is a directive whose tag
 * names a registered processor, and answers are collected under a new "r" root. sync holds one
 * static lock, keeps a per-client ClientInstance in the HTTP session and replays the stored
 * response for a request id already handled. processDirective puts a Context in a thread-local,
 * checks permissions, runs the processor and clears the context afterwards, so processors reach
 * host, connection and response through getContext.
 */
package nextapp.websharing.service;

import java.io.IOException;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.Security;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.service.processor.AudioProcessor;
import nextapp.websharing.service.processor.AuthProcessor;
import nextapp.websharing.service.processor.FileProcessor;
import nextapp.websharing.service.processor.ImageProcessor;
import nextapp.websharing.service.processor.StatusProcessor;
import nextapp.websharing.service.processor.VideoProcessor;
import nextapp.websharing.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Synchronizer {

	public static final boolean DEBUG_PRINT_XML = false;
	
	public static final Object LOCK = new Object() {};
	
	/**
	 * Lookup is by name, which must match the directive element's tag; registration happens once
	 * when the class loads.
	 */
	private static final ProcessorFactory processorFactory = new ProcessorFactory();
	
	static {
		processorFactory.register(new AuthProcessor());
		processorFactory.register(new FileProcessor());
		processorFactory.register(new StatusProcessor());
		processorFactory.register(new AudioProcessor());
		processorFactory.register(new ImageProcessor());
		processorFactory.register(new VideoProcessor());
	}
	
	/**
	 * Context of the directive currently being processed on this thread.
	 */
	private static ThreadLocal<Context> localContext = new ThreadLocal<Context>();
	
	public static StorageBase getStorageBase(Host host, Element directiveElement) {
		return getStorageBase(host, directiveElement, "base");
	}
	
	/**
	 * Reads the named attribute, "base" in the shorter form, and resolves it against the host's
	 * available storage.
	 */
	public static StorageBase getStorageBase(Host host, Element directiveElement, String attributeName) {
		String value = directiveElement.getAttribute(attributeName);
		return StorageBase.find(value, host.getAvailableStorage());
	}
	
	public static MediaIndex getMediaIndex(Host host, Element directiveElement) {
		return getMediaIndex(host, directiveElement, "media");
	}
	
	public static MediaIndex getMediaIndex(Host host, Element directiveElement, String attributeName) {
		String value = directiveElement.getAttribute(attributeName);
		return MediaIndex.find(value, host.getAvailableMedia());
	}
	
	private static void logDocument(String label, Document doc) {
	}
	
	/**
	 * Valid only while a directive is being processed on this thread; elsewhere it throws
	 * IllegalStateException.
	 */
	public static Context getContext() {
		Context context = localContext.get();
		if (context == null) {
			throw new IllegalStateException("No context available.");
		}
		return context;
	}


	private static void disposeContext(Context context) {
		if (localContext.get() != context) {
			throw new IllegalStateException("Request to dispose incorrect context.");
		}
		
		localContext.set(null);
	}
	
	/**
	 * Refusing a second context means directives cannot nest on one thread.
	 */
	private static void initContext(Context context) {
		if (localContext.get() != null) {
			throw new IllegalStateException("Request to initialize context when context already exists.");
		}
		
		localContext.set(context);
	}
	
	public static Processor getProcessor(String name) {
		return processorFactory.get(name);
	}
	
	private static void processDirective(Host host, Connection conn, Element directiveElement, final Document responseDocument, 
			boolean hashVerified)
	throws AccessDeniedException, HostException, IOException {

		final String id = directiveElement.getAttribute("id");
		final Processor	processor = getProcessor(directiveElement.getNodeName());
		
		if (processor == null) {
			throw new IOException("No processor found for name: " + directiveElement.getNodeName());
		}

		
		Context context = new Context() {
			@Override
			public Element addResponseElement() {
				// Each call appends a new element named after the processor and tagged with the
				// directive's id, so a directive may add several answers and the client can match
				// them.
				Element element = responseDocument.createElement(processor.getName());
				element.setAttribute("id", id);
				responseDocument.getDocumentElement().appendChild(element);
				return element;
			}

			@Override
			public Host getHost() {
				return host;
			}
			
			@Override
			public Connection getConnection() {
				return conn;
			}
		};
		
		try {
			initContext(context);
			
			// A failed check is a violation and propagates out of sync; a non-violation
			// AccessDeniedException from a processor only drops that directive's answer and the
			// loop continues.
			if (!Security.verifyPermissions(host, conn, processor)) {
				throw new AccessDeniedException(true);
			}
			
			processor.process(context, directiveElement);

		} catch (AccessDeniedException ex) {
			if (ex.isViolation()) {
				throw ex;
			} else {
				return;
			}
		} finally {
			// Clearing in finally keeps a failed directive from leaving its context on a reused
			// thread, where the next initContext would throw.
			disposeContext(context);
		}
	}

	public static Document sync(Host host, Connection conn, Document request, boolean hashVerified) 
	throws AccessDeniedException, HostException, IOException {
		logDocument("Request Document", request);
				
		Document response;
		// The root element's id must be an integer, or parseInt throws before any directive runs.
		int requestId = Integer.parseInt(request.getDocumentElement().getAttribute("id"));
		
		// LOCK is static, so sync requests from all clients run one at a time.
		synchronized (LOCK) {
			String attributeName = "client" + conn.getClientId();
			// getSession(false) does not create a session, so one must already exist.
			ClientInstance clientInstance = (ClientInstance) conn.getRequest().getSession(false).getAttribute(attributeName);
			if (clientInstance == null) {
				clientInstance = new ClientInstance();
				conn.getRequest().getSession(false).setAttribute(attributeName, clientInstance);
			}
			
			
			// A repeated id, such as a client resending request 12 after losing the reply, gets
			// the stored answer without rerunning its directives.
			if (!clientInstance.hasProcessed(requestId)) {
		    	response = DomUtil.createDocument("r", null, null, null);
		    	NodeList nl = request.getDocumentElement().getChildNodes();
		    	int length = nl.getLength();
		    	for (int i = 0; i < length; i++) {
		    		Node node = nl.item(i);
		    		// Text and other non-element children between directives are skipped.
		    		if (node instanceof Element) {
		    			processDirective(host, conn, (Element) node, response, hashVerified);
		    		}
		    	}
		    	clientInstance.setLastResponseDocument(requestId, response);
			} else {
				response = clientInstance.getLastResponseDocument(requestId);
				// In case the response document was lost
				if (response == null) {
					response = DomUtil.createDocument("r", null, null, null);
				}
			}
		}
       
		logDocument("Response Document", response);
        return response;
    }
}
