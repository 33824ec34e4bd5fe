/* Stand-in for the Bukkit API, which no registry here serves. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.entity.Player;

public final class Bukkit {
	static Server server;

	public static Player getPlayer(String name) {
		return server.players.get(name.toLowerCase(Locale.ROOT));
	}
}
