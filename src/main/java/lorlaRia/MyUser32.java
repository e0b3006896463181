/*
 * JNA binding to user32 exposing the Windows calls that register and unregister a recipient for
 * suspend and resume notifications.
 */
package lorlaRia;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface MyUser32 extends StdCallLibrary {
    /**
     * Passing 0 tells RegisterSuspendResumeNotification that Recipient is a window handle.
     */
    public static final WinDef.DWORD DEVICE_NOTIFY_WINDOW_HANDLE = new WinDef.DWORD(0);

    static MyUser32 INSTANCE = Native.load("user32",MyUser32.class, W32APIOptions.DEFAULT_OPTIONS);

    public WinNT.HANDLE RegisterSuspendResumeNotification(WinNT.HANDLE Recipient , WinDef.DWORD Flags);
    public WinDef.BOOL UnregisterSuspendResumeNotification(WinNT.HANDLE Registration);
}
