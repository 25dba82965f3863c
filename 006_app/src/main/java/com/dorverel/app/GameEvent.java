package com.dorverel.app;

import java.util.Vector;

/**
 * Pooled event passed between event receivers.
 *
 * <p>Events are pooled to avoid GC overhead. Two delivery paths exist:</p>
 * <ul>
 *   <li>direct dispatch: via {@link #dispatch}</li>
 *   <li>deferred delivery: via {@link #post} and {@link #flushDeferred}</li>
 * </ul>
 */
public final class GameEvent {
    private int type;
    private int[] params;
    private int target;

    /** fallback handler for undeliverable events */
    private static EventReceiver handler;

    /** listening registry: indexed by event type; type 5 holds receivers, other types hold Integer ids */
    private static Vector[] listeners = new Vector[8];

    /** pending event queue for flushDeferred */
    private static Vector deferred = new Vector(30, 5);

    /** event recycling pool */
    private static GameEvent[] pool = new GameEvent[20];
    private static int poolSize = 0;

    private GameEvent() {
    }

    public final int getType() { return type; }

    public final int[] getParams() { return params; }

    /**
     * Obtains a pooled GameEvent or creates a new one, then populates fields.
     *
     * @param type    event type constant
     * @param params  event parameters array
     * @param strings event strings array (unused)
     * @param unused  unused parameter
     * @param target  target receiver id
     * @return populated GameEvent, or null if obtain fails
     */
    public static final GameEvent obtain(
            int type,
            int[] params,
            String[] strings,
            int unused,
            int target) {
        GameEvent event;
        if (poolSize > 0) {
            event = pool[--poolSize];
            // Clearing the slot keeps the pool from referencing an event that is in use.
            pool[poolSize] = null;
        } else {
            event = new GameEvent();
        }
        if (event == null) {
            return null;
        }
        event.type = type;
        event.params = params;
        event.target = target;
        return event;
    }

    private static void recycle(GameEvent event) {
        // When the pool already holds 20 events, the event is not kept and is left to the garbage
        // collector.
        if (poolSize < 20) {
            event.params = null;
            event.target = 0;
            pool[poolSize++] = event;
        }
    }

    /** Sets the fallback handler for events without a target. */
    public static final void setHandler(EventReceiver handler) {
        GameEvent.handler = handler;
    }

    /**
     * Dispatches an event immediately.
     * Resolves the target by its id in zGlobal; falls back to handler.
     *
     * @param e event to dispatch
     */
    public static final void dispatch(GameEvent e) {
        if (e == null) {
            return;
        }
        EventReceiver target = zGlobal.getActor(e.target);
        if (target == null) {
            // With no resolving target the handler from setHandler is used, so it must be set
            // before any event can go untargeted.
            target = handler;
        }
        target.handleEvent(e);
        // The event goes back to the pool as soon as handleEvent returns, so a receiver must not
        // keep the event or its params beyond that call.
        recycle(e);
    }

    /**
     * Registers a receiver for one or more event types.
     * Each receiver is added to the listeners array for each of its declared types.
     * If its id is <= 0, the receiver first gets an id assigned via
     * zGlobal.assignId.
     *
     * @param e receiver to register
     */
    public static final void register(EventReceiver e) {
        if (e.getId() <= 0) {
            zGlobal.assignId(e);
        }
        int[] types = e.getEventTypes();
        if (types != null) {
            int i = types.length - 1;
            while (i >= 0) {
                // The registry has 8 slots, so every declared type must lie in 0..7.
                Vector list = listeners[types[i]];
                if (list == null) {
                    if (types[i] == 5) {
                        listeners[types[i]] = list = new Vector(60, 2);
                    } else {
                        listeners[types[i]] = list = new Vector(30, 2);
                    }
                }
                if (types[i] == 5) {
                    list.addElement(e); // type 5 keeps the receiver itself
                } else {
                    // Types other than 5 store only the id, which is resolved through zGlobal at
                    // flush time, so the id must already be assigned above.
                    list.addElement(new Integer(e.getId()));
                }
                --i;
            }
        }
    }

    /**
     * Unregisters a receiver from all its event type listener lists.
     *
     * @param e receiver to unregister
     */
    public static final void unregister(EventReceiver e) {
        int[] types = e.getEventTypes();
        if (types != null) {
            int i = types.length - 1;
            while (i >= 0) {
                Vector list = listeners[types[i]];
                if (list != null) {
                    if (types[i] == 5) {
                        list.removeElement(e);
                    } else {
                        // Integer compares by value, so a new Integer matches the stored id.
                        // removeElement takes out one entry per call, so a receiver registered
                        // twice stays listed once.
                        list.removeElement(new Integer(e.getId()));
                    }
                }
                --i;
            }
        }
    }

    /**
     * Posts an event.
     *
     * <p>If the target is not found, the event is queued and delivered later
     * via {@link #flushDeferred}; otherwise it is passed to the handler.</p>
     *
     * @param e event to post
     */
    public static final void post(GameEvent e) {
        if (e == null) {
            return;
        }
        Actor target = zGlobal.getActor(e.target);
        if (target == null) {
            // The queued event is recycled by flushDeferred after delivery.
            deferred.addElement(e); // target not available now
        } else {
            handler.postEvent(e);
        }
    }

    /**
     * Refreshes all receivers registered for event type 5.
     * Iterates backwards and calls refresh() on each actor.
     */
    public static void refreshAll() {
        // At least one receiver must have been registered for type 5, because only register
        // creates this list.
        Vector list = listeners[5];
        int i = list.size() - 1;
        while (i >= 0) {
            Actor obj = (Actor) list.elementAt(i);
            if (obj != null) {
                obj.refresh();
            }
            --i;
        }
    }

    /**
     * Flushes the deferred event queue.
     *
     * <p>Pops one event, resolves its target, and dispatches it.
     * Events without a target are offered to the registered listeners of their
     * type; if none accepts, they are delivered to handler.</p>
     */
    public static void flushDeferred() {
        // Events are taken in posting order. Events posted while one is being handled are appended
        // and handled in this same call, because the size is checked again on each pass.
        while (deferred.size() > 0) {
            GameEvent event = (GameEvent) deferred.elementAt(0);
            deferred.removeElementAt(0);

            EventReceiver target = zGlobal.getActor(event.target);
            if (target == null) {
                // no target: offer to interested listeners
                EventReceiver listener = null;
                Vector list = listeners[event.type];
                boolean delivered = false;
                if (list != null) {
                    int i = list.size() - 1;
                    while (i >= 0) {
                        Object entry = list.elementAt(i);
                        if (event.type == 5) {
                            listener = (EventReceiver) entry; // type 5 keeps the receiver itself
                        } else {
                            int actorId = ((Integer) entry).intValue();
                            listener = zGlobal.getActor(actorId);
                        }
                        if (listener == null) {
                            // An id that no longer resolves to an actor is dropped from the list
                            // here. Walking backwards keeps the indexes still to visit valid after
                            // removeElementAt.
                            list.removeElementAt(i);
                        } else if (listener != null && listener.handleEvent(event)) {
                            // Listeners are tried starting from the most recently registered, and
                            // the first one that returns true consumes the event.
                            delivered = true;
                            break;
                        }
                        --i;
                    }
                }
                if (!delivered) {
                    handler.handleEvent(event);
                }
            } else {
                target.handleEvent(event);
            }
            recycle(event);
        }
    }
}
