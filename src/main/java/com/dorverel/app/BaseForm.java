package com.dorverel.app;

import javax.microedition.lcdui.Form;

class BaseForm extends Form
{
	/**
	 * Static, so it is shared by every BaseForm.
	 */
	protected static int counter = 0;
	public BaseForm( String title )
	{
		super( title );
	}
	public static int getCounter()
	{
		return counter;
	}
	public static void resetCounter()
	{
		counter = 0;
	}
	/** The wrapper's pay type (key PT of the pay pages), the prefix of the pay counters' record store. */
	public static String getPayType()
	{
		return JYWrapper.config.getStr("PAY1", "PT");
	}
	/**
	 * True only when config is loaded and key SWITCH of page "PAY"+id parses to 1. A missing key
	 * gives false, and a non-numeric value throws NumberFormatException.
	 */
	public static boolean isPayEnabled(int id){
		if(JYWrapper.config != null) {
			String switchType = JYWrapper.config.getStr("PAY"+id,"SWITCH");
			if(switchType != null){
				int swt = Integer.parseInt(switchType);
				if(swt == 1){
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}
	
	
}
