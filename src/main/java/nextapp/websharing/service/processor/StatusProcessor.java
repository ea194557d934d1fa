/*
 * Reports device state for the "status" command. Battery, processor usage, wireless signal and the
 * charging flag are written as property values. Then one storage element is added per available
 * StorageBase, carrying its id, display name, and the available and capacity figures from
 * DeviceStatus. The incoming element is never read, and no sub-handlers are registered.
 */
package nextapp.websharing.service.processor;

import nextapp.websharing.host.DeviceStatus;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.service.AccessDeniedException;
import nextapp.websharing.service.Context;
import nextapp.websharing.service.Processor;
import nextapp.websharing.util.DomUtil;

import org.w3c.dom.Element;

public class StatusProcessor 
implements Processor {

	@Override
	public String getName() {
		return "status";
	}

	@Override
	public void process(Context context, Element dir) 
	throws AccessDeniedException, HostException {

		Host host = context.getHost();
		DeviceStatus deviceStatus = host.getDeviceStatus();
		
		Element response = context.addResponseElement();
		
		DomUtil.setPropertyElementValue(response, "battery", Integer.toString(deviceStatus.getBatteryState()));
		DomUtil.setPropertyElementValue(response, "processor-usage", Integer.toString(deviceStatus.getProcessorUsage()));
		DomUtil.setPropertyElementValue(response, "wireless", Integer.toString(deviceStatus.getWirelessSignal()));
		DomUtil.setPropertyElementValue(response, "charging", Boolean.toString(deviceStatus.isCharging()));

		// Each storage element is appended before its attributes are set, and the elements follow
		// the order of the array from getAvailableStorage.
		StorageBase[] availableStorage = host.getAvailableStorage();
		for (StorageBase storageBase : availableStorage) {
			Element storage = response.getOwnerDocument().createElement("storage");
			response.appendChild(storage);
			storage.setAttribute("name", storageBase.id);
			storage.setAttribute("display-name", storageBase.displayName);
			storage.setAttribute("available", Long.toString(deviceStatus.getStorageMemoryAvailable(storageBase)));
			storage.setAttribute("capacity", Long.toString(deviceStatus.getStorageMemoryCapacity(storageBase)));
		}
	}

	@Override
	public int getPermissions() {
	    return 1;
	}
}
