/*
 * Drives the tray menu through its listeners, as clicks would, and checks that the tooltip and the
 * menu items follow the scheduled command and the chosen language.
 */
package lorlaRia;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;
import java.util.Locale;

import lorlaRia.res.Localizer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Needs a display with a system tray host (.ci/tests starts Xvfb and trayer). */
class TrayTest {
    private final Localizer localizer = Localizer.getInstance();

    /**
     * Returns the first item whose label starts with the prefix, or null if none does. A prefix is
     * enough for labels such as the German entry, which have more text after the part the test
     * knows.
     */
    private static MenuItem item(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i).getLabel().startsWith(label)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    void trayMenuFollowsTheScheduleAndTheLanguage() {
        // English is set before Program and Tray are built, so the English labels and tooltip
        // looked up below match whatever locale earlier code left.
        localizer.setLocale(Locale.ENGLISH);
        Program program = new Program();
        Tray tray = new Tray(program.userSettings, program.computerInfo, program.shutdownScheduler, program.wolPortMapper);
        program.shutdownScheduler.setMessageDisplayer(tray);
        // Index 0 relies on the icon that the Tray constructor added being the first in the tray.
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        PopupMenu menu = icon.getPopupMenu();
        try {
            assertEquals("Off is running", icon.getToolTip());

            Date inOneHour = new Date(System.currentTimeMillis() + 3_600_000);
            program.shutdownScheduler.changeComputerOnStateAtScheduledTime(StateChangeCommand.RESTART, inOneHour);
            assertEquals(new ScheduledCommand(StateChangeCommand.RESTART, inOneHour).toLocalizedString(), icon.getToolTip());
            MenuItem cancel = item(menu, "Cancel Restart");
            assertNotNull(cancel);
            // Calls each action listener directly with the item's label as the command, which is
            // what a click on the item would deliver.
            for (ActionListener listener : cancel.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, cancel.getLabel()));
            }
            assertNull(program.computerInfo.getScheduledCommand());
            // After the cancel, the menu no longer offers the cancel item, so the check is null
            // rather than a label change.
            assertNull(item(menu, "Cancel Restart"));
            assertEquals("Off is running", icon.getToolTip());

            Menu languages = (Menu) item(menu, "Language");
            // The German entry is found by the language's name in the default locale, followed by
            // " (".
            CheckboxMenuItem german = (CheckboxMenuItem) item(languages, Locale.GERMAN.getDisplayLanguage() + " (");
            for (ItemListener listener : german.getItemListeners()) {
                listener.itemStateChanged(new ItemEvent(german, ItemEvent.ITEM_STATE_CHANGED, german, ItemEvent.SELECTED));
            }
            // The same PopupMenu now holds German labels and no English ones, so switching the
            // language relabels the menu in place.
            assertNotNull(item(menu, "Passwort festlegen"));
            assertNotNull(item(menu, "Sprache"));
            assertNull(item(menu, "Set password"));
        } finally {
            localizer.setLocale(Locale.ENGLISH);
            SystemTray.getSystemTray().remove(icon);
        }
    }
}
