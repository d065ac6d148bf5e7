/*
 * Callback contract that receives a DeviceEvent through notifyEvent and may fail with
 * RDMException.
 */
package com.soldevia.rdm.security.spi;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.DeviceEvent;

public interface DeviceEventListener {
    void notifyEvent(DeviceEvent deviceEvent) throws RDMException;
}
