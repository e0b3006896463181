/*
 * Contract for showing a popup, with or without a title.
 */
package lorlaRia;

public interface IMessageDisplayer {

    void displayPopup(String message);

    void displayPopup(String messageTitle, String message);

}
