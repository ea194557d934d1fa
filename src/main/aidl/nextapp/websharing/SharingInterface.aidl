package nextapp.websharing;

import nextapp.websharing.SharingListener;

interface SharingInterface {
    void disableConnectivityMonitor();
    String getGeneratedGuestPassword();
    String getGeneratedOwnerPassword();
    String getUrl();
    boolean isActive();
    boolean isConnectivityInterrupted();
    boolean isDirectAccess();
    boolean isGuestEnabled();
    boolean isInternalNetwork();
    boolean isOwnerEnabled();
    boolean isStartFailed();
    boolean isTransferActive();
    void registerListener(SharingListener listener);
    void retestConnectivity();
    void unregisterListener(SharingListener listener);
}
