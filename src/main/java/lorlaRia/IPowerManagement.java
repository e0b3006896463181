package lorlaRia;

/**
 * Controls whether the computer, and optionally its display, is kept from sleeping.
 */
public interface IPowerManagement {

    /**
     * Stops the computer from going into sleep mode. If keepDisplayAwake is true then the display will also be
     * kept awake.
     */
    void setIsKeepAwakeEnabled (Boolean isKeepAwakeEnabled, Boolean keepDisplayAwake) throws Exception;

    Boolean getIsKeepAwakeEnabled ();

    void setMessageDisplayer(IMessageDisplayer messageDisplayer);

}
