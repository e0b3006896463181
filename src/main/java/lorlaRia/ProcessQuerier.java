package lorlaRia;

public class ProcessQuerier {

    /**
     * Windows runs LogonUI.exe while the lock screen is shown.
     */
    public boolean isWorkstationLocked() {
        return ProcessHandle.allProcesses()
                .map(process -> process.info().command().orElse(""))
                .anyMatch(command -> command.toLowerCase().endsWith("logonui.exe"));
    }
}
