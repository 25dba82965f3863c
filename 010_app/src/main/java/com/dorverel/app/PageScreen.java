/*
 * Shows a page made of a framed text box that reveals its text, an optional talker portrait and an
 * animated marker, each set up from rows of the POP and TALKER sections. loadPopData and
 * loadTalkerData must run before open or showText, which copy a POP row into data.params and fill
 * the page's textBox. Flag 2 marks a page as showing and flag 4 as finished; onInput, checkTimer
 * and paint read and change them, and hasActivePage checks them. data.params[0] picks the mode,
 * [1] to [4] feed the box drawing and [5] to [8] the text layout.
 */
package com.dorverel.app;

import java.util.Hashtable;

final class PageScreen extends BasePage
{
    /**
     * Created on first use, then reused and given new layout or text by later calls.
     */
    private TextSprite textBox;
    /**
     * Marker animation from sprite 41, created lazily in paint.
     */
    private engine.Display2 menu;
    /**
     * Time in Display.currentTime units that checkTimer waits after showText; 500 until showText
     * sets it.
     */
    private long interval;
    private long lastTime;
    public static PageScreen primaryScreen;
    public static PageScreen secondaryScreen;
    public static PageScreen tertiaryScreen;
    public static PageScreen spareScreen;
    private boolean autoAdvance;
    /**
     * One int row per POP entry, indexed by the entry's numeric key; loaded only once.
     */
    static int[][] popData;
    /**
     * Per talker row: a sprite id, and a value stored in duration that paint passes to the
     * portrait's display call.
     */
    private static int[][] talkerData;

    PageScreen()
    {
        interval = 500L;
        lastTime = 0L;
    }

    static void loadPopData()
    {
        if (popData != null)
            return;
        ResourceLoader resourceloader = ResourceLoader.getInstance();
        Hashtable hashtable = resourceloader.getSection("POP");
        popData = new int[hashtable.size()][];
        for (int i = 0; i < popData.length; i++)
        {
            // Rows are fetched by the keys "0" up to size minus 1, so the section's keys are
            // expected to run contiguously from 0.
            int ai[] = ResourceLoader.parseInts((String)hashtable.get(String.valueOf(i)), 0, ",", 0);
            popData[i] = new int[ai.length];
            System.arraycopy(ai, 0, popData[i], 0, ai.length);
        }

        resourceloader.freeSection("POP");
    }

    static void loadTalkerData()
    {
        if (talkerData != null)
            return;
        ResourceLoader resourceloader = ResourceLoader.getInstance();
        Hashtable hashtable = resourceloader.getSection("TALKER");
        talkerData = new int[hashtable.size()][];
        for (int i = 0; i < hashtable.size(); i++)
        {
            talkerData[i] = new int[2];
            String as[] = ResourceLoader.split((String)hashtable.get(String.valueOf(i)), 0, ",");
            talkerData[i][0] = Integer.parseInt(as[0]);
            talkerData[i][1] = Integer.parseInt(as[1]);
        }

        resourceloader.freeSection("TALKER");
    }

    /**
     * Key 11 or 5 finishes a fully revealed page, or otherwise reveals all of its text at once.
     * Finishing removes the page and clears flag 2. Modes 0 and 1 set flag 4 only when autoAdvance
     * is on, modes 2 and 4 always set it, and any other mode ignores the key. Returns false when
     * key 18 or 19 is pressed, true otherwise.
     */
    public boolean onInput(ScreenManager screenmanager)
    {
        if (engine.Display.isKeyPressed(11) || engine.Display.isKeyPressed(5))
            if (data.params[0] == 0)
            {
                if (textBox.isFullyShown())
                {
                    ScreenManager.remove(this);
                    setFlag(2, false);
                    if (autoAdvance)
                        setFlag(4, true);
                } else
                {
                    textBox.showAll();
                }
            } else
            if (data.params[0] == 1)
            {
                if (textBox.isFullyShown())
                {
                    ScreenManager.remove(this);
                    setFlag(2, false);
                    if (autoAdvance)
                        setFlag(4, true);
                } else
                {
                    textBox.showAll();
                }
            } else
            if (data.params[0] == 2)
            {
                if (textBox.isFullyShown())
                {
                    setFlag(2, false);
                    ScreenManager.remove(this);
                    setFlag(4, true);
                } else
                {
                    textBox.showAll();
                }
            } else
            if (data.params[0] == 4)
                if (textBox.isFullyShown())
                {
                    setFlag(2, false);
                    ScreenManager.remove(this);
                    setFlag(4, true);
                } else
                {
                    textBox.showAll();
                }
        if (engine.Display.isKeyPressed(18) || engine.Display.isKeyPressed(19))
            return false;
        else
            return true;
    }

