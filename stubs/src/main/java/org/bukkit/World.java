// Stand-in for Paper's API: a world.
package org.bukkit;

public interface World {
    int getViewDistance();

    int getSendViewDistance();
}
