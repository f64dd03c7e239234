package com.m3839.union.fcm;

/**
 * What the game hands to the SDK: its game id and screen orientation (0 landscape, 1 portrait).
 */
public class UnionFcmParam {

    public final String gameId;
    /**
     * Only 0 and 1 are meaningful; the constructor does not check the value.
     */
    public final int orientation;

    public UnionFcmParam(String gameId, int orientation) {
        this.gameId = gameId;
        this.orientation = orientation;
    }

    public String getGameId() {
        return gameId;
    }

    public int getOrientation() {
        return orientation;
    }
}