    public void showMessage(String s, int i)
    {
        String s1;
        if (equals(primaryScreen))
            s1 = " mc:";
        else
            s1 = " other:";
        String s2 = (new StringBuffer()).append(s1).append(s).toString();
        if (textBox == null)
            textBox = TextSprite.create(s, data.params[5], data.params[6], data.params[7], data.params[4], 1, data.params[8], 3);
        else
            textBox.setText(s);
    }

    /**
     * i is stored as messageType, j selects the POP row, k the text id, l the TALKER row, and flag
     * becomes autoAdvance.
     */
    public void open(int i, int j, int k, int l, boolean flag)
    {
        data = MenuData.obtain();
        data.setParams(popData[j]);
        messageType = i;
        int i1 = data.params[0];
        int j1 = data.params[5];
        int k1 = data.params[6];
        int l1 = data.params[7];
        int i2 = data.params[4];
        int j2 = data.params[8];
        // The last layout argument is 20, or 3 in mode 2.
        int k2 = 20;
        if (i1 == 2)
            k2 = 3;
        // Attach the talker portrait, if the page has a valid one
        boolean flag1;
        if (l >= 0 && l < talkerData.length)
        {
            engine.Frame frame = GameAssets.getSprite(talkerData[l][0]);
            if (frame == null)
            {
                if (holder != null)
                    holder = null;
                flag1 = false;
            } else
            {
                setSprite(frame);
                duration = talkerData[l][1];
                flag1 = true;
            }
        } else
        {
            if (holder != null)
                holder = null;
            flag1 = false;
        }
        // Without a portrait, modes 0 and 1 replace params[7] with screenWidth minus params[5].
        if (!flag1 && (i1 == 0 || i1 == 1))
            l1 = engine.Display.screenWidth - data.params[5];
        String s;
        if (equals(primaryScreen))
            s = " mc:";
        else
            s = " other:";
        String s1 = (new StringBuffer()).append(s).append(GameAssets.getText(k)).toString();
        if (textBox == null)
            textBox = TextSprite.create(GameAssets.getText(k), j1, k1, l1, i2, 1, j2, k2);
        else
        {
            textBox.setLayout(j1, k1, l1, i2, 1, j2, k2);
            textBox.setText(GameAssets.getText(k));
        }
        // A height of -1 fits the box to the text and centers it in a 320 span: a text height of
        // 59 gives height 60 and y = (320 - 60) >> 1 = 130.
        if (i2 == -1)
        {
            int l2 = textBox.getTextHeight() + 1;
            textBox.setLayout(j1, 320 - l2 >> 1, l1, l2, 1, j2, 6);
        }
        // Text starts hidden; each paint's scroll reveals more until onInput shows all of it.
        textBox.hideAll();
        autoAdvance = flag;
        elapsed = 0;
        // The page ends up showing and not finished, whatever it was before.
        setFlag(2, true);
        setFlag(4, false);
    }

