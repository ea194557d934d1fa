package nextapp.websharing.webdav;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.Host;

/**
 * This abstract class is the parent of the various WebDAV request processors.
 */
public abstract class WebDavProcessor {

  // Host configuration
  private Configuration configuration;

  protected static final int MAX_TIMEOUT = 604800;
  protected static final int DEFAULT_TIMEOUT = 3600;
  protected static final int MAX_DEPTH = 1;
  
  // Locks are kept in memory only, so all locks are lost
  // as soon as the server is stopped.
  //
  // Simple resource locks
  protected static Map<Path,LockInfo> resourceLocks =
      Collections.synchronizedMap(new HashMap<Path,LockInfo>());
  // Collection locks (also apply to all descendants)
  protected static List<LockInfo> collectionLocks =
      Collections.synchronizedList(new ArrayList<LockInfo>());
  // Map of lock null resources
  protected static Map<Path,List<Path>> lockNullResources =
    Collections.synchronizedMap(new HashMap<Path,List<Path>>());

  /**
   * The default namespace
   */
  protected static final String DEFAULT_NAMESPACE = "DAV:";
  
  public static final String DAV_NS = "D";
  
  public static final int AUTHENTICATION_MODE_REQUIRE = 0;
  public static final int AUTHENTICATION_MODE_NONE = 1;

  public static final String SC_OK_TEXT = "OK";

  public static final String SC_NOT_FOUND_TEXT = "Not Found";

  public static final String SC_LOCKED_TEXT = "Locked";

  /**
   * This is the Multi-Status code that WebDAV uses for responses that carry one status per
   * resource.
   */
  public static final int SC_MULTI_STATUS = 207;
  
  /**
   * Status code (423) indicating that the resource is locked.
   */
  public static final int SC_LOCKED = 423;

  @SuppressLint("SimpleDateFormat")
  protected static final SimpleDateFormat creationDateFormat =
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

