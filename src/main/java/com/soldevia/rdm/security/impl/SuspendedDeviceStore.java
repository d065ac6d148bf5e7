/*
 * Keeps the suspended device identifiers for an app context as one JSON array in the
 * SUSPENDED_DEVICES setting. Each method loads that setting, parses it with Jackson, then checks,
 * adds or removes an identifier, and writes back only what changed. A blank setting counts as no
 * suspended devices. Any failure, parse errors included, is logged and wrapped in RDMException.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.exception.RDMException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains devices suspended from the use
 * 
 *
 */
public class SuspendedDeviceStore {

	protected boolean isDeviceSuspended(String appContext, String identifier) throws RDMException {
		try {
			String suspendedList = SettingsStore.loadSetting(appContext, "SUSPENDED_DEVICES");

			// With no stored list, nothing is suspended, so parsing is skipped.
			if (RdmSecurityUtils.trimmedLength(suspendedList) == 0) {
				return false;
			}

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// The raw List.class target turns a JSON array of strings into String elements, so
			// contains compares by equals.
			List<String> suspendList = mapper.readValue(suspendedList, List.class);

			return suspendList.contains(identifier);

		} catch (Exception e) {
			RdmSecurityUtils.logError(e.getMessage(), e);
			throw new RDMException(e);
		}
	}

	public void suspendDevice(String appContext, String identifier) throws RDMException {

		try {
			String suspendedList = SettingsStore.loadSetting(appContext, "SUSPENDED_DEVICES");

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// The first suspension creates the setting with saveSetting; later ones go through
			// updateSetting on the existing entry.
			if (RdmSecurityUtils.trimmedLength(suspendedList) == 0) {
				List<String> newListToSuspend = new ArrayList<>();
				newListToSuspend.add(identifier);
				String newSuspendedList = mapper.writeValueAsString(newListToSuspend);
				SettingsStore.saveSetting(appContext, "SUSPENDED_DEVICES", newSuspendedList);
				return;
			}

			List<String> suspendList = mapper.readValue(suspendedList, List.class);

			// Keeps identifiers unique; the list is written back even when the identifier was
			// already present.
			if (!suspendList.contains(identifier)) {
				suspendList.add(identifier);
			}
			String newSuspendedList = mapper.writeValueAsString(suspendList);
			SettingsStore.updateSetting(appContext, "SUSPENDED_DEVICES", newSuspendedList);

		} catch (Exception e) {
			RdmSecurityUtils.logError(e.getMessage(), e);
			throw new RDMException(e);
		}

	}

	protected void unsuspendDevice(String appContext, String identifier) throws RDMException {
		try {
			String suspendedList = SettingsStore.loadSetting(appContext, "SUSPENDED_DEVICES");

			if (RdmSecurityUtils.trimmedLength(suspendedList) == 0) {
				return;
			}

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			List<String> suspendList = mapper.readValue(suspendedList, List.class);

			if (suspendList.contains(identifier)) {
				// remove(Object) drops only the first match, which is enough while suspendDevice
				// keeps entries unique.
				suspendList.remove(identifier);
				// The setting is rewritten only when an identifier was actually removed.
				String newSuspendedList = mapper.writeValueAsString(suspendList);
				SettingsStore.updateSetting(appContext, "SUSPENDED_DEVICES", newSuspendedList);
			}

		} catch (Exception e) {
			RdmSecurityUtils.logError(e.getMessage(), e);
			throw new RDMException(e);
		}

	}
}
