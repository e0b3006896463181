package lorlaRia;

import com.sun.jna.platform.win32.WinDef;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Windows monitor's window procedure, called as Windows calls it (its hidden window cannot be made here). */
class SystemMonitorWindowsTest {

    @Test
    void endOfSessionIsReportedWithoutVetoingIt() {
        SystemMonitorWindows monitor = new SystemMonitorWindows();
        // WM_QUERYENDSESSION is what Windows sends before ending a session, and the answer decides
        // whether the session may end.
        WinDef.LRESULT answer = monitor.callback(null, SystemMonitorWindows.WM_QUERYENDSESSION, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
        assertEquals(ComputerState.OFF, monitor.getComputerState());
        assertEquals(1, answer.intValue(), "0 would veto the shutdown or log off");
    }
}
