/* Stand-in for the Bukkit API, which no registry here serves. */
package org.bukkit.command;

import java.util.List;

public class Command {
	private final String name;
	private final String usage;
	private List<String> aliases = List.of();

	public Command(String name, String usage) {
		this.name = name;
		this.usage = usage;
	}

	public String getName() {
		return name;
	}

	public String getUsage() {
		return usage;
	}

	public List<String> getAliases() {
		return aliases;
	}

	/**
	 * Bukkit's setAliases returns a boolean; this one returns nothing and always replaces the
	 * list.
	 */
	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}
}
