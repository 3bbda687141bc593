/*
 * Holds one billing call's response code and message. isSuccess holds only for 0, so a cancel (1)
 * counts as failure too, and toString appends the code to the message.
 */
package com.FenriRia.GooglePlay.Utils;

// The outcome of a billing call: the service's response code (0 ok, 1 user cancelled, 7 already
// owned, others failures) and a message for the log.
public class IabResult
{
	private int		m_Response;
	private String	m_Message;
	
	public IabResult(int response, String message)
	{
		m_Response = response;
		m_Message = message;
	}
	
	public int getResponse()
	{
		return m_Response;
	}
	
	public boolean isSuccess()
	{
		return m_Response == 0;
	}
	
	public boolean isFailure()
	{
		return !isSuccess();
	}
	
	@Override
	public String toString()
	{
		return m_Message + " (response " + m_Response + ")";
	}
}
