package com.dravorio.sdk;

/**
 * The player that entered the game, on its server.
 */
public class PZPlayer {

    private final String playerId;
    private final String serverId;

    public PZPlayer(String playerId, String serverId) {
        this.playerId = playerId;
        this.serverId = serverId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getServerId() {
        return serverId;
    }
}
