/*
 * Carries an IabResult out of a failed billing query, with the result's text as message.
 */
package com.FenriRia.GooglePlay.Utils;

public class IabException extends Exception
{
	private IabResult m_Result;
	
	public IabException(IabResult result)
	{
		super(result.toString());
		m_Result = result;
	}
	
	public IabResult getResult()
	{
		return m_Result;
	}
}
