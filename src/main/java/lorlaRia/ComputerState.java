/*
 * Power and session states of the computer, each with a fixed string form.
 */
package lorlaRia;

public enum ComputerState {
    ON,
    SLEEPING,
    LOCKED,
    OFF,
    APP_QUIT,
    PRE_LOGIN;

    /**
     * Returns the lower camel-case form, for example APP_QUIT gives "appQuit" and PRE_LOGIN gives
     * "prelogin".
     */
    public String getStringValue () {
        switch (this) {
            case ON:
                return "on";
            case SLEEPING:
                return "sleeping";
            case LOCKED:
                return "locked";
            case OFF:
                return "off";
            case APP_QUIT:
                return "appQuit";
            case PRE_LOGIN:
                return "prelogin";
            default:
                return null;
        }
    }
}
