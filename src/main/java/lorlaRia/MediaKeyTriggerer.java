/*
 * Sends media key presses to the system by posting jnativehook key events.
 */
package lorlaRia;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;

public class MediaKeyTriggerer {

    /**
     * Generates media key events by posting native key events through jnativehook.
     *
     * @param mediaKey media key to trigger
     */
    public static void triggerMediaKey (MediaKey mediaKey) {
        // REWIND and FAST_FORWARD fall to default and post nothing. A null key throws
        // NullPointerException at the switch.
        switch (mediaKey) {
            case PREVIOUS:
                pressAndRelease(177, NativeKeyEvent.VC_MEDIA_PREVIOUS);
                break;
            case PLAY_PAUSE:
                pressAndRelease(179, NativeKeyEvent.VC_MEDIA_PLAY);
                break;
            case NEXT:
                pressAndRelease(176, NativeKeyEvent.VC_MEDIA_NEXT);
                break;
            case MUTE:
                pressAndRelease(173, NativeKeyEvent.VC_VOLUME_MUTE);
                break;
            case VOLUME_DOWN:
                pressAndRelease(174, NativeKeyEvent.VC_VOLUME_DOWN);
                break;
            case VOLUME_UP:
                pressAndRelease(175, NativeKeyEvent.VC_VOLUME_UP);
                break;
            default:
                break;
        }
    }

    /**
     * Posts a press and then a release with no modifiers and an undefined character. Each carries
     * the given raw code together with the jnativehook key constant.
     */
    private static void pressAndRelease(int rawCode, int keyCode) {
        GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, rawCode, keyCode, NativeKeyEvent.CHAR_UNDEFINED));
        GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, rawCode, keyCode, NativeKeyEvent.CHAR_UNDEFINED));
    }
}
