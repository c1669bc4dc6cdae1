/*
 * Calling fail dereferences a null reference, so it throws NullPointerException.
 */
package com.solridor.wifi.password;

public class FailingStub
{
	/**
	 * Throw an exception
	 */
	@SuppressWarnings({"ConstantConditions", "unused"})
	public void fail()
	{
		Object nullObject = null;
		nullObject.toString();
	}
}
