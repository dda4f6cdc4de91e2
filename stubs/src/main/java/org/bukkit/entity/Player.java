// Stand-in for Paper's API: an online player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public interface Player {
    World getWorld();

    UUID getUniqueId();

    boolean isOnline();

    int getClientViewDistance();

    int getSendViewDistance();

    void setSendViewDistance(int viewDistance);
}
