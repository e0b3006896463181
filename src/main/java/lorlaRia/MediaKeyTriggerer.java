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
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2401, 0, 177, 57360, '\uFFFF'));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2402, 0, 177, 57360, '\uFFFF'));
                break;
            case PLAY_PAUSE:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2401, 0, 179, 57378, '\uFFFF'));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2402, 0, 179, 57378, '\uFFFF'));
                break;
            case NEXT:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2401, 0, 176, 57369, '\uFFFF'));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2402, 0, 176, 57369, '\uFFFF'));
                break;
            case MUTE:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2401, 0, 173, 57376, '\uFFFF'));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2402, 0, 173, 57376, '\uFFFF'));
                break;
            case VOLUME_DOWN:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2401, 0, 174, 57390, '\uFFFF'));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2402, 0, 174, 57390, '\uFFFF'));
                break;
            case VOLUME_UP:
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2401, 0, 175, 57392, '\uFFFF'));
                GlobalScreen.postNativeEvent(new NativeKeyEvent(2402, 0, 175, 57392, '\uFFFF'));
                break;
            default:
                break;
        }
    }
}
