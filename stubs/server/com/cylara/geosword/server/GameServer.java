/*
 * STAND-IN for the game's online server, which can't be had. It is not part of the program: tests
 * and the README start run it so that common.UploadService has a server to talk to.
 * A plain HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1:80 that keeps its state in memory
 * (users, games, players with one 16-ship fleet each, research, AI values, battles and their
 * uploaded replay files) and answers the requests listed in protocol.md from that state only.
 */
package com.cylara.geosword.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer
{
	public static final int PORT = 80;
	private static final String BASE = "/convergence/game_php_pg_server2/";
	private static final String REPLAYS = "/convergence/battle_replays/";
	private static final int MAXGAMES = 20; // games one user may create
	private static final long RESEARCHMS = 60000; // one research point per minute on the chosen line

	// ship types 1 capital, 2 cruiser, 3 bomber, 4 fighter (index 0 unused)
	private static final String[] TYPENAME = {"", "Capital Ship", "Cruiser", "Bomber", "Fighter"};
	private static final int[] SIZETYPE = {0, 16, 12, 2, 1};
	private static final float[] MAXVEL = {0, 1.75f, 2f, 3f, 4f};
	private static final float[] MINVEL = {0, 1.5f, 1.5f, 2.5f, 2.5f};
	private static final float[] MAXACC = {0, 0.008f, 0.01f, 0.103125f, 0.1875f};
	private static final float[] MINACC = {0, 0.004f, 0.005f, 0.009375f, 0.028125f};
	private static final int[] FULLHP = {0, 7500, 3000, 150, 50};
	private static final int[] BUILDTIME = {0, 675, 563, 375, 300}; // seconds to rebuild a lost ship
	private static final int[] RADIUS = {0, 350, 250, 30, 20};
	private static final int CPUTIME = 200;
	// weapon mounts per type: x, y, z, 0 = the team's main weapon / 1 = its second weapon
	private static final float[][][] MOUNTS = {
		{},
		{{20, 20, 20, 0}, {-20, 20, 20, 0}, {20, -2, 40, 0}, {-20, -2, 40, 0}, {40, -5, 0, 0}, {-40, -5, 0, 0}, {0, -10, 90, 1}},
		{{16, -2, 24, 0}, {-16, -2, 24, 0}, {10, 8, 14, 0}, {-10, 8, 14, 0}, {0, -1, 33, 1}},
		{{5, -1, 4, 0}, {-5, -1, 4, 0}, {0, -2, 1, 1}},
		{{4, -1, 6, 0}, {-4, -1, 6, 0}}};
	// weapons: name, mintargetingdot, damage, cooldown, ammo, powerdrain, locktime, lifetime, beam, missile, guided, weapontype
	private static final Object[][] WEAPONS = {
		{"Laser", 0.7f, 4f, 3, 0, 1, 0, 40, 0, 0, 0, 1},
		{"Beam", 0.75f, 10f, 0, 0, 3, 0, 1, 1, 0, 0, 2},
		{"Missile", 0.5f, 5f, 5, 100, 2, 0, 20, 0, 1, 1, 3},
		{"Torpedo", 0.75f, 22f, 22, 0, 15, 0, 20, 0, 0, 0, 4},
		{"Flak", 0.73f, 8f, 4, 0, 4, 2, 37, 0, 0, 0, 6}};
	// per team 1-5: weapon index of the main and of the second weapon
	private static final int[][] TEAMWEAPONS = {{}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {4, 1}};
	private static final String[] AILABELS = {"Bigger Targets", "Close Range", "Mid Range", "Target Focus",
		"Dead Ahead", "Ahead", "Behind", "Attackers", "Damaged", "Crippled", "Closing In", "Capital Threats",
		"Long Range", "Faster", "Agile", "Aces"};

	private static GameServer running = null;
	private static int nextid = 1; // one counter for game, player, fleet, ship ids over the JVM's life

	private static class User { String name, pass, callsign; }
	private static class Game { int id, numteams; String name, key; User creator; long endsat; int[] planets = new int[10]; }
	private static class Ship { int id, slot, type, hp; long lostat; int[] ai = new int[16]; Player owner; }
	private static class Player
	{
		int id, fleetid, team, rid = -1; User user; Game game; long since;
		int[] research = new int[4]; Ship[] ships = new Ship[16];
	}
	private static class Battle { Player att, def; String rs, file; long time; }

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, User> users = new HashMap<>();
	private final Map<Integer, Game> games = new HashMap<>();
	private final Map<Integer, Player> players = new HashMap<>();
	private final Map<Integer, Player> fleets = new HashMap<>();
	private final Map<Integer, Ship> ships = new HashMap<>();
	private final List<Battle> battles = new ArrayList<>();
	private final Map<String, byte[]> replays = new HashMap<>();
	private final Random random = new Random();

	private GameServer() throws IOException
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "GameServer"); t.setDaemon(true); return t; });
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the server on 127.0.0.1:80 with empty state, or returns the one already running. */
	public static synchronized GameServer start()
	{
		if (running == null)
		{
			try
			{
				running = new GameServer();
			}
			catch (IOException e)
			{
				throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
			}
		}
		return running;
	}

	/** Stops the running server (if any); the next start() begins with empty state. */
	public static synchronized void stop()
	{
		if (running != null)
		{
			running.http.stop(0);
			running.pool.shutdownNow();
			running = null;
		}
	}

	public static void main(String[] args) throws InterruptedException
	{
		start();
		System.out.println("Game server stand-in listening on 127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] out;
			int status = 200;
			synchronized (this)
			{
				if (path.startsWith(REPLAYS))
				{
					out = replays.get(path.substring(REPLAYS.length()));
				}
				else
				{
					String a = answer(path, query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Content-Type"), body);
					out = a == null ? null : a.getBytes(StandardCharsets.UTF_8);
				}
			}
			if (out == null)
			{
				status = 404;
				out = new byte[0];
			}
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			if (out.length > 0)
			{
				ex.getResponseBody().write(out);
			}
		}
		finally
		{
			ex.close();
		}
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (pair.isEmpty() || eq == 0)
				{
					continue;
				}
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static int num(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	// names go into answers split on ':' and '|'
	private static String clean(String s)
	{
		return s.replace(':', '_').replace('|', '_');
	}

	private static synchronized int newid()
	{
		return nextid++;
	}

	// null = 404; "" = the empty answer the client takes as an error (or as "none" for data=13/47)
	private String answer(String path, Map<String, String> q, String ctype, byte[] body)
	{
		if (path.equals(BASE + "pg_alive.php"))
		{
			return "ALIVE";
		}
		boolean upload = path.equals(BASE + "pg_ep4_transfer.php");
		if (!upload && !path.equals(BASE + "pg_upload.php"))
		{
			return null;
		}
		String data = upload ? "upload" : q.getOrDefault("data", "");
		if (data.equals("6"))
		{
			return register(q);
		}
		User me = users.get(q.getOrDefault("encodedusername", ""));
		if (me != null && !me.pass.equals(q.getOrDefault("encodeduserpass", "")))
		{
			me = null;
		}
		if (data.equals("5"))
		{
			return me != null ? "success" : "fail";
		}
		if (me == null)
		{
			return "";
		}
		switch (data)
		{
			case "1": return newgame(me, q);
			case "2": return join(me, q);
			case "4": return enter(me, q);
			case "7": return mygames(me);
			case "8": return starmap(games.get(num(q.getOrDefault("gameid", ""))));
			case "9": return attack(me, q);
			case "12": return aivalues(me, num(q.getOrDefault("ID", "")));
			case "13": return targets(me, num(q.getOrDefault("ID", "")));
			case "14": return fleet(me, num(q.getOrDefault("ID", "")));
			case "18": return weapons(me, num(q.getOrDefault("ID", "")));
			case "19": return shipinfo(me, num(q.getOrDefault("ID", "")));
			case "22": return setai(me, q);
			case "44": return result(me, q);
			case "45": return research(me, num(q.getOrDefault("ID", "")));
			case "46": return setresearch(me, q);
			case "47": return battlelist(me, q);
			case "52": return callsigns(games.get(num(q.getOrDefault("GID", ""))));
			case "upload": return storereplay(me, q, ctype, body);
			default: return null;
		}
	}

	private String register(Map<String, String> q)
	{
		String name = q.getOrDefault("encodedusername", "");
		String pass = q.getOrDefault("encodeduserpass", "");
		String callsign = q.getOrDefault("encodedscreenname", "");
		if (name.isEmpty() || pass.isEmpty() || callsign.isEmpty() || users.containsKey(name))
		{
			return "false";
		}
		User u = new User();
		u.name = name;
		u.pass = pass;
		u.callsign = callsign;
		users.put(name, u);
		return "true";
	}

	private String newgame(User me, Map<String, String> q)
	{
		String name = q.getOrDefault("gamename", "");
		if (name.isEmpty())
		{
			return "";
		}
		int made = 0;
		for (Game g : games.values())
		{
			if (g.creator == me)
			{
				made++;
			}
		}
		if (made >= MAXGAMES)
		{
			return "many";
		}
		Game g = new Game();
		g.id = newid();
		g.name = name;
		g.creator = me;
		g.numteams = Math.max(1, Math.min(5, num(q.getOrDefault("numteams", "5"))));
		int days = num(q.getOrDefault("enddate", "7"));
		g.endsat = System.currentTimeMillis() + (days > 0 ? days : 7) * 86400000L;
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 6; i++)
		{
			key.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		}
		g.key = key.toString();
		// the map starts with every team on its two home planets
		for (int i = 0; i < 10; i++)
		{
			g.planets[i] = (i % 5) + 1;
		}
		games.put(g.id, g);
		return g.id + ":" + g.key;
	}

	private Player playerof(User u, Game g)
	{
		for (Player p : players.values())
		{
			if (p.user == u && p.game == g)
			{
				return p;
			}
		}
		return null;
	}

	private Player playeron(Game g, int team)
	{
		for (Player p : players.values())
		{
			if (p.game == g && p.team == team)
			{
				return p;
			}
		}
		return null;
	}

	private int planetsof(Game g, int team)
	{
		int n = 0;
		for (int t : g.planets)
		{
			if (t == team)
			{
				n++;
			}
		}
		return n;
	}

	private boolean full(Game g)
	{
		for (int t = 1; t <= g.numteams; t++)
		{
			if (playeron(g, t) == null)
			{
				return false;
			}
		}
		return true;
	}

	private String join(User me, Map<String, String> q)
	{
		String name = q.getOrDefault("gamename", "");
		String pass = q.getOrDefault("gamepassword", "");
		Game g = null;
		for (Game c : games.values())
		{
			if (c.name.equals(name) && c.key.equalsIgnoreCase(pass))
			{
				g = c;
			}
		}
		if (g == null)
		{
			return "badp";
		}
		if (playerof(me, g) != null)
		{
			return "here";
		}
		if (full(g))
		{
			return "full";
		}
		StringBuilder b = new StringBuilder("true");
		for (int t = 1; t <= 8; t++)
		{
			int planets = planetsof(g, t);
			b.append(playeron(g, t) == null ? 0 : 1).append('|').append(planets).append('|');
			b.append(planets > 0 ? planets * 10 : -10000).append('|').append(t <= g.numteams ? 1 : -1).append(':');
		}
		return b.append(g.id).toString();
	}

	private String enter(User me, Map<String, String> q)
	{
		Game g = games.get(num(q.getOrDefault("gameid", "")));
		int team = num(q.getOrDefault("teamid", ""));
		if (g == null)
		{
			return "";
		}
		if (System.currentTimeMillis() > g.endsat)
		{
			return "ende";
		}
		Player p = playerof(me, g);
		if (p != null && p.team == team)
		{
			return "true" + p.id;
		}
		if (p == null && full(g))
		{
			return "full";
		}
		if (p != null || team < 1 || team > g.numteams || playeron(g, team) != null)
		{
			StringBuilder b = new StringBuilder("X");
			for (int t = 1; t <= 5; t++)
			{
				b.append(t <= g.numteams && playeron(g, t) == null ? '1' : '0');
			}
			return b.toString();
		}
		p = new Player();
		p.id = newid();
		p.fleetid = newid();
		p.user = me;
		p.game = g;
		p.team = team;
		p.since = System.currentTimeMillis();
		for (int s = 0; s < 16; s++)
		{
			Ship sh = new Ship();
			sh.id = newid();
			sh.slot = s;
			sh.type = s == 0 ? 1 : s < 4 ? 2 : s < 8 ? 3 : 4;
			sh.hp = FULLHP[sh.type];
			sh.owner = p;
			Arrays.fill(sh.ai, 5);
			p.ships[s] = sh;
			ships.put(sh.id, sh);
		}
		players.put(p.id, p);
		fleets.put(p.fleetid, p);
		return "true" + p.id;
	}

	private String mygames(User me)
	{
		StringBuilder b = new StringBuilder();
		for (Player p : players.values())
		{
			if (p.user == me)
			{
				if (b.length() > 0)
				{
					b.append(':');
				}
				b.append(p.game.id).append('|').append(p.team).append('|').append(p.id).append('|');
				b.append(planetsof(p.game, p.team)).append('|').append(clean(p.game.name));
			}
		}
		return b.toString();
	}

	private String starmap(Game g)
	{
		if (g == null)
		{
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (int t : g.planets)
		{
			b.append(t);
		}
		return b.toString();
	}

	private Player mine(User me, int playerid)
	{
		Player p = players.get(playerid);
		return p != null && p.user == me ? p : null;
	}

	private Ship myship(User me, int shipid)
	{
		Ship s = ships.get(shipid);
		return s != null && s.owner.user == me ? s : null;
	}

	// research points of line i (0 mobility, 1 offense, 2 defense, 3 economy) including the running line
	private int points(Player p, int i)
	{
		return p.research[i] + (p.rid == i ? (int) ((System.currentTimeMillis() - p.since) / RESEARCHMS) : 0);
	}

	private long buildms(Player p, int type)
	{
		return (long) (BUILDTIME[type] * 1000L / (1f + points(p, 3) * 0.004f));
	}

	// a lost ship is rebuilt once its build time has passed
	private void update(Player p)
	{
		long now = System.currentTimeMillis();
		for (Ship s : p.ships)
		{
			if (s.hp <= 0 && now - s.lostat >= buildms(p, s.type))
			{
				s.hp = FULLHP[s.type];
				s.lostat = 0;
			}
		}
	}

	private float build(Ship s)
	{
		// two decimals, so the client never sees an exponent
		return s.hp > 0 ? 1f : (float) Math.floor(100.0 * (System.currentTimeMillis() - s.lostat) / buildms(s.owner, s.type)) / 100f;
	}

	private long buildleft(Ship s)
	{
		return s.hp > 0 ? 0 : (buildms(s.owner, s.type) - (System.currentTimeMillis() - s.lostat) + 999) / 1000;
	}

	private int ready(Player p)
	{
		update(p);
		int n = 0;
		for (Ship s : p.ships)
		{
			if (s.hp > 0)
			{
				n++;
			}
		}
		return n;
	}

	private String fleet(User me, int playerid)
	{
		Player p = mine(me, playerid);
		if (p == null)
		{
			return "";
		}
		update(p);
		StringBuilder b = new StringBuilder();
		for (Ship s : p.ships)
		{
			if (s.slot == 0)
			{
				b.append(p.fleetid).append('|').append(clean(p.user.callsign)).append(" Fleet|");
				for (Ship a : p.ships)
				{
					for (int v : a.ai)
					{
						b.append(v);
					}
				}
				b.append('|');
			}
			b.append(s.id).append('|').append(s.type).append('|').append(s.hp).append('|').append(build(s)).append('|');
			b.append(s.type - 1).append('|').append(buildleft(s)).append(':');
		}
		return b.toString(); // the last ':' is the trailing char the client drops
	}

	private String targets(User me, int playerid)
	{
		Player p = mine(me, playerid);
		if (p == null)
		{
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (Player e : players.values())
		{
			if (e.game == p.game && e.team != p.team)
			{
				if (b.length() > 0)
				{
					b.append(':');
				}
				b.append(e.team).append('|').append(ready(e)).append('|').append(e.fleetid);
			}
		}
		return b.toString();
	}

	private String callsigns(Game g)
	{
		StringBuilder b = new StringBuilder();
		for (Player p : players.values())
		{
			if (p.game == g)
			{
				b.append(clean(p.user.callsign)).append('|').append(p.team).append(':');
			}
		}
		return b.toString();
	}

	private String research(User me, int playerid)
	{
		Player p = mine(me, playerid);
		if (p == null)
		{
			return "";
		}
		return p.rid + ":" + points(p, 0) + ":" + points(p, 1) + ":" + points(p, 2) + ":" + points(p, 3);
	}

	private String setresearch(User me, Map<String, String> q)
	{
		Player p = mine(me, num(q.getOrDefault("PID", "")));
		String rid = q.getOrDefault("RID", "");
		if (p == null)
		{
			return "";
		}
		if (rid.length() != 1 || Character.digit(rid.charAt(0), 16) < 0)
		{
			return "-1";
		}
		if (p.rid >= 0 && p.rid < 4)
		{
			p.research[p.rid] = points(p, p.rid);
		}
		p.rid = Character.digit(rid.charAt(0), 16);
		p.since = System.currentTimeMillis();
		return Integer.toString(p.rid);
	}

	private String shipinfo(User me, int shipid)
	{
		Ship s = myship(me, shipid);
		if (s == null)
		{
			return "";
		}
		update(s.owner);
		int t = s.type;
		return "progress=" + build(s) + ";aigroupid=" + (t - 1) + ";name=" + TYPENAME[t] + ";sizetype=" + SIZETYPE[t]
			+ ";defaulthp=" + (float) FULLHP[t] + ";defaultbuildtime=" + BUILDTIME[t] + ";maxvelocity=" + MAXVEL[t]
			+ ";minvelocity=" + MINVEL[t] + ";maxacceleration=" + MAXACC[t] + ";minacceleration=" + MINACC[t] + ";";
	}

	private Object[] weapon(Ship s, float[] mount)
	{
		return WEAPONS[TEAMWEAPONS[s.owner.team][(int) mount[3]]];
	}

	private String weapons(User me, int shipid)
	{
		Ship s = myship(me, shipid);
		if (s == null)
		{
			return "";
		}
		StringBuilder b = new StringBuilder();
		float[][] mounts = MOUNTS[s.type];
		for (int i = 0; i < mounts.length; i++)
		{
			Object[] w = weapon(s, mounts[i]);
			if (i > 0)
			{
				b.append(':');
			}
			// 0 mount, 1 ship, 2 name, 3-5 position, 6-8 direction, 9 hp, 10 arc, 11 type,
			// 12 damage, 13 cooldown, 14 ammo, 15 power drain, 16 lock time, 17 lifetime
			b.append(i).append('|').append(s.id).append('|').append(w[0]).append('|');
			b.append(fmt(mounts[i][0])).append('|').append(fmt(mounts[i][1])).append('|').append(fmt(mounts[i][2])).append("|0|0|1|100|");
			b.append(w[1]).append('|').append(w[11]).append('|').append(fmt((Float) w[2])).append('|').append(w[3]).append('|');
			b.append(w[4]).append('|').append(w[5]).append('|').append(w[6]).append('|').append(w[7]);
		}
		return b.toString();
	}

	private String aivalues(User me, int shipid)
	{
		Ship s = myship(me, shipid);
		if (s == null)
		{
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 16; i++)
		{
			if (i > 0)
			{
				b.append(':');
			}
			// 0 ship, 1 index, 2 label, 3 ai group, 4 min, 5 max, 6 value
			b.append(s.id).append('|').append(i).append('|').append(AILABELS[i]).append('|').append(s.type - 1).append("|0|9|").append(s.ai[i]);
		}
		return b.toString();
	}

	// the AI screen edits a ship group: the value goes to every ship of the group in that fleet
	private String setai(User me, Map<String, String> q)
	{
		Ship s = myship(me, num(q.getOrDefault("sid", "")));
		int index = num(q.getOrDefault("geindex", ""));
		int value = num(q.getOrDefault("valint", ""));
		if (s == null || s.owner.id != num(q.getOrDefault("pid", "")) || index < 0 || index > 15 || value < 0 || value > 9)
		{
			return "F";
		}
		for (Ship o : s.owner.ships)
		{
			if (o.type == s.type)
			{
				o.ai[index] = value;
			}
		}
		return "T";
	}

	private static String fmt(float f)
	{
		return f == (int) f ? Integer.toString((int) f) : Float.toString(f);
	}

	// one ship record in the layout common.Simulator.readfrominput parses
	private String record(Ship s)
	{
		Player p = s.owner;
		int t = s.type;
		float mob = 1f + points(p, 0) * 0.0035f;
		float off = 1f + points(p, 1) * 0.025f;
		float def = 1f + points(p, 2) * 0.0325f;
		StringBuilder b = new StringBuilder();
		b.append(s.slot).append('|').append(t).append('|').append((int) (s.hp * def)).append('|').append(p.team).append('|');
		b.append(SIZETYPE[t]).append('|').append(fmt(MAXVEL[t] * mob)).append('|').append(fmt(MINVEL[t] * mob)).append('|');
		b.append(fmt(MAXACC[t])).append('|').append(fmt(MINACC[t])).append('|').append((int) (FULLHP[t] * def)).append('|');
		b.append(BUILDTIME[t]).append('|').append(t - 1).append('|').append(CPUTIME).append('|');
		for (int v : s.ai)
		{
			b.append(v).append('|');
		}
		b.append(MOUNTS[t].length).append('|');
		for (float[] m : MOUNTS[t])
		{
			Object[] w = weapon(s, m);
			// position, direction, hp, arc, damage, cooldown twice, ammo limit and left, drain,
			// lock time and counter, lifetime, beam, missile, guided, turn rate, muzzle speed, range, type
			b.append(fmt(m[0])).append('|').append(fmt(m[1])).append('|').append(fmt(m[2])).append("|0|0|1|100|");
			b.append(w[1]).append('|').append(fmt((Float) w[2] * off)).append('|').append(w[3]).append('|').append(w[3]).append('|');
			b.append(w[4]).append('|').append(w[4]).append('|').append(w[5]).append('|').append(w[6]).append('|').append(w[6]).append('|');
			b.append(w[7]).append('|').append(w[8]).append('|').append(w[9]).append('|').append(w[10]).append("|0.02|15|800|");
			b.append(w[11]).append('|');
		}
		b.append(RADIUS[t]).append('|').append(t == 1 ? 1 : 0).append("|0|ZZ");
		return b.toString();
	}

	private String attack(User me, Map<String, String> q)
	{
		Player a = fleets.get(num(q.getOrDefault("FA", "")));
		Player d = fleets.get(num(q.getOrDefault("FD", "")));
		if (a == null || d == null || a.user != me || a.game != d.game || a.team == d.team)
		{
			return "";
		}
		if (ready(a) == 0)
		{
			return "A0";
		}
		if (ready(d) == 0)
		{
			return "D0";
		}
		StringBuilder b = new StringBuilder();
		for (Player p : new Player[] {a, d})
		{
			for (Ship s : p.ships)
			{
				if (b.length() > 0)
				{
					b.append(':');
				}
				b.append(record(s));
			}
		}
		return b.toString();
	}

	// RS: winner team, then per ship slot team, type, kills (2 digits), alive; then planet x and y
	private String result(User me, Map<String, String> q)
	{
		Player a = fleets.get(num(q.getOrDefault("FA", "")));
		Player d = fleets.get(num(q.getOrDefault("FD", "")));
		String rs = q.getOrDefault("RS", "");
		if (a == null || d == null || a.user != me || a.game != d.game || !rs.matches("[0-9]{161}(-?[0-9])*"))
		{
			return "";
		}
		update(a);
		update(d);
		long now = System.currentTimeMillis();
		for (int s = 0; s < 32; s++)
		{
			Ship sh = (s < 16 ? a : d).ships[s % 16];
			if (rs.charAt(1 + 5 * s + 4) == '0' && sh.hp > 0)
			{
				sh.hp = 0;
				sh.lostat = now;
			}
		}
		String xy = rs.substring(161);
		if (rs.charAt(0) - '0' == a.team && xy.length() == 2)
		{
			int planet = xy.charAt(0) - '0';
			if (a.game.planets[planet] == d.team)
			{
				a.game.planets[planet] = a.team;
			}
		}
		Battle bt = new Battle();
		bt.att = a;
		bt.def = d;
		bt.rs = rs;
		bt.time = now;
		battles.add(bt);
		return "T";
	}

	private String storereplay(User me, Map<String, String> q, String ctype, byte[] body)
	{
		String rs = q.getOrDefault("RS", "");
		Battle bt = null;
		for (Battle c : battles)
		{
			if (c.file == null && c.att.user == me && c.att.fleetid == num(q.getOrDefault("FA", ""))
				&& c.def.fleetid == num(q.getOrDefault("FD", "")) && c.rs.equals(rs))
			{
				bt = c;
			}
		}
		String file = null;
		byte[] bytes = null;
		int b = ctype == null ? -1 : ctype.indexOf("boundary=");
		if (b >= 0)
		{
			String boundary = ctype.substring(b + 9).split(";")[0].replace("\"", "").trim();
			String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
			String delim = "--" + boundary;
			int at = text.indexOf(delim);
			while (at >= 0 && file == null)
			{
				int next = text.indexOf("\r\n" + delim, at + delim.length());
				int head = text.indexOf("\r\n\r\n", at);
				if (next < 0 || head < 0 || head > next)
				{
					break;
				}
				String headers = text.substring(at, head);
				int fn = headers.indexOf("filename=\"");
				if (headers.contains("name=\"file\"") && fn >= 0)
				{
					file = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
					file = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
					bytes = text.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1);
				}
				at = next + 2;
			}
		}
		if (bt == null || file == null || file.isEmpty() || file.startsWith(".") || !file.equals(clean(file)))
		{
			return "F";
		}
		bt.file = file;
		replays.put(file, bytes);
		return "T";
	}

	private String battlelist(User me, Map<String, String> q)
	{
		Player p = mine(me, num(q.getOrDefault("PID", "")));
		if (p == null || p.game.id != num(q.getOrDefault("GID", "")))
		{
			return "";
		}
		SimpleDateFormat day = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
		StringBuilder b = new StringBuilder();
		for (Battle bt : battles)
		{
			if (bt.file != null && (bt.att == p || bt.def == p))
			{
				if (b.length() > 0)
				{
					b.append('|');
				}
				b.append(bt.file).append(':').append(clean(bt.att.user.callsign)).append(" fought ");
				b.append(clean(bt.def.user.callsign)).append(" on ").append(day.format(new Date(bt.time)));
			}
		}
		return b.toString();
	}
}
