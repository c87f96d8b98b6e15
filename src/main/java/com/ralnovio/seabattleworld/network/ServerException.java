package com.ralnovio.seabattleworld.network;

/**
 * Thrown by the request layer when the server cannot be reached. The message (for example
 * "SERVER_BAD_CONNECTION") is returned to the callers as the result string.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}
}
