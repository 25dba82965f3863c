/*
 * A BaseForm whose constructor always passes the same fixed title.
 */
package com.dorverel.app;

final class DefaultForm extends BaseForm
{
	public DefaultForm()
	{
		super("fuck");
	}
}
