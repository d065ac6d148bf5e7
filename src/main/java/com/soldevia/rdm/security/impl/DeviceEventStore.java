/*
 * Stores device events for one serial number and environment in the database. The event's data is
 * not kept as given: buildDataHolder turns it, with the timestamp, serial number and environment,
 * into encrypted data plus an encrypted session key. The record also carries the tenant public key
 * id from the environment's properties.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.data.entity.DeviceEventRecord;
import com.soldevia.rdm.security.core.spi.RdmDatabase;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.DataHolder;
import com.soldevia.rdm.security.models.DeviceEvent;
import com.soldevia.rdm.security.spi.DeviceEventListener;

public class DeviceEventStore implements DeviceEventListener {
	private final String serialNo;
	private ServerEnvironment environment;

	public DeviceEventStore(String serialNo, ServerEnvironment environment) {
		this.serialNo = serialNo;
		this.environment = environment;
	}

	@Override
	public void notifyEvent(DeviceEvent deviceEvent) throws RDMException {
		if (deviceEvent == null) {
			throw new RDMException("Device Event is null");
		}
		// Rejects a blank event type and _RDM_DeviceConnected in any letter case.
		if (RdmSecurityUtils.trimmedLength(deviceEvent.getEventType()) == 0
				|| deviceEvent.getEventType()
						.equalsIgnoreCase("_RDM_DeviceConnected")) {
			throw new RDMException(
					"Device is null/blank or Device Connected event type.");
		}
		
		final RdmDatabase rdmDatabase = ComponentFactory.getDbHandler();

		DeviceEventRecord event = new DeviceEventRecord();
		event.setModelId(deviceEvent.getModelId());
		event.setDeviceCode(deviceEvent.getDeviceCode());
		event.setEventSource(deviceEvent.getEventSource());
		event.setEventType(deviceEvent.getEventType());

		DataHolder dataHolder = RdmSecurityUtils.buildDataHolder(deviceEvent.getEventData(), deviceEvent.getEventTimestamp(), serialNo, environment);

		event.setEncData(dataHolder.getEncData());
		event.setEncSessionKey(dataHolder.getEncSessionKey());
		event.setEventTimestamp(deviceEvent.getEventTimestamp());
		event.setGeolocation(deviceEvent.getGeolocation());
		event.setRemarks("");
		// The tenant.public.key.id property must be an integer string; a missing or non-numeric
		// value throws an unchecked NumberFormatException, not an RDMException.
		event.setPublicKeyId(Integer.valueOf(RdmSecurityUtils.getProperty("tenant.public.key.id", environment)));
		event.setRdServiceVersion(deviceEvent.getRdServiceVersion());
		event.setComplianceLevel(deviceEvent.getComplianceLevel());

		try {
			rdmDatabase.insertDeviceEvent(serialNo, event);
		} catch (RDMDBException e) {
            RdmSecurityUtils.logError(e.getMessage(), e);
			// The database exception is logged with its cause, but only its message goes into the
			// RDMException.
			throw new RDMException(e.getMessage());
		}
	}
}
