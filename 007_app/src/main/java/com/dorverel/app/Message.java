/*
 * Pools event messages that carry an int type, an int array of arguments and a target handler id,
 * and routes them to handlers. dispatch delivers a message at once to the handler found for its
 * target, or to the default handler, and then recycles it. flush drains deferred messages in
 * arrival order: each goes to its target if one is found, or else to the handlers registered for
 * its type, newest first, until one consumes it, with the default handler as the fallback. A
 * message must not be used after delivery, because recycle may hand the same object out again.
 */
package com.dorverel.app;

import java.util.Vector;

public final class Message
{
 private int type;
 private int[] args;
 private int target;
 private static Vector deferred;
 private static Message[] pool;
 private static int poolSize;
 private static Handler defaultHandler;
 private static Vector[] handlersByType;
 
 private Message()
 { }
 
 public final int type()
 {
  return this.type;
 }
 
 public final int[] args()
 {
  return this.args;
 }
 
 /**
  * Until this runs, poolSize is 0 and obtain allocates a new Message on each call.
  */
 public static final void initPool()
 {
  Message.poolSize = pool.length;
  for(int i = Message.poolSize - 1; i >= 0; i--)
  {
   Message.pool[i] = new Message();
  }
 }
 
 public static final Message obtain(int type, int[] args, String[] s, int unused1, int target)
 {
  Message msg;
  if(Message.poolSize > 0)
  {
   int idx = Message.poolSize - 1;
   msg = Message.pool[idx];
   Message.pool[idx] = null;
   Message.poolSize--;
  }
  else
  {
   msg = new Message();
  }
  boolean has = (msg != null);
  Message obj = msg;
  if(has)
  {
   obj.type = type;
   obj.args = args;
   obj.target = target;
   return obj;
  }
  return null;
 }
 
 /**
  * Keeps at most 20 messages, clearing args and target but leaving type; extra messages are simply
  * dropped.
  */
 private static void recycle(Message msg)
 {
  int i = Message.poolSize;
  boolean ok = i < 20;
  int j = i;
  Message obj = msg;
  if(ok)
  {
   ok = j >= 0;
   i = j;
   if(ok)
   {
    obj.args = null;
    obj.target = 0;
    Message.pool[i] = msg;
    Message.poolSize++;
   }
  }
 }
 
 public static final void setDefaultHandler(Handler h)
 {
  Message.defaultHandler = h;
 }
 
 public static final void dispatch(Message msg)
 {
  if(msg == null)
  {
   return;
  }
  Message obj = msg;
  Handler h;
  if((h = zGlobal.getHandler(msg.target)) == null)
  {
   h = Message.defaultHandler;
  }
  // A default handler must be set before any message without a known target is dispatched.
  h.handleEvent(msg);
  recycle(msg);
 }
 
 public static final void dispatchDeferred(Message msg)
 {
  if(msg == null)
  {
   return;
  }
  Message obj = msg;
  Widget w;
  if((w = zGlobal.getHandler(msg.target)) == null)
  {
   Message.deferred.addElement(msg);
  }
  else
  {
   Message.defaultHandler.queue(msg);
  }
 }
 
 public static void updateAll()
 {
  Vector handlers;
  for(int i = (handlers = Message.handlersByType[5]).size() - 1; i >= 0; i--)
  {
   Widget w;
   if((w = (Widget)handlers.elementAt(i)) != null)
   {
    w.refresh();
   }
  }
 }
 
 /**
  * A handler without a positive id gets one from zGlobal first, since every type except 5 stores
  * the handler's id.
  */
 public static final void register(Handler h)
 {
  if(h.getId() <= 0)
  {
   zGlobal.registerHandler(h);
  }
  Handler obj = h; byte[] types;
  if((types = h.getAllowedKinds()) != null)
  {
   for(int j = types.length - 1; j >= 0; j--)
   {
    Vector vector;
    if((vector = Message.handlersByType[types[j]]) == null)
    {
     // type 5 keeps handler objects, all other types keep handler ids
     if(types[j] == 5)
     {
      Message.handlersByType[types[j]] = vector = new Vector(60,2);
     }
     else
     {
      Message.handlersByType[types[j]] = vector = new Vector(30,2);
     }
    }
    if(types[j] == 5)
    {
     vector.addElement(obj);
    }
    else
    {
     vector.addElement(new Integer(obj.getId()));
    }
   }
  }
 }
 
 public static final void unregister(Handler h)
 {
  Handler obj = h; byte[] types;
  if((types = h.getAllowedKinds()) != null)
  {
   for(int j = types.length - 1; j >= 0; j--)
   {
    Vector vector;
    if((vector = Message.handlersByType[types[j]]) != null)
    {
     if(types[j] == 5)
     {
      vector.removeElement(obj);
     }
     else
     {
      vector.removeElement(new Integer(obj.getId()));
     }
    }
   }
  }
 }
 
 public static void flush()
 {
  // Takes from the front, so deferred messages are handled in the order they were added.
  while(Message.deferred.size() > 0)
  {
   int idx = 0;
   Message msg = (Message)Message.deferred.elementAt(idx);
   Message.deferred.removeElementAt(idx);
   Handler h;
   if((h = zGlobal.getHandler(msg.target)) == null)
   {
    Vector vector = null;
    boolean consumed = false;
    if((vector = Message.handlersByType[msg.type]) != null)
    {
     // Walks from the end so that removing an id with no live handler does not shift entries that
     // have not been visited yet.
     int i = vector.size() - 1;
     boolean has = i >= 0;
     int j = i;
     if(has)
     {
      int targetId;
      int i2;
      do
      {
       if((h = (msg.type == 5) ? (Handler)vector.elementAt(i2 = j) : zGlobal.getHandler(targetId = ((Integer)vector.elementAt(i2 = j)).intValue())) == null)
       {
        vector.removeElementAt(j);
       }
       else
       {
        if(h != null) {
         consumed = h.handleEvent(msg);
        }
        if(consumed)
        {
         break;
        }
       }
      }
      while((j = i2 - 1) >= 0);
     }
    }
    if(!consumed)
    {
     Handler obj = Message.defaultHandler;
     Message msg2 = msg;
     obj.handleEvent(msg2);
    }
   }
   else
   {
    h.handleEvent(msg);
   }
   recycle(msg);
  }
 }
 
 static 
 {
  Message.deferred = new Vector(30,5);
  Message.pool = new Message[20];
  Message.poolSize = 0;
  Message.handlersByType = new Vector[8];
 }
}
