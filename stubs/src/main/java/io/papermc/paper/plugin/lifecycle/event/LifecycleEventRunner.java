/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One server's lifecycle handlers: hands out the owners' managers and fires the events. */
public final class LifecycleEventRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private record Registered(LifecycleEventOwner owner, LifecycleEventType<?, ?, ?> type,
            LifecycleEventHandler<?> handler) {}

    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    public <O extends LifecycleEventOwner> LifecycleEventManager<O> manager(O owner) {
        return new LifecycleEventManager<>() {
            @Override
            public <E extends LifecycleEvent> void registerEventHandler(
                    LifecycleEventType<? super O, ? extends E, ?> eventType, LifecycleEventHandler<? super E> handler) {
                handlers.add(new Registered(owner, eventType, handler));
            }
        };
    }

    /** Runs each handler of the type with the event made for its owner; a failing handler is logged. */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void callEvent(LifecycleEventType<?, E, ?> type,
            Function<LifecycleEventOwner, ? extends E> eventFor) {
        for (Registered registered : handlers) {
            if (registered.type() != type) {
                continue;
            }
            try {
                ((LifecycleEventHandler<E>) registered.handler()).run(eventFor.apply(registered.owner()));
            } catch (RuntimeException | LinkageError e) {
                LOGGER.error("Could not run the {} handler of {}", type.name(),
                        registered.owner().getPluginMeta().getName(), e);
            }
        }
    }
}
