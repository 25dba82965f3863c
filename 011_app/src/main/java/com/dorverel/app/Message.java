/*
 * Carries typed events between handlers and recycles them through a pool of at most 20 objects.
 * dispatch delivers a message at once to the handler found by its target id, falling back to the
 * default handler, then pools it. post queues a message whose target is not found. flushQueue
 * later delivers queued messages in order: to the target if it now resolves, else to that type's
 * listeners until one returns true, else to the default handler.
 */
package com.dorverel.app;

import java.util.Vector;

public final  class Message
{
    private static final int QUEUE_CAPACITY = 30;
    private static final int QUEUE_GROWTH = 5;
    private static final int POOL_SIZE = 20;
    private static final int MSG_FRAME = 5;
    private static final int FRAME_LISTENER_CAP = 60;
    private static final int FRAME_LISTENER_GROWTH = 2;
    private static final int DEFAULT_CAPACITY = 30;
    private static final int DEFAULT_GROWTH = 2;
    private int type;
    /**
     * Payload array, stored without copying; pooling sets it to null.
     */
    private int[] data;
    /**
     * Handler id looked up in HandlerRegistry; set to 0 when pooled.
     */
    private int target;
    private static Vector pending=new Vector(QUEUE_CAPACITY,QUEUE_GROWTH);
    /**
     * Free messages stacked from index 0, with poolSize counting them.
     */
    private static Message[] pool=new Message[POOL_SIZE];
    private static int poolSize = 0;
    private static ActionHandler defaultHandler;
    /**
     * Indexed by message type, so types must lie in 0..7. Each list is created on the first
     * register for that type.
     */
    private static Vector[] listeners=new Vector[8];

    private Message(){
    }

    public final int getType()
    {
        return type;
    }

    public final int[] getData()
    {
        return data;
    }

    /**
     * Reuses the last pooled message when one exists, otherwise allocates one. Type, data and
     * target are overwritten, while texts and extra are not stored.
     */
    public static final Message obtain(int type, int[] data, String[] texts, int extra,
                                   int target)
    {
        Message message;
        if (poolSize > 0)
        {
            int last = poolSize - 1;
            message =pool[last];
            pool[last] = null;
            poolSize--;
        }
        else
        {
            message=new Message();
        }
        Message result=message;if (message == null)
        {
            return null;
        }
        result.type=type;
        result.data = data;
        result.target = target;
        return result;
    }

    /**
     * Pooling is capped at POOL_SIZE, and a message arriving when the pool is full is dropped. The
     * type is left as it is until obtain rewrites it.
     */
    private static void recycle(Message message)
    {
        if (poolSize < POOL_SIZE){
         Message alias=message;  message.data = null;
      alias.target = 0;  pool[poolSize] = message;
            poolSize++;
        }
    }

    public static final void setDefaultHandler(ActionHandler handler)
    {
        Message.defaultHandler = handler;
    }

    /**
     * Delivery is synchronous, and the message returns to the pool right after, so a handler must
     * not keep it.
     */
    public static final void dispatch(Message message)
    {
        if (message == null)
        {
            return;
        }
        Message alias=message;ActionHandler handler;
        if ((handler=HandlerRegistry.lookup(message.target)) == null)
        {
            handler=defaultHandler;
        }
        handler.handleEvent(message);
        recycle(message);
    }

    /**
     * A message for an unknown target waits in pending until flushQueue; a known one goes through
     * the default handler's postEvent.
     */
    public static final void post(Message message)
    {
        if (message == null)
        {
            return;
        }
        Message alias=message;SpriteObject receiver;
        if ((receiver=HandlerRegistry.lookup(message.target)) == null)
        {
            pending.addElement(message);
            return;
        }
        defaultHandler.postEvent(message);
    }

    /**
     * Walks the type-5 list from the end, so the most recently registered listener updates first.
     */
    public static void runFrameListeners()
    {
        Vector vector;
        for (int i = (vector=listeners[MSG_FRAME]).size() - 1; i >= 0; i--)
        {
            SpriteObject listener;
            if ((listener=(SpriteObject)vector.elementAt(i)) != null)
            {
                listener.update();
            }
        }
    }

    public static final void register(ActionHandler handler)
    {
        // A handler whose getLayerCount is 0 or less is first entered in HandlerRegistry.
        if (handler.getLayerCount() <= 0)
        {
            HandlerRegistry.register(handler);
        }
        ActionHandler alias=handler;
        int[] types;if ((types=handler.getState()) != null)
        {
            for (int i = types.length - 1; i >= 0; i--)
            {
                Vector vector;
                if ((vector=listeners[types[i]]) == null)
                {
                    if (types[i] == MSG_FRAME)
                    {
                        listeners[types[i]] =
                            vector=new Vector(FRAME_LISTENER_CAP, FRAME_LISTENER_GROWTH);
                    }
                    else
                    {
                        listeners[types[i]] =
                            vector=new Vector(DEFAULT_CAPACITY,
                                                   DEFAULT_GROWTH);
                    }
                }

                // frame listeners are kept directly, others by their registry id
                if (types[i] == MSG_FRAME)
                {
                    vector.addElement(alias);
                }
                else
                {
                    vector.addElement(new Integer(alias.getLayerCount()));
                }
            }
        }
    }

    public static final void unregister(ActionHandler handler)
    {
        ActionHandler alias=handler;
        int[] types;
        if ((types=handler.getState()) != null)
        {
            for (int i = types.length - 1; i >= 0; i--)
            {
                Vector vector;
                if ((vector=listeners[types[i]]) != null)
                {
                    if (types[i] == MSG_FRAME)
                    {
                        vector.removeElement(alias);
                    }
                    else
                    {
                        // A new Integer matches the stored one by value, so the entry is found
                        // even though it is a different object.
                        vector.removeElement(new Integer(alias.getLayerCount()));
                    }

                }
            }
        }
    }

    /**
     * Empties pending in arrival order. Since the size is rechecked each pass, messages posted by
     * handlers during the loop are processed in the same call.
     */
    public static void flushQueue()
    {
        while (pending.size() > 0)
        {
            Message message=(Message)pending.elementAt(0);
            pending.removeElementAt(0);
            Message alias=message;ActionHandler handler;
            if ((handler=HandlerRegistry.lookup(message.target)) == null)
            {
                Vector vector = null;
                Message current=message;boolean handled = false;
                if ((vector=listeners[current.type]) != null)
                {
                    for (int i = vector.size() - 1; i >= 0; i--)
                    {
                        int intValue;
                        ActionHandler listener;
                        // Listener ids no longer in the registry are removed; walking from the end
                        // keeps a removal from skipping entries. The first listener returning true
                        // ends delivery.
                        if ((listener=HandlerRegistry.lookup(intValue=((Integer)vector
                                                      .elementAt(i)).intValue())) ==
                            null)
                        {
                            vector.removeElementAt(i);
                        }
                        else if ((listener != null) && (handled = listener.handleEvent(current)))
                        {
                            break;
                        }

                    }

                }

                if (!handled)
                {
                    defaultHandler.handleEvent(message);
                }

            }
            else
            {
                handler.handleEvent(message);
            }

            // Each message is pooled once delivered, whichever path took it.
            recycle(message);
        }
    }
}
