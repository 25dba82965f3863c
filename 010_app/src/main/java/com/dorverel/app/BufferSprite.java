/*
 * Builds timed sprites from the "BUFF" config section. loadCache parses each entry into an int
 * array keyed by its first value, and create turns a cached entry into a BufferData and copies its
 * frame index, frame count and timeout. markStart stamps the start time and dispatches the frame
 * index to target. checkTimeout then returns the state to STATE_INVALID once the timeout has
 * elapsed.
 */
package com.dorverel.app;

import engine.Display;
import java.util.Hashtable;

public final class BufferSprite
{
    private int frameIndex;
    private long timeout;
    BasePage target;
    private BufferData bufferData;
    private long lastTime;
    int frameCount;
    
    int state;
    public static final int STATE_INVALID = 0;
    
    // Unique id for each sprite used as a key in the cache
    int id;
    
    private static Hashtable cache;
    
    
    public static void loadCache()
    {
        if (cache == null)
        {
            cache = new Hashtable();
            Config config = Config.getInstance();
            Hashtable configTable = config.getSection("BUFF");
            // BFC holds the entry count, and the entries are numbered from one, so a count of 3
            // reads BF1, BF2 and BF3.
            int buffCount = Integer.parseInt((String) configTable.get("BFC"));

            for (int i = 0; i < buffCount; i++)
            {
                int[] item = Config.parseInts((String) configTable.get("BF" + (i + 1)), 0, ",", 0);
                // The first parsed value is the key, so a repeated id replaces the earlier entry.
                cache.put(new Integer(item[0]), item);
            }         
            config.release("BUFF");
        }
    }
    
    public static BufferSprite create(int id)
    {
        if (cache == null)
            loadCache();
        
        BufferSprite buffSpr = new BufferSprite();
        
        buffSpr.bufferData = BufferData.obtain();

        // An id missing from the cache gives a null item to load.
        int[] item = (int[]) cache.get(new Integer(id));
        buffSpr.bufferData.load(item);

        buffSpr.id = id;
        
        buffSpr.frameIndex = buffSpr.bufferData.fields[2];
        
	       buffSpr.frameCount = buffSpr.bufferData.fields[4];
	
	       buffSpr.timeout = buffSpr.bufferData.fields[1];
	      // A new sprite starts invalid, so checkTimeout does nothing until some other code sets
	      // state.
	      buffSpr.state = STATE_INVALID;
        
        return buffSpr;
    }    

    public final void markStart()
    {
        lastTime = Display.currentTime;
        if (frameIndex != -1)
            Dispatcher.dispatch(frameIndex, target, this);
    }
    
    
    public final void checkTimeout(long currentTime)
    {

        if (state == STATE_INVALID)
        {
            return;
        }
        // A timeout of -1 never expires; otherwise, with lastTime 1000 and timeout 500, expiry
        // happens at currentTime 1500.
        boolean done = (timeout != -1 && currentTime - lastTime >= timeout);
        if (done)
        {
            state = STATE_INVALID;
        }
    }
}
