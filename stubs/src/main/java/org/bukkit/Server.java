/* Stand-in for a Minecraft server, which no registry here serves: it loads the plugin that plugin.yml names, runs console lines and ticks. */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private static final Pattern SAID = Pattern.compile("(\\S+): */(.*)");
	/** Online players by lower-case name. */
	final Map<String, Player> players = new HashMap<>();
	private final PrintStream out;
	private final List<Command> commands = new ArrayList<>();
	/** Permission nodes that plugin.yml gives every player; operators have all. */
	private final Set<String> everyone = new HashSet<>();
	private final Set<String> ops = new HashSet<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final List<Task> tasks = new ArrayList<>();
	private final JavaPlugin plugin;
	private long ticks;

	private record Task(long due, Runnable run) {
	}

	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			out.println(message);
		}

		public boolean hasPermission(String node) {
			return true;
		}

		public String getName() {
			return "CONSOLE";
		}
	};

	private class OnlinePlayer implements Player {
		private final String name;

		OnlinePlayer(String name) {
			this.name = name;
		}

		public void sendMessage(String message) {
			out.println("[to " + name + "] " + message);
		}

		public boolean hasPermission(String node) {
			return ops.contains(name.toLowerCase(Locale.ROOT)) || everyone.contains(node);
		}

		public String getName() {
			return name;
		}

		/**
		 * Bukkit gives each player a UUID tied to their account; this one is hashed from the
		 * lower-cased name, so it ignores case and stays the same across servers.
		 */
		public UUID getUniqueId() {
			return UUID.nameUUIDFromBytes(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Creates the plugin that plugin.yml names, with its data in folder/plugins/NAME, and enables it. */
	@SuppressWarnings("unchecked")
	public Server(File folder, PrintStream out) throws ReflectiveOperationException {
		// Each new Server replaces the one that Bukkit.getPlayer reads, whereas Bukkit refuses to
		// set its server a second time.
		Bukkit.server = this;
		this.out = out;
		Map<String, Object> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		((Map<String, Map<String, Object>>) yml.get("commands"))
				.forEach((name, command) -> commands.add(new Command(name, (String) command.get("usage"))));
		((Map<String, Map<String, Object>>) yml.get("permissions")).forEach((node, permission) -> {
			if (Boolean.TRUE.equals(permission.get("default"))) {
				everyone.add(node);
			}
		});
		plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + yml.get("name")),
				new PluginDescriptionFile(String.valueOf(yml.get("version"))));
		plugin.onEnable();
	}

	/**
	 * Returns the server itself rather than a separate plugin manager, which is why registerEvents
	 * is defined here.
	 */
	public Server getPluginManager() {
		return this;
	}

	public Server getScheduler() {
		return this;
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	/**
	 * Ignores the plugin and returns no task id, unlike Bukkit's scheduler; a task runs only once
	 * tick() reaches its due tick.
	 */
	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.add(new Task(ticks + delay, task));
	}

	/** The command with this name or alias, ignoring case, or null. */
	public Command getPluginCommand(String label) {
		for (Command command : commands) {
			if (command.getName().equalsIgnoreCase(label)
					|| command.getAliases().stream().anyMatch(label::equalsIgnoreCase)) {
				return command;
			}
		}
		return null;
	}

	/** Advances one tick and runs the tasks that fall due. */
	public void tick() {
		ticks++;
		for (Task task : List.copyOf(tasks)) {
			if (task.due <= ticks && tasks.remove(task)) {
				task.run.run();
			}
		}
	}

	/** Runs one console line; false once it was "stop". */
	public boolean line(String line) throws ReflectiveOperationException {
		line = line.trim();
		String[] words = line.split(" +", 2);
		Matcher said = SAID.matcher(line);
		if (line.equals("stop")) {
			plugin.onDisable();
			return false;
		} else if (words[0].equals("join") && words.length == 2) {
			Player player = new OnlinePlayer(words[1]);
			players.put(words[1].toLowerCase(Locale.ROOT), player);
			PlayerJoinEvent event = new PlayerJoinEvent(player);
			for (Listener listener : listeners) {
				for (Method method : listener.getClass().getMethods()) {
					if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
						method.invoke(listener, event);
					}
				}
			}
		} else if (words[0].equals("op") && words.length == 2) {
			ops.add(words[1].toLowerCase(Locale.ROOT));
		} else if (said.matches()) {
			Player player = players.get(said.group(1).toLowerCase(Locale.ROOT));
			if (player == null) {
				out.println(said.group(1) + " is not online");
			} else {
				dispatch(player, said.group(2));
			}
		} else if (!line.isEmpty()) {
			dispatch(console, line.replaceFirst("^/", ""));
		}
		return true;
	}

	private void dispatch(CommandSender sender, String line) {
		String[] words = line.split(" +");
		Command command = getPluginCommand(words[0]);
		if (command == null) {
			sender.sendMessage("Unknown command: " + words[0]);
			return;
		}
		try {
			if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
				sender.sendMessage(command.getUsage());
			}
		} catch (RuntimeException e) {
			System.err.println(e);
			sender.sendMessage("An internal error occurred while attempting to perform this command");
		}
	}

	/** Runs in the current folder: console lines from standard input, 20 ticks a second. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				lines.add(in.nextLine());
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		long start = System.nanoTime();
		for (String line = null; line == null || server.line(line); line = lines.poll(50, TimeUnit.MILLISECONDS)) {
			while (server.ticks < (System.nanoTime() - start) / 50_000_000) {
				server.tick();
			}
		}
	}
}
