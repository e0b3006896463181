/*
 * Media keys with a fixed camel-case name used for conversion to and from text.
 */
package lorlaRia;

public enum MediaKey {

    PREVIOUS,
    REWIND,
    PLAY_PAUSE,
    FAST_FORWARD,
    NEXT,
    MUTE,
    VOLUME_DOWN,
    VOLUME_UP;

    /**
     * Matching is exact and case-sensitive: "playPause" maps to PLAY_PAUSE, but "playpause" throws
     * IllegalArgumentException with no message. A null argument throws NullPointerException from
     * equals.
     */
    public static MediaKey fromString(String string) throws IllegalArgumentException {

        if (string.equals("previous")) {
            return PREVIOUS;
        } else if (string.equals("rewind")) {
            return REWIND;
        } else if (string.equals("playPause")) {
            return PLAY_PAUSE;
        } else if (string.equals("fastForward")) {
            return FAST_FORWARD;
        } else if (string.equals("next")) {
            return NEXT;
        } else if (string.equals("mute")) {
            return MUTE;
        } else if (string.equals("volumeDown")) {
            return VOLUME_DOWN;
        } else if (string.equals("volumeUp")) {
            return VOLUME_UP;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Gives the same names fromString accepts, so fromString(key.toString()) returns key for every
     * constant.
     */
    @Override
    public String toString () {

        switch (this) {
            case PREVIOUS:
                return "previous";
            case REWIND:
                return "rewind";
            case PLAY_PAUSE:
                return "playPause";
            case FAST_FORWARD:
                return "fastForward";
            case NEXT:
                return "next";
            case MUTE:
                return "mute";
            case VOLUME_DOWN:
                return "volumeDown";
            case VOLUME_UP:
                return "volumeUp";
            default:
                throw new IllegalStateException("Unexpected value: " + this);
        }
    }
}
