/*
 * Holds one shared pre-login flag, false by default. The instance is created lazily on the first
 * getInstance call, and the flag is read or set only from within this package.
 */
package lorlaRia;

public class PreLoginController {
    private static PreLoginController instance;
    private Boolean isPreLogin = false;

    private PreLoginController() {}

    public static PreLoginController getInstance() {
        if (instance == null) {
            instance = new PreLoginController();
        }
        return instance;
    }

    Boolean getIsPreLogin() {
        return isPreLogin;
    }

    void setIsPreLogin(Boolean isPreLogin) {
        this.isPreLogin = isPreLogin;
    }
}
