package com.dorverel.app;

import javax.microedition.lcdui.Form;

class BaseForm extends Form
{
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
	public static boolean isPayEnabled(int id){
		if(JYWrapper.payConfig != null) {
			String switchType = JYWrapper.payConfig.get("PAY"+id,"SWITCH");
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
