/*
 * Contract for state objects that encode to bytes and exchange dispatcher messages.
 */
package com.dorverel.app;

public interface GameStateSerializable {
   byte[] toBytes();

   int getCount();

   void setIndex(int index);

   void apply(MessageDispatcher event);

   boolean accept(MessageDispatcher event);
}
