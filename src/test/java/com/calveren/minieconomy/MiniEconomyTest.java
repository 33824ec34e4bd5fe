/*
 * Exercises MiniEconomy through the stub Server, with each test starting from a fresh server in
 * its own temporary folder. In that server Steve and Alex have joined and Alex is an operator. run
 * feeds console lines to it and returns only the text those lines printed. Lines written as "Name:
 * /cmd" run as that player, and any other line runs as the console.
 */
package com.calveren.minieconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiniEconomyTest {
	@TempDir
	File dir;
	/**
	 * Collects everything the server prints; run clears it first, so each call returns only its
	 * own output.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	@BeforeEach
	void start() throws Exception {
		// A new Server enables the plugin again, so calling start() a second time in a test
		// reloads config.yml and saved balances from the same folder.
		server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
		// As an operator Alex has every permission, while Steve has only the nodes that plugin.yml
		// gives by default.
		run("join Steve", "join Alex", "op Alex");
	}

	String run(String... lines) throws Exception {
		out.reset();
		for (String line : lines) {
			server.line(line);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	Path config() {
		return dir.toPath().resolve("plugins/MiniEconomy/config.yml");
	}

	double balance(String name) {
		return MiniEconomy.getInstance().getBalance(Bukkit.getPlayer(name));
	}

	@Test
	void balanceAndAliases() throws Exception {
		// The console has no balance of its own, so the bare "balance" line gets the player-only
		// error, printed without a "[to ...]" tag.
		assertEquals("[to Steve] §a[MiniEconomy]§r Your balance: 0.0\n".repeat(3)
				+ "§a[MiniEconomy]§r §cYou must be a player to use that command!\n",
				run("Steve: /balance", "Steve: /bal", "Steve: /money", "balance"));
		// Lower-case "alex" is still found because players are looked up ignoring case; "Bob"
		// never joined, and two arguments give the usage text.
		String others = run("Steve: /balance alex", "Steve: /balance Bob", "Steve: /balance a b");
		assertTrue(others.contains("Alex's balance: 0.0") && others.contains("Could not find the player 'Bob'")
				&& others.contains("Usage:"));
	}

	@Test
	void pay() throws Exception {
		// The labels "me", "economy" and "MiniEconomy" all reach the admin subcommands, here run
		// from the console.
		run("me give Steve 10");
		for (String amount : new String[] { "0", "-1", "NaN", "Infinity" }) {
			assertTrue(run("Steve: /pay Alex " + amount).contains("must be a positive number"));
		}
		assertTrue(run("Steve: /pay Alex 11").contains("You do not have enough money"));
		assertTrue(run("Steve: /pay Alex").contains("Usage: /pay <name> <amount>"));
		// A non-numeric amount prints only the usage line; assertEquals proves that nothing else
		// is sent.
		assertEquals("[to Steve] §a[MiniEconomy]§r Usage: /pay <name> <amount>\n", run("Steve: /pay Alex abc"));
		assertEquals(10, balance("Steve"));
		assertEquals(0, balance("Alex"));
		assertEquals("[to Steve] §a[MiniEconomy]§r Paid Alex $4.0!\n[to Alex] §a[MiniEconomy]§r Steve paid you $4.0!\n",
				run("Steve: /pay alex 4"));
		assertEquals(6, balance("Steve"));
		assertEquals(4, balance("Alex"));
	}

	@Test
	void admin() throws Exception {
		assertTrue(run("Steve: /economy set Steve 5").contains("You do not have permission"));
		assertTrue(run("Steve: /me").contains("Running MiniEconomy version 1.0 by ExampleDev"));
		// Setting 10 and then taking 15 gives -5, so take may push a balance below zero.
		run("Alex: /MiniEconomy set Steve 10", "economy take Steve 15");
		assertEquals(-5, balance("Steve"));
		assertTrue(run("me pay Steve 1").contains("Invalid arguments!"));
		assertTrue(run("me give Steve").contains("Invalid arguments!"));
	}

	@Test
	void configAndReset() throws Exception {
		assertEquals("default-balance: 0.0\nprefix: '&a[MiniEconomy]'\n", Files.readString(config()));
		Files.writeString(config(), "default-balance: 25\nprefix: '&a&A'\n");
		start();
		assertEquals("[to Steve] §a&A§r Your balance: 25.0\n", run("Steve: /balance"));
		// Give raises Alex to 30, and reset brings him back to the configured default of 25, not
		// to the 0 passed.
		run("me give Alex 5", "me reset Alex 0");
		assertEquals(25, balance("Alex"));
		assertTrue(Files.readString(config()).startsWith("default-balance: 25\n"));
	}

	@Test
	void savesOnStopAndLoadsOnStart() throws Exception {
		// The stub derives the UUID from the lower-cased name, so it is the same on the server
		// that start() creates later.
		UUID steve = Bukkit.getPlayer("Steve").getUniqueId();
		run("me set Steve 7", "stop");
		String saved = Files.readString(config());
		assertTrue(saved.contains(steve + ": 7.0") && saved.contains(Bukkit.getPlayer("Alex").getUniqueId() + ": 0.0"));
		start();
		assertEquals(7, MiniEconomy.getInstance().getBalance(steve));
	}

	@Test
	void savesOnceAfterFiveMinutes() throws Exception {
		run("me set Steve 7");
		// This runs 5999 ticks, one short of 6000, which is five minutes at 20 ticks a second, so
		// nothing is saved yet.
		for (int tick = 1; tick < 6000; tick++) {
			server.tick();
		}
		assertFalse(Files.readString(config()).contains("balances"));
		// Tick 6000 runs the delayed save, which writes Steve's 7.0.
		server.tick();
		run("me set Steve 8");
		for (int tick = 0; tick < 6000; tick++) {
			server.tick();
		}
		// The second set and a further 6000 ticks leave 7.0 in the file, so no second save has
		// run.
		assertTrue(Files.readString(config()).contains(": 7.0"));
	}

	@Test
	void apiForOtherPlugins() throws Exception {
		MiniEconomy economy = MiniEconomy.getInstance();
		Player steve = Bukkit.getPlayer("Steve");
		UUID offline = UUID.randomUUID();
		economy.setBalance(steve, 2);
		economy.give(steve, 3);
		// A UUID that no player has starts at 0, becomes 1 here, then 2 on the next line.
		economy.give(offline, 1);
		economy.setBalance(offline, economy.getBalance(offline) + 1);
		assertEquals(5, economy.getBalance(steve.getUniqueId()));
		assertEquals(2, economy.getBalance(offline));
		assertTrue(run("Steve: /balance").contains("Your balance: 5.0"));
	}
}
