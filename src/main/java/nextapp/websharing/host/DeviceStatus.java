/*
 * Exposes battery, processor, storage and Wi-Fi signal readings; storage is asked per StorageBase,
 * as both the available and the total amount.
 */
package nextapp.websharing.host;

/**
 * Device readings reported by the status processor.
 */
public interface DeviceStatus {

    public int getBatteryState();
    public int getProcessorUsage();
    public long getStorageMemoryAvailable(StorageBase storageBase);
    public long getStorageMemoryCapacity(StorageBase storageBase);
    public int getWirelessSignal();
    public boolean isCharging();
}
