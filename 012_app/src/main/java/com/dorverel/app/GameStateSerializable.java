package com.dorverel.app;

public interface GameStateSerializable {
   byte[] toBytes();

   int getLength();

   void setSelection(int index);

   void dispatch(InputEvent event);

   boolean accepts(InputEvent event);
}
