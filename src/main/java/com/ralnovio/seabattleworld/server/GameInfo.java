/*
 * Mutable holder for one game server entry: name, host, port, status, an active flag and a
 * description. GameInfoParser fills all of these except the description, which only its setter
 * sets.
 */
package com.ralnovio.seabattleworld.server;

public class GameInfo {

	private int port;
	private String status;
	private String host;
	private String name;
	private boolean active;
	private String description;

	public String getHost() {
		return host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getPort() {
		return port;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}
}
