package com.hp.jcore.q;

/**
 * Thrown when received data is not a valid QPacket. The code tells why (see QPacket).
 */
public class QPacketException extends Exception
{
	/**
	 * @param msg the reason the packet was rejected
	 * @param code the failure code
	 */
	public QPacketException(String msg, int code)
	{
		super(msg);
		m_code = code;
	}

	public String toString()
	{
		return "QPacketException #" + m_code + " " + getMessage();
	}

	private int m_code;
}
