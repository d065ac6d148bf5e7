/*
 * Renders the device events stored in the security library's database as text, one line per event:
 * the local time, two spaces, then the event type.
 */
package co.pelnofen.asix_gms.rdservice.helper;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.data.entity.DeviceEventRecord;
import com.soldevia.rdm.security.exception.RDMException;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The device events waiting for the management server, one line each: time and type. */
public final class EventLogFormatter {

    private EventLogFormatter() {
    }

    public static String getEventLogs() {
        StringBuilder logs = new StringBuilder();
        try {
            DeviceEventRecord[] events = ComponentFactory.getDbHandler()
                    .getAllDeviceEvents(AppContextHolder.getApplication().getCacheDir().getAbsolutePath());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            for (DeviceEventRecord event : events) {
                // Timestamps are taken as milliseconds since the epoch, as Date requires.
                logs.append(format.format(new Date(event.getEventTimeStamp()))).append("  ")
                        .append(event.getEventType()).append('\n');
            }
        } catch (RDMException | SQLException e) {
            // On failure, the message follows any lines already written and is returned as the
            // log.
            logs.append(e.getMessage());
        }
        return logs.toString();
    }
}
