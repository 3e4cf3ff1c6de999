package dtv.util.common;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/**
 * Constants shared by the library's classes.
 */
public final class CommonConstants {

    /** Marks log entries that carry sensitive details, such as user names and addresses. */
    public static final Marker SENSITIVE_LOG_MARKER = MarkerManager.getMarker("SENSITIVE");

    /**
     * Holds only constants, so no instances are made.
     */
    private CommonConstants() {
    }
}
