/*
 * Has no state: isAnonymous returns true for every instance.
 */
package com.solrafen.snappii.application;

/**
 * The signed-in user. This part of the app has no sign-in, so the user is always anonymous.
 */
public class UserInfo {

    public boolean isAnonymous() {
        return true;
    }
}