  static {
    // The pattern ends in a literal 'Z', so dates must be formatted in UTC
    creationDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private static final Pattern httpPattern = Pattern.compile("^https?://?", Pattern.CASE_INSENSITIVE);
  
  protected static String decodeHttpPath(String httpPath) {
    Matcher m = httpPattern.matcher(httpPath);
    if (m.find()) {
      int index = m.group().length();
      int slashIndex = httpPath.indexOf("/", index);
      if (slashIndex == -1) {
        httpPath = "/";
      } else {
        httpPath = httpPath.substring(slashIndex);
        try {
          // Only paths that carried a scheme are decoded here; a plain path is returned unchanged.
          // '+' is escaped first, so URLDecoder keeps it instead of turning it into a space.
          httpPath = URLDecoder.decode(httpPath.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          Log.e("WebSharing", "Unsupported encoding: UTF-8", e);
        }
      }
    }
    
    return httpPath;
  }

  /**
   * Formats a date as an ISO 8601 creation date string.
   *
   * @param creationDate the date to format, in milliseconds
   * @return the formatted date
   */
  protected static synchronized String getISOCreationDate(long creationDate) {
    StringBuffer creationDateValue = new StringBuffer(creationDateFormat.format(new Date(creationDate)));
    return creationDateValue.toString();
  }

  /**
   * Escapes characters in a path for use in an href element.
   */
  private static String urlEncode(String path) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0, n = path.length(); i < n; i++) {
      char c = path.charAt(i);
      // Markup characters become XML entities and the others become percent escapes. Every escaped
      // character is at least 0x20, so toHexString always gives two digits: ' ' gives "%20", '#'
      // gives "%23" and '+' gives lowercase "%2b".
      switch (c) {         // Obviously invalid chars
        case '<': sb.append("&lt;");  break;
        case '>': sb.append("&gt;");  break;
        case '&': sb.append("&amp;"); break;
        case ' ':
        case '+':
        case '*':
        case '^':
        case '%':
        case '?':
        case ';':
        case '#': sb.append('%').append(Integer.toHexString(c)); break;
        default:  sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Creates a new Processor. This method is an initialisation method.
   *
   * @param configuration The host configuration.
   */
  public WebDavProcessor(Configuration configuration) {
    this.configuration = configuration;
  }

  // ----------------------------------------------------- Abstract Methods
  /**
   * Processes the current request. Each method has a different
   * implementation, according to the request kind.
   *
   * @param host The host
   * @param request The request
   * @param response The response
   *
   * @return True if the request was processed
   */
  protected abstract boolean process(Host host, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

  /**
   * Authentication mode for this method.
   *
   * @return The authentication mode
   */
  protected abstract int getAuthenticationMode();

  protected String generateNamespaceDeclarations() {
    // This gives " xmlns:D=\"DAV:\"". The leading space lets it be appended straight after an
    // element name.
    return " xmlns:" + DAV_NS + "=" + "\"" + DEFAULT_NAMESPACE + "\"";
  }

  protected Configuration getConfiguration() {
    return this.configuration;
  }
  
  /**
   * Get Path from HttpServlet Request
   */
  protected Path getPath(HttpServletRequest req) {
    String pathInfo = req.getPathInfo();
    // A missing or blank path info is treated as the root.
    if (pathInfo == null || pathInfo.trim().length() == 0) {
      pathInfo = "/";
    }
    pathInfo = decodeHttpPath(pathInfo);
    return new Path(pathInfo);
  }
  
  /**
   * The live locks that apply to a path: its resource lock and the collection locks covering it.
   */
  protected static List<LockInfo> getLocks(Path path) {
    List<LockInfo> locks = new ArrayList<LockInfo>();
    LockInfo resourceLock = resourceLocks.get(path);
    if (resourceLock != null && !resourceLock.hasExpired()) {
      locks.add(resourceLock);
    }
    synchronized (collectionLocks) {
      for (LockInfo lock : collectionLocks) {
        if (!lock.hasExpired() && path.isDescendantOf(lock.path)) {
          locks.add(lock);
        }
      }
    }
    return locks;
  }
  
  protected boolean isLocked(HttpServletRequest req, Path path) {
    String tokens = req.getHeader("If");
    if (tokens == null) tokens = "";
    
    String lockToken = req.getHeader("Lock-Token");
    if (lockToken == null) lockToken = "";
    // Both headers are joined into one string, and a token counts as given if it occurs anywhere
    // in it.
    tokens += lockToken;
    
    return isLocked(path, tokens);
  }
  
  /**
   * Can be used to determine whether a write operation is allowed on the
   * resource.
   * @param resourcePath Name of the desired resource path
   * @return  True if the resource is locked (and no appropriate lock token has
   *          been found for it) false otherwise.
   */
  private boolean isLocked(Path resourcePath, String ifHeader) {
    LockInfo resourceLock = resourceLocks.get(resourcePath);
    // An expired resource lock is dropped and does not block; the ancestor collection locks are
    // still checked below.
    if (resourceLock != null && resourceLock.hasExpired()) {
      resourceLocks.remove(resourcePath);
    } else if (resourceLock != null) {
      // At least one of the tokens of the locks on
      // this resource must be given
      boolean tokenMatch = false;
      for (String token : resourceLock.tokens) {
        if (ifHeader.indexOf(token) != -1) {
          tokenMatch = true;
          break;
        }
      }
      if (!tokenMatch) return true;
    }

    // Remove expired collection locks and check those of ancestor collections
    List<LockInfo> expiredLocks = null;
    // Expired collection locks are gathered during the scan and removed once it ends, so the list
    // is not changed while its iterator is in use.
    synchronized (collectionLocks) {
      Iterator<LockInfo> it = collectionLocks.iterator();
      while (it.hasNext()) {
        LockInfo l = it.next();
        if (l.hasExpired()) {
          if (expiredLocks == null) {
            expiredLocks = new ArrayList<LockInfo>();
          }
          expiredLocks.add(l);
        } else if (resourcePath.isDescendantOf(l.path)) {
          // At least one of the tokens of the locks of the ancestors
          // collections must be present
          boolean tokenMatch = false;
          for (String token : l.tokens) {
            if (ifHeader.indexOf(token) != -1) {
              tokenMatch = true;
              break;
            }
          }
          // A single unmatched live ancestor lock is enough to block the write, and the method
          // returns before the gathered expired locks are removed.
          if (!tokenMatch) return true;
        }
      }
    }

    if (expiredLocks != null) {
      collectionLocks.removeAll(expiredLocks);
    }

    return false;
  }

  /**
   * Calculate if a path is read-only.
   */
  protected boolean isReadOnly(Host host, Path path) {
    // users that are not authenticated may not write
    if (!host.getUserState().isAuthenticated()) {
      return true;
    }
    
    if (!host.getUserState().isOwner() && !host.getConfiguration().isGuestFileUpdateEnabled()) {
      return true;
    }
    
    // write only in file catalog
    if (!StorageModel.isInFileCatalog(host, path)) {
      return true;
    }

    // can't write to root
    if (path.length() == 1) {
      return true;
    }

    return false;
  }
  
  /**
   * Accepts every request path.
   */
  protected boolean isValidPath(Host host, HttpServletRequest request) {
    return true;
  }
  
  /**
   * Write Path with appropriate encoding
   */
  protected void writeHrefXML(Path path, XMLWriter xml) {
    String pathString = path.toString();
    // This guarantees a leading slash, so an empty path is written as "/".
    if(pathString.length()==0 || pathString.charAt(0)!='/')
      pathString = "/" + pathString;
    // 0 opens the element, 1 closes it
    xml.writeElement(DAV_NS, "href", 0);
    xml.writeText(urlEncode(pathString));
    xml.writeElement(DAV_NS, "href", 1);
  }
}
