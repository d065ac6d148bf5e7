/*
 * Turns a completed command into a _RDM_CommandCompleted DeviceEvent and stores it through a
 * DeviceEventStore built for the serial number and the command's environment.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.soldevia.rdm.security.models.DeviceEvent;
import com.soldevia.rdm.security.spi.DeviceEventListener;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class CommandEventPublisher {
	/**
	 * Serializes with null fields left out. On a JsonProcessingException it logs and returns {},
	 * so the event is still published, with empty data.
	 */
	private String toJson(CommandCompletedEventDetail earRingcommandDetail){
    	String json= "{}";
    	try {
    		ObjectMapper objectMapper = new ObjectMapper();
    		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    		json = objectMapper.writeValueAsString(earRingcommandDetail);
		} catch (JsonProcessingException e) {
			RdmSecurityUtils.logError(e.getMessage(), e);
		} 
    	return json;
    }
	
	public void  publishCommandCompleted(String serialNo, CommandDetails commandDetails, CommandCompletedEventDetail earRingcommandDetail){
		// A new store is created per call, so each event uses the environment of its own command.
		final DeviceEventListener deviceEventListener = new DeviceEventStore(serialNo, commandDetails.getEnvironment()); 
		DeviceEvent deviceEvent = new DeviceEvent();
		
			deviceEvent.setModelId(commandDetails.getModelId());
			deviceEvent.setDeviceCode(commandDetails.getDeviceCode());
			deviceEvent.setEventSource("Internal_Event_Source");
			deviceEvent.setEventType("_RDM_CommandCompleted");
			deviceEvent.setEventData(toJson(earRingcommandDetail));
			// The timestamp is the time of publishing, taken here.
			deviceEvent.setEventTimestamp(System.currentTimeMillis());
			deviceEvent.setGeolocation("");
			deviceEvent.setRdServiceVersion(commandDetails.getRdServiceVersion());
			deviceEvent.setComplianceLevel("L0");
		try {
			// A storage failure is logged and swallowed, so the caller gets no signal that the
			// event was not stored.
			deviceEventListener.notifyEvent(deviceEvent);
		} catch (RDMException e) {
			 RdmSecurityUtils.logError("Error while adding deviceEvent to database : " + e.getMessage(), e);
		}
		
	}
}
