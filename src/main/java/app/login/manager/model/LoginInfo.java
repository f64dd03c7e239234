package app.login.manager.model;

/**
 * The account a login gives: user id, nickname, login platform and the session token.
 */
public class LoginInfo {
    public String uid;
    public String nick;
    public String platform;
    /**
     * Saved along with uid and platform by CommonUtil.toSavedString.
     */
    public String token;

    public LoginInfo(String uid, String nick, String platform, String token) {
        this.uid = uid;
        this.nick = nick;
        this.platform = platform;
        this.token = token;
    }

    /**
     * Used for logging, so the token is left out.
     */
    @Override
    public String toString() {
        // The nick still goes into the log.
        return "LoginInfo{uid='" + uid + "', nick='" + nick + "', platform='" + platform + "'}";
    }
}
