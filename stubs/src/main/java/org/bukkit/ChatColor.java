/* Stand-in for the Bukkit API, which no registry here serves. */
package org.bukkit;

public enum ChatColor {
	RED('c'), RESET('r');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
