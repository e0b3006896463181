/*
 * Keeps a Windows machine awake on demand by holding a kernel32 power request. If that request
 * cannot be set, it falls back to simulated user activity. The constructor loads kernel32 through
 * JNA and creates one power request handle with a reason context. setIsKeepAwakeEnabled then sets
 * or clears the display-required request on that handle and records the resulting state. When
 * disabling, it checks which mechanism is active so it undoes the right one. If a message
 * displayer has been set, each change also shows a localized tray popup.
 */
package lorlaRia;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;

import lorlaRia.res.Localizer;

import org.apache.log4j.Logger;

public class PowerManagementWindows implements IPowerManagement {
    final static Logger logger = Logger.getLogger(PowerManagementWindows.class);
    private Boolean isKeepAwakeEnabled = false;
    private IMessageDisplayer messageDisplayer;
    private final UserActivitySimulator userActivitySimulator;
    private final Kernel32 kernel32;

    PowerManagementWindows() {
        userActivitySimulator = new UserActivitySimulator();
        // Version 0 with the simple-string flag tells Windows that the context carries one plain
        // reason string rather than localized resource data.
        WinDef.ULONG POWER_REQUEST_CONTEXT_VERSION = new WinDef.ULONG(0);
        WinDef.DWORD POWER_REQUEST_CONTEXT_SIMPLE_STRING = new WinDef.DWORD(0x00000001);
        kernel32 = Native.load("kernel32", Kernel32.class);
        REASON_CONTEXT.ByReference context = new REASON_CONTEXT.ByReference();
        context.version = POWER_REQUEST_CONTEXT_VERSION;
        context.flags = POWER_REQUEST_CONTEXT_SIMPLE_STRING;
        context.simpleReasonString = new WTypes.LPWSTR("User has keep awake turned on with the Off app.");

        // The handle is created once and reused for every set and clear call. If creation fails,
        // an AssertionError carrying the Win32 last-error code is thrown.
        handle = kernel32.PowerCreateRequest(context);
        if (handle == WinBase.INVALID_HANDLE_VALUE) {
            throw new AssertionError(Native.getLastError());
        }
    }

    public void setMessageDisplayer(IMessageDisplayer messageDisplayer) {
        this.messageDisplayer = messageDisplayer;
    }

    private WinNT.HANDLE handle = null;

    public void setIsKeepAwakeEnabled(Boolean keepAwakeEnabled, Boolean notifyTray) throws Exception {
        logger.debug("Setting keep awake to " + keepAwakeEnabled);
        // A request for the current state returns early, so a repeated enable never sets the
        // request again or starts the simulator a second time.
        if (keepAwakeEnabled == isKeepAwakeEnabled) {
            logger.debug("Keep awake was already set to " + keepAwakeEnabled);
            return;
        }
        if (keepAwakeEnabled) {
            Boolean powerSetFailed = false;
            try {
                preventSleep();
            } catch (Exception exception) {
                logger.error("Unable to set sleep through power state", exception);
                powerSetFailed = true;
            }
            // The fallback runs only when preventSleep threw. That exception is logged and not
            // rethrown, so enabling still completes and the flag becomes true.
            if (powerSetFailed) {
                logger.debug("Attempting to keep awake through user activity instead");
                userActivitySimulator.startSimulatingUserActivity();
            }
            if (notifyTray && messageDisplayer != null) {
                messageDisplayer.displayPopup(Localizer.getInstance().localizedString("keep_awake_enabled"));
            }
        } else {
            // The simulator flag shows which mechanism the enable path used, so only that one is
            // undone. allowSleep is skipped when the power request was never set.
            if (userActivitySimulator.getSimulateUserActivity()) {
                logger.debug("We were simulating user activity instead of setting power state so stopping that");
                userActivitySimulator.stopSimulatingUserActivity();
            } else {
                allowSleep();
            }
            if (notifyTray && messageDisplayer != null) {
                messageDisplayer.displayPopup(Localizer.getInstance().localizedString("keep_awake_disabled"));
            }
        }
        // This line is reached only if no exception escaped. If allowSleep throws, the method
        // exits before here and the flag stays true.
        isKeepAwakeEnabled = keepAwakeEnabled;
    }

    public Boolean getIsKeepAwakeEnabled() {
        return isKeepAwakeEnabled;
    }

    private void preventSleep() throws Exception {
        // The enum constant is passed by its ordinal, so PowerRequestDisplayRequired sends 0.
        // Native.getLastError is read straight after the failed call.
        if (!kernel32.PowerSetRequest(handle, Kernel32.PowerRequestType.PowerRequestDisplayRequired.ordinal())) {
            int errorCode = Native.getLastError();
            throw new Exception("PowerSetRequest() failed. Error code: " + errorCode);
        } else {
            logger.debug("Sleep prevented");
        }
    }

    private void allowSleep() throws Exception {
        if (!kernel32.PowerClearRequest(handle, Kernel32.PowerRequestType.PowerRequestDisplayRequired.ordinal())) {
            int errorCode = Native.getLastError();
            throw new Exception("PowerClearRequest() failed. Error code: " + errorCode);
        } else {
            logger.debug("Sleep allowed");
        }
    }

    private interface Kernel32 extends StdCallLibrary {
        WinNT.HANDLE PowerCreateRequest(REASON_CONTEXT.ByReference context);

        boolean PowerSetRequest(WinNT.HANDLE handle, int requestType);

        boolean PowerClearRequest(WinNT.HANDLE handle, int requestType);

        /**
         * Each constant is sent as its ordinal, so declaration order fixes the integer it maps to.
         * Reordering the constants changes the request type passed to Windows.
         */
        enum PowerRequestType {
            PowerRequestDisplayRequired, PowerRequestSystemRequired,
            PowerRequestAwayModeRequired, PowerRequestMaximum
        }
    }

    /**
     * The field order must match the native struct layout. ByReference makes JNA pass a pointer to
     * the structure, which is what PowerCreateRequest takes.
     */
    @Structure.FieldOrder({"version", "flags", "simpleReasonString"})
    public static class REASON_CONTEXT extends Structure {

        public WinDef.ULONG version;
        public WinDef.DWORD flags;
        public WTypes.LPWSTR simpleReasonString;
        
        public static class ByReference extends REASON_CONTEXT implements Structure.ByReference { }
    }
}
