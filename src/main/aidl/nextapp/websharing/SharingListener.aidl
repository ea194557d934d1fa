package nextapp.websharing;

oneway interface SharingListener {
    void connectivityInterrupted();
    void connectivityRestored();
}