    /**
     * Opens a timed page: POP row i, text id j, and k as the interval checkTimer waits from now.
     * An existing textBox keeps its earlier layout and only gets new text.
     */
    public void showText(int i, int j, int k)
    {
        interval = k;
        lastTime = engine.Display.currentTime;
        data = MenuData.obtain();
        data.setParams(popData[i]);
        String s;
        if (equals(primaryScreen))
            s = " mc:";
        else
            s = " other:";
        String s1 = (new StringBuffer()).append(s).append(GameAssets.getText(j)).toString();
        if (textBox == null)
        {
            int l = data.params[5];
            int i1 = data.params[6];
            int j1 = data.params[7];
            int k1 = data.params[4];
            int l1 = data.params[8];
            int i2 = 3;
            textBox = TextSprite.create(GameAssets.getText(j), l, i1, j1, k1, 1, l1, i2);
        } else
        {
            textBox.setText(GameAssets.getText(j));
        }
        elapsed = 0;
        setFlag(2, true);
    }

    /**
     * Sets flag 4 once interval has passed since showText; a page already finished is left
     * unchanged.
     */
    public void checkTimer()
    {
        if (hasFlag(4))
            return;
        if (engine.Display.currentTime - lastTime >= interval)
            setFlag(4, true);
    }

    /**
     * A finished page draws nothing. When flag 2 is clear the text is drawn before the box, and
     * when it is set the text is drawn after the box, so only a showing page has its text on top.
     * Height -1 uses the same centering as open, but with a 10-unit margin.
     */
    public void paint()
    {
        if (hasFlag(4))
            return;
        if (!hasFlag(2))
            resetText();
        int i = data.params[4];
        int i1 = data.params[2];
        if (i == -1)
        {
            i = textBox.getTextHeight() + 10;
            i1 = 320 - i >> 1;
        }
        GraphicsUtil.drawBox(data.params[1], i1, data.params[3], i, 0);
        if (holder != null)
        {
            hasFlag(2);
            holder.frame.setAnimation(0);
            int k2 = duration;
            int l2 = engine.Display.toScreen(posX);
            int i3 = engine.Display.toScreen(posY);
            try
            {
                if (holder.frame != null)
                    holder.frame.display(engine.Display.graphics, k2, l2, i3, 0, 0, 0);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        if (hasFlag(2))
        {
            resetText();
            int j = data.params[1];
            int k = data.params[2];
            int l = data.params[3];
            int i2 = data.params[4];
            if (i2 == -1)
            {
                i2 = textBox.getTextHeight() + 10;
                k = 320 - i2 >> 1;
            }
            int j1 = data.params[0];
            if (j1 == 2 ||
             j1 == 4 ||
             j1 == 0 ||
             j1 == 1)
            {
                // The first pass only creates the marker, so it is drawn from the next paint on.
                // Mode 1 places it at x 240 and the other modes at params[1] + params[3], all at
                // the sum of the box's y and height values.
                if (menu == null)
                {
                    menu = new engine.Display2();
                    engine.Frame frame = GameAssets.getSprite(41);
                    if (frame != null)
                    {
                        menu.setSprite(frame);
                        menu.setAnimation(14);
                    }
                } else
                {
                    if (j1 == 1)
                        menu.setPosition(240, k + i2);
                    else
                        menu.setPosition(j + l, k + i2);
                    menu.update(engine.Display.frameTime);
                    menu.paint();
                }
            }
        }
    }

    /**
     * Advances the reveal, sets font size 0 and draws the text.
     */
    private void resetText()
    {
        textBox.scroll();
        TextSprite.setFontSize(0);
        textBox.paint();
    }

    /**
     * A screen counts while flag 2 is set and flag 4 is clear; spareScreen is not checked.
     */
    public static boolean hasActivePage()
    {
        if (primaryScreen != null && !primaryScreen.hasFlag(4) && primaryScreen.hasFlag(2))
            return true;
        if (secondaryScreen != null && !secondaryScreen.hasFlag(4) && secondaryScreen.hasFlag(2))
            return true;
        return tertiaryScreen != null && !tertiaryScreen.hasFlag(4) && tertiaryScreen.hasFlag(2);
    }

    /**
     * Draws in a fixed order, so later screens appear over earlier ones; spareScreen is not drawn.
     */
    public static void paintAll()
    {
        if (primaryScreen != null)
            primaryScreen.paint();
        if (secondaryScreen != null)
            secondaryScreen.paint();
        if (tertiaryScreen != null)
            tertiaryScreen.paint();
    }
}
