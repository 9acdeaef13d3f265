/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O extends LifecycleEventOwner> {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
            LifecycleEventHandler<? super E> eventHandler);
}
