/*
 * A Form subclass that also answers, through a static helper, whether a numbered payment switch is
 * on in JYWrapper.config.
 */
package com.dorverel.app;

import javax.microedition.lcdui.Form;

class BaseForm extends Form
{
    private static int count = 0;

    public BaseForm(String s)
    {
        super(s);
    }

    public static int getCount()
    {
        return 0;
    }

    public static void resetCount()
    {
        count = 0;
    }

    public static boolean isPayEnabled(int i)
    {
        if (JYWrapper.config != null)
        {
            String s;
            // For i = 3 this reads key SWITCH in section PAY3; a missing config, section or key
            // gives false, and a non-numeric value makes parseInt throw.
            if ((s = JYWrapper.config.getStr((new StringBuffer()).append("PAY").append(i).toString(), "SWITCH")) != null)
            {
                boolean flag;
                if (Integer.parseInt(s) == 1)
                    flag = true;
                else
                    flag = false;
                return flag;
            }
        }

        return false;
    }
}
