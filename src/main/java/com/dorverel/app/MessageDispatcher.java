/*
 * Pools and routes event objects that carry a type, an int array and a target id. obtain reuses a
 * pooled object or allocates a new one. dispatch delivers to the target found through zGlobal, or
 * to the fallback, and then recycles the event. dispatchOrQueue applies the event at once or
 * queues it when its target is absent, and drainPending later delivers the queue in order, sending
 * untargeted events to the listeners registered for that type. register and unregister keep those
 * per-type lists from each handler's toBytes.
 */
package com.dorverel.app;

import java.util.Vector;

public final class MessageDispatcher {
    private int type;
    private int[] args;
    private int target;

    private static Vector pending = new Vector(30, 5);
    private static MessageDispatcher[] pool = new MessageDispatcher[20];
    private static int poolSize = 0;
    private static GameStateSerializable fallback;
    private static Vector[] listeners = new Vector[8];

    private MessageDispatcher() {
    }

    public final int getType() {
        return this.type;
    }

    public final int[] getArgs() {
        return this.args;
    }

    /**
     * Fills all 20 pool slots; before this call, obtain allocates a new object every time.
     */
    public static final void initPool() {
        poolSize = pool.length;

        int i = poolSize - 1;
        while (i >= 0) {
            pool[i] = new MessageDispatcher();
            i--;
        }
    }

    /**
     * Takes the top pooled object, or allocates one when the pool is empty. strings and extra are
     * not stored.
     */
    public static final MessageDispatcher obtain(int type, int[] args, String[] strings, int extra, int target) {
        MessageDispatcher event = null;

        if (poolSize > 0) {
            int index = poolSize - 1;
            event = pool[index];
            pool[index] = null;
            poolSize--;
        } else {
            event = new MessageDispatcher();
        }

        if (event == null) {
            return null;
        }

        event.type = type;
        event.args = args;
        event.target = target;

        return event;
    }

    /**
     * Clears args and target before pooling; when the pool already holds 20, the event is simply
     * dropped. The type is left as it is, since obtain always overwrites it.
     */
    private static void recycle(MessageDispatcher event) {
        if (poolSize >= 20 || poolSize < 0) {
            return;
        }

        event.args = null;
        event.target = 0;

        pool[poolSize] = event;
        poolSize++;
    }

    public static final void setFallback(GameStateSerializable fallback) {
        MessageDispatcher.fallback = fallback;
    }

    /**
     * An id that zGlobal cannot resolve sends the event to the object set by setFallback.
     */
    public static final void dispatch(MessageDispatcher event) {
        if (event == null) {
            return;
        }

        GameStateSerializable target = zGlobal.getObject(event.target);
        if (target == null) {
            target = fallback;
        }

        target.accept(event);
        recycle(event);
    }

    public static final void dispatchOrQueue(MessageDispatcher event) {
        if (event == null) {
            return;
        }

        // A missing target defers the event to drainPending instead of using the fallback.
        SpriteActor target = zGlobal.getObject(event.target);
        if (target == null) {
            pending.addElement(event);
        } else {
            target.apply(event);
        }
    }

    /**
     * Calls onRender on every handler in the type-5 list, last registered first.
     */
    public static void refreshAll() {
        Vector widgets = listeners[5];
        if (widgets == null) {
            return;
        }

        int i = widgets.size() - 1;
        while (i >= 0) {
            SpriteActor widget = (SpriteActor) widgets.elementAt(i);
            if (widget != null) {
                widget.onRender();
            }
            i--;
        }
    }

    /**
     * Handlers with a count of zero or less are first registered with zGlobal, which gives the id
     * stored below. Each byte of toBytes names a listener type, and a list is created on first
     * use.
     */
    public static final void register(GameStateSerializable handler) {
        if (handler.getCount() <= 0) {
            zGlobal.registerObject(handler);
        }

        byte[] hintNeeded = handler.toBytes();
        if (hintNeeded == null) {
            return;
        }

        int i = hintNeeded.length - 1;
        while (i >= 0) {
            int inputType = hintNeeded[i];
            Vector list = listeners[inputType];
            if (list == null) {
                if (hintNeeded[i] == 5) {
                    listeners[inputType] = list = new Vector(60, 2);
                } else {
                    listeners[inputType] = list = new Vector(30, 2);
                }
            }

            // type 5 keeps the handler itself, the other types keep its id
            if (hintNeeded[i] == 5) {
                list.addElement(handler);
            } else {
                list.addElement(new Integer(handler.getCount()));
            }
            i--;
        }
    }

    /**
     * Vector.removeElement compares with equals, so a new Integer with the same id finds the
     * stored entry.
     */
    public static final void unregister(GameStateSerializable handler) {
        byte[] hintNeeded = handler.toBytes();
        if (hintNeeded == null) {
            return;
        }

        int i = hintNeeded.length - 1;
        while (i >= 0) {
            Vector list = listeners[hintNeeded[i]];
            if (list != null) {
                if (hintNeeded[i] == 5) {
                    list.removeElement(handler);
                } else {
                    list.removeElement(new Integer(handler.getCount()));
                }
            }
            i--;
        }
    }

    /**
     * Each event is removed before delivery, so events queued while handling it are drained in the
     * same call. Untargeted events go to the type's listeners from newest to oldest until one
     * accepts. Entries whose id no longer resolves are deleted along the way, and the fallback
     * gets the event when no listener accepts it.
     */
    public static void drainPending() {
        while (pending.size() > 0) {
            MessageDispatcher event = (MessageDispatcher) pending.elementAt(0);
            pending.removeElementAt(0);

            GameStateSerializable target = zGlobal.getObject(event.target);
            if (target == null) {
                GameStateSerializable broadcast = null;
                boolean handled = false;

                Vector targets = listeners[event.type];
                if (targets != null) {
                    int i = targets.size() - 1;
                    while (i >= 0) {
                        Object entry = targets.elementAt(i);
                        if (entry instanceof Integer) {
                            broadcast = zGlobal.getObject(((Integer) entry).intValue());
                        } else {
                            broadcast = (GameStateSerializable) entry;
                        }
                        if (broadcast == null) {
                            targets.removeElementAt(i);
                        } else if (broadcast != null && (handled = broadcast.accept(event))) {
                            break;
                        }

                        --i;
                    }
                }

                if (!handled) {
                    fallback.accept(event);
                }
            } else {
                target.accept(event);
            }

            recycle(event);
        }
    }
}
