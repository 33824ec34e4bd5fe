/*
 * Keeps an in-memory balance per player UUID, loads and saves it under the plugin config's
 * "balances" section, and serves the MiniEconomy, balance and pay commands. onEnable loads saved
 * balances and settings before commands or the join listener can read them, then schedules one
 * delayed save. The get, set and give methods are the shared path: commands, the join handler and
 * other plugins through getInstance all read and write the same map. getBalance creates an entry
 * at the configured default for a UUID it has not seen yet. onDisable writes the whole map back to
 * the config file.
 */
package com.calveren.minieconomy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class MiniEconomy extends JavaPlugin implements Listener {

	/**
	 * Set in onEnable, so getInstance returns null until the plugin has been enabled.
	 */
	private static MiniEconomy instance;

	/**
	 * Cache of every known balance, keyed by player UUID; it is the only place amounts change, and
	 * the config copy is only updated when the map is written out.
	 */
	private HashMap<UUID, Double> balance;
	private FileConfiguration config;

	/**
	 * Read from config in loadConfig and given to any UUID that has no entry yet, and used by the
	 * reset command.
	 */
	private double defaultBalance;
	private String prefix;

	@Override
	public void onEnable() {
		// Define vars
		instance = this;
		// The map is rebuilt on each enable, so balances come only from what loadConfig reads back
		// from the config file.
		balance = new HashMap<UUID, Double>();
		config = getConfig();

		// Register listener
		getServer().getPluginManager().registerEvents(this, this);

		// Register command aliases
		ArrayList<String> aliases = new ArrayList<String>();
		aliases.add("bal");
		aliases.add("money");
		getCommand("balance").setAliases(aliases);

		aliases = new ArrayList<String>();
		aliases.add("economy");
		aliases.add("me");
		getCommand("MiniEconomy").setAliases(aliases);

		// Load config
		loadConfig();

		// Start all schedulers
		startSchedulers();

		// Log enable message
		getLogger().info("MiniEconomy has been enabled!");
	}

	@Override
	public void onDisable() {
		// Save all data
		for (UUID uuid : balance.keySet()) {
			// Each UUID becomes its own key, for example "balances.<uuid>", which is the layout
			// loadConfig reads back with getKeys(false).
			config.set("balances." + uuid, balance.get(uuid));
		}
		saveConfig();

		// Clear cached balances
		balance.clear();

		// Log disable message
		getLogger().info("MiniEconomy has been disabled!");
	}

	private void loadConfig() {
		// With no saved balances the section is null and the loop is skipped, leaving the map
		// empty.
		if (config.getConfigurationSection("balances") != null) {
			for (String key : config.getConfigurationSection("balances")
					.getKeys(false)) {
				// Every key under "balances" must parse as a UUID; UUID.fromString throws
				// IllegalArgumentException on any other key, and a duplicate key overwrites
				// nothing because config keys are unique.
				balance.put(UUID.fromString(key),
						config.getDouble("balances." + key));
			}
		}

		// Defaults
		int missing = 0;

		// Missing settings are written with their defaults, so later reads of these keys always
		// find a value.
		if (config.get("default-balance") == null) {
			config.set("default-balance", 0.00);
			missing++;
		}

		if (config.get("prefix") == null) {
			config.set("prefix", "&a[MiniEconomy]");
			missing++;
		}

		// Only save when a default is applied
		if (missing > 0) {
			// Saving also writes out any balances already in the config; it happens only when a
			// default was added, so an unchanged file is not rewritten.
			saveConfig();
		}

		defaultBalance = config.getDouble("default-balance");
		// Turns colour codes into Minecraft section-sign codes: "&a[MiniEconomy]" becomes
		// "§a[MiniEconomy]". Only an ampersand followed by a lowercase letter or a digit is
		// converted.
		prefix = config.getString("prefix").replaceAll("(&([a-z0-9]))", "§$2");
	}

	private void startSchedulers() {
		// A sync delayed task runs once on the main server thread after 6000 ticks, so it reads
		// the map on the same thread as commands and events.
		getServer().getScheduler().scheduleSyncDelayedTask(this,
				new Runnable() {
					@Override
					public void run() {
						// Save all balances to the config file once, after the delay
						for (UUID uuid : balance.keySet()) {
							config.set("balances." + uuid, balance.get(uuid));
						}
						saveConfig();
					}
				}, 20 * 60 * 5); // 20 ticks per second * 60 seconds * 5 minutes
	}

	/* Basic chat message */
	private void msg(CommandSender s, String msg) {
		// ChatColor.RESET stops the prefix colour from running into the message text.
		s.sendMessage(prefix + ChatColor.RESET + " " + msg);
	}

	/** API METHODS **/

	public double getBalance(Player p) {
		// A first lookup stores the default balance, so reading a balance can add an entry to the
		// map, and that entry is saved later.
		if (!balance.containsKey(p.getUniqueId())) {
			setBalance(p, defaultBalance);
		}
		return balance.get(p.getUniqueId());
	}

	public double getBalance(UUID uuid) {
		if (!balance.containsKey(uuid)) {
			setBalance(uuid, defaultBalance);
		}
		return balance.get(uuid);
	}

	/**
	 * Overwrites any value without checks; negative, zero and NaN amounts are stored as given.
	 */
	public void setBalance(Player p, double amount) {
		balance.put(p.getUniqueId(), amount);
	}
	

	public void setBalance(UUID uuid, double amount) {
		balance.put(uuid, amount);
	}

	/**
	 * getBalance runs first, so an unknown player starts at the default: with default-balance 0,
	 * give(p, 5) leaves 5.
	 */
	public void give(Player p, double amount) {
		balance.put(p.getUniqueId(), amount + getBalance(p.getUniqueId()));
	}

	public void give(UUID uuid, double amount) {
		balance.put(uuid, amount + getBalance(uuid));
	}

	/* Quick method for telling a player they have no permission */
	private void noPermission(CommandSender s) {
		msg(s, ChatColor.RED + "You do not have permission to do that!");
	}

	@Override
	public boolean onCommand(CommandSender s, Command cmd, String label,
			String[] args) {
		// main
		if (cmd.getName().equalsIgnoreCase("MiniEconomy")) {
			// Every branch that handles a known command returns true, so Bukkit never shows the
			// plugin.yml usage text for these commands.
			if (args.length == 0) {
				if (s.hasPermission("minieconomy.info")) {
					msg(s,
							"Running MiniEconomy version "
									+ this.getDescription().getVersion()
									+ " by ExampleDev");
					return true;
				} else {
					noPermission(s);
					return true;
				}
			} else if (args.length == 3) {
				if (args[0].equalsIgnoreCase("set")) {
					if (s.hasPermission("minieconomy.set")) {
						Player p = null;
						try {
							// A null result means no matching online player and is handled just
							// below; the catch returns the same message if the lookup throws.
							p = Bukkit.getPlayer(args[1]);
						} catch (Exception e) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[1] + "'.");
							return true;
						}
						if (p == null) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[1] + "'.");
							return true;
						}
						double newBalance;
						try {
							// Any text that Double.parseDouble accepts is taken, including
							// negative numbers; only NumberFormatException is reported back.
							newBalance = Double.parseDouble(args[2]);
						} catch (NumberFormatException e) {
							msg(s, ChatColor.RED + "Invalid arguments!");
							return true;
						}
						setBalance(p, newBalance);
						msg(s, "Set " + p.getName() + "'s balance to $"
								+ newBalance + "!");
						return true;
					} else {
						noPermission(s);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("give")) {
					if (s.hasPermission("minieconomy.give")) {
						Player p = null;
						try {
							p = Bukkit.getPlayer(args[1]);
						} catch (Exception e) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[1] + "'.");
							return true;
						}
						if (p == null) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[1] + "'.");
							return true;
						}
						double toGive;
						try {
							toGive = Double.parseDouble(args[2]);
						} catch (NumberFormatException e) {
							msg(s, ChatColor.RED + "Invalid arguments!");
							return true;
						}
						give(p, toGive);
						msg(s, "Gave " + p.getName() + " $" + toGive + "!");
						return true;
					} else {
						noPermission(s);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("take")) {
					if (s.hasPermission("minieconomy.take")) {
						Player p = null;
						try {
							p = Bukkit.getPlayer(args[1]);
						} catch (Exception e) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[1] + "'.");
							return true;
						}
						if (p == null) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[1] + "'.");
							return true;
						}
						double toTake;
						try {
							toTake = Double.parseDouble(args[2]);
						} catch (NumberFormatException e) {
							msg(s, ChatColor.RED + "Invalid arguments!");
							return true;
						}
						// Subtracts without a floor: with balance 3, taking 5 leaves -2.
						setBalance(p, getBalance(p) - toTake);
						msg(s, "Took $" + toTake + " from " + p.getName() + "!");
						return true;
					} else {
						noPermission(s);
						return true;
					}
				} else if (args[0].equalsIgnoreCase("reset")) {
					if (s.hasPermission("minieconomy.reset")) {
						Player p = null;
						try {
							p = Bukkit.getPlayer(args[1]);
						} catch (Exception e) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[1] + "'.");
							return true;
						}
						if (p == null) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[1] + "'.");
							return true;
						}
						// Sets the value taken from config when the plugin was enabled.
						setBalance(p, defaultBalance);
						msg(s, "Reset " + p.getName() + "'s balance to $"
								+ defaultBalance + "!");
						return true;
					} else {
						noPermission(s);
						return true;
					}
				} else {
					msg(s, ChatColor.RED + "Invalid arguments!");
					return true;
				}
			} else {
				msg(s, ChatColor.RED + "Invalid arguments!");
				return true;
			}
		}
		// Balance
		else if (cmd.getName().equalsIgnoreCase("balance")) {
			if (args.length == 0) {
				if (s.hasPermission("minieconomy.balance")) {
					// The console has no balance of its own, so only a Player sender can use the
					// command with no arguments.
					if (s instanceof Player) {
						Player from = (Player) s;
						msg(from, "Your balance: " + getBalance(from));
						return true;
					} else {
						msg(s, ChatColor.RED
								+ "You must be a player to use that command!");
						return true;
					}
				} else {
					noPermission(s);
					return true;
				}
			} else if (args.length == 1) {
				// Looking up another player needs the separate balance.others permission, and the
				// sender must also be a player.
				if (s.hasPermission("minieconomy.balance.others")) {
					if (s instanceof Player) {
						Player from = (Player) s;
						Player p = null;
						try {
							p = Bukkit.getPlayer(args[0]);
						} catch (Exception e) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[0] + "'.");
							return true;
						}
						if (p == null) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[0] + "'.");
							return true;
						}
						msg(from, p.getName() + "'s " + "balance: "
								+ getBalance(p));
						return true;
					} else {
						msg(s, ChatColor.RED
								+ "You must be a player to use that command!");
						return true;
					}
				} else {
					noPermission(s);
					return true;
				}
			} else {
				msg(s,
						ChatColor.RED
								+ "Invalid arguments! Usage:\n/balance - shows your balance.\n"
								+ "/balance <name> - shows a players balance.");
				return true;
			}
		}

		// Pay
		else if (cmd.getName().equalsIgnoreCase("pay")) {
			// Extra arguments after the amount are ignored; with fewer than two arguments the
			// command only prints usage.
			if (args.length > 1) {
				if (s.hasPermission("minieconomy.pay")) {
					if (s instanceof Player) {
						Player from = (Player) s;
						Player p = null;
						try {
							p = Bukkit.getPlayer(args[0]);
						} catch (Exception e) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[0] + "'.");
							return true;
						}
						if (p == null) {
							msg(s, ChatColor.RED + "Could not find the player '"
									+ args[0] + "'.");
							return true;
						}
						double toPay;
						try {
							toPay = Double.parseDouble(args[1]);
						} catch (NumberFormatException e) {
							msg(s, "Usage: /pay <name> <amount>");
							return true;
						}
						// The negated comparison also rejects NaN, because NaN > 0 is false; the
						// infinity check stops "Infinity" from being paid.
						if (!(toPay > 0) || Double.isInfinite(toPay)) {
							msg(s, ChatColor.RED
									+ "The amount must be a positive number!");
							return true;
						}
						// With balance 10, paying 3 passes the check, and the lines below leave
						// the sender with 7 and add 3 to the target's balance.
						if (getBalance(from) < toPay) {
							msg(s,
									ChatColor.RED
											+ "You do not have enough money to do that! You need $"
											+ toPay + ", and you have $"
											+ getBalance(from) + "!");
							return true;
						} else {
							// Sender and target may be the same player; the debit is written first
							// and give then re-reads the map, so paying oneself leaves the balance
							// unchanged.
							setBalance(from, getBalance(from) - toPay);
							give(p, toPay);
							msg(s, "Paid " + p.getName() + " $" + toPay + "!");
							// The target is an online player found by lookup, so the notice
							// reaches them right away.
							msg(p, s.getName() + " paid you $" + toPay + "!");
							return true;
						}
					} else {
						msg(s, ChatColor.RED
								+ "You must be a player to use that command!");
						return true;
					}
				} else {
					noPermission(s);
					return true;
				}
			} else {
				// The short usage line is guarded by the info permission, not the pay permission.
				if (s.hasPermission("minieconomy.info")) {
					msg(s, "Usage: /pay <name> <amount>");
					return true;
				} else {
					noPermission(s);
					return true;
				}
			}
		} else {
			// Only a command name not handled above returns false.
			return false;
		}
	}

	/** EVENTS **/
	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		// The balance read is used only for its side effect: a player joining for the first time
		// gets an entry at the default balance.
		getBalance(e.getPlayer());
	}

	/** MISC **/

	public static MiniEconomy getInstance() {
		return instance;
	}
}
