// Stand-in for Paper's API: fired when a server tick ends.
package com.destroystokyo.paper.event.server;

public class ServerTickEndEvent {
    private final double tickDuration;

    public ServerTickEndEvent(double tickDuration) { this.tickDuration = tickDuration; }

    public double getTickDuration() { return tickDuration; }
}
