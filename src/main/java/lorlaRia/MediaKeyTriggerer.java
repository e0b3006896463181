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
        switch (mediaKey) {
            case PREVIOUS:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 177, NativeKeyEvent.VC_MEDIA_PREVIOUS, NativeKeyEvent.CHAR_UNDEFINED));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, 177, NativeKeyEvent.VC_MEDIA_PREVIOUS, NativeKeyEvent.CHAR_UNDEFINED));
                break;
            case PLAY_PAUSE:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 179, NativeKeyEvent.VC_MEDIA_PLAY, NativeKeyEvent.CHAR_UNDEFINED));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, 179, NativeKeyEvent.VC_MEDIA_PLAY, NativeKeyEvent.CHAR_UNDEFINED));
                break;
            case NEXT:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 176, NativeKeyEvent.VC_MEDIA_NEXT, NativeKeyEvent.CHAR_UNDEFINED));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, 176, NativeKeyEvent.VC_MEDIA_NEXT, NativeKeyEvent.CHAR_UNDEFINED));
                break;
            case MUTE:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 173, NativeKeyEvent.VC_VOLUME_MUTE, NativeKeyEvent.CHAR_UNDEFINED));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, 173, NativeKeyEvent.VC_VOLUME_MUTE, NativeKeyEvent.CHAR_UNDEFINED));
                break;
            case VOLUME_DOWN:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 174, NativeKeyEvent.VC_VOLUME_DOWN, NativeKeyEvent.CHAR_UNDEFINED));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, 174, NativeKeyEvent.VC_VOLUME_DOWN, NativeKeyEvent.CHAR_UNDEFINED));
                break;
            case VOLUME_UP:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 175, NativeKeyEvent.VC_VOLUME_UP, NativeKeyEvent.CHAR_UNDEFINED));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, 175, NativeKeyEvent.VC_VOLUME_UP, NativeKeyEvent.CHAR_UNDEFINED));
                break;
            default:
                break;
        }
    }
}
