package session;

/**
 * The card service's answer to api/login: {"session":{...}}; no session when the login is refused.
 */
public class LoginResponse {
    private UserSession session;

    public UserSession getSession() {
        return session;
    }
}
