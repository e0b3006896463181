/*
 * Linux power management with no effect: keep-awake requests and the message displayer are
 * ignored, and keep-awake always reads as disabled.
 */
package lorlaRia;

public class PowerManagementLinux implements IPowerManagement {

    @Override
    public void setIsKeepAwakeEnabled(Boolean keepAwakeEnabled, Boolean notifyTray) throws Exception {

    }

    @Override
    public Boolean getIsKeepAwakeEnabled() {
        return false;
    }

    @Override
    public void setMessageDisplayer(IMessageDisplayer messageDisplayer) {

    }
}
