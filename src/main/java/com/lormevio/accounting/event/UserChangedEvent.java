/*
 * Carries the changed user over the RxBus. fromLogin starts false and changes only through
 * setFromLogin, so set it before the event is posted.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * Posted when the current user or its settings change; fromLogin when a login or registration made the change.
 */
public class UserChangedEvent {
    private final User user;
    private boolean fromLogin;

    public UserChangedEvent(User user) {
        this.user = user;
    }

    public void setFromLogin(boolean fromLogin) {
        this.fromLogin = fromLogin;
    }
}
