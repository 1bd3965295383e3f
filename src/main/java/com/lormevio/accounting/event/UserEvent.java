/*
 * An immutable message for the RxBus that carries the user who just logged in.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * Posted when a user has logged in.
 */
public class UserEvent {
    private final User user;

    public UserEvent(User user) {
        this.user = user;
    }
}
