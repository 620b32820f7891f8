package com.jaldelor.hookt.provider;

public abstract class BaseServerContentColumns extends AbstractHooktDBColumns
{
	public static final String		STATE			= "state";

	protected static String timestampColumn()
	{
		return intNotNull(TIMESTAMP);
	}

	protected static String sendingStateColumn(final String name, final ServerContentState defaultValue)
	{
		return intNotNull(name, defaultValue.ordinal(), 0, ServerContentState.values().length - 1);
	}

	/**
	 * Stored by ordinal and bounded by sendingStateColumn's CHECK, so reordering or inserting
	 * constants changes the meaning of stored rows.
	 */
	public static enum ServerContentState
	{
		PENDING, // message has not been sent yet
		SENDING, // message is currently being sent
		DELIVERED, // message has been remotely received, has not been locally replayed
		FAILED, // message failed to transit the air waves
		COMPLETE; // message has been delivered locally to the target

		public static ServerContentState which(int idx)
		{
			// An idx outside 0..4 throws ArrayIndexOutOfBoundsException.
			return ServerContentState.values()[idx];
		}
	}
}
