package com.m3839.union.fcm;

/**
 * The logged-in account as the game sees it.
 */
public class UnionFcmUser {

    public final String uid;
    public final String token;
    public final String nick;
    public final String type;

    /**
     * All fields are final, so a different account needs a new object.
     */
    public UnionFcmUser(String uid, String token, String nick, String type) {
        this.uid = uid;
        this.token = token;
        this.nick = nick;
        this.type = type;
    }
}
