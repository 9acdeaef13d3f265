/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
