package session;

import hu.miraria.guideathand.cards.model.User;

/**
 * A signed-in session of the card service: {"user":{User}}.
 */
public class UserSession {
    private User user;

    public User getUser() {
        return user;
    }
}
