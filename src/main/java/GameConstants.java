/**
 * Shared constants: screen, map and tile sizes; team ids with per-team colours, names and sprite
 * files; laps per level; and trigger type ids that index triggerClassNames. TriggerManager picks
 * them up by implementing the interface.
 */
interface GameConstants {

	public static final int SCREEN_HEIGHT_LARGE = 110;

	public static final int TILE_SIZE_HALF = 13;

	public static final double STEER_FACTOR = 0.125;

	// --- Screen ---
	public static final int SCREEN_WIDTH = 320;
	public static final int SCREEN_HEIGHT = 224;

	// --- Map system ---
	public static final int TRIGGER_SCAN_LIMIT = 50;
	public static final int MAP_SIZE = 256;
	public static final int MAX_PLAYERS_SHORT = 4;
	public static final int TILE_SIZE = 32;

	// --- Team identifiers ---
	public static final int TEAM_RED = 0;
	public static final int TEAM_YELLOW = 1;
	public static final int TEAM_BLUE = 2;
	public static final int TEAM_GREEN = 3;
	public static final int TEAM_CRISPY = 4;

	/**
	 * Colours are 0xRRGGBB, one per team id in TEAM_ order.
	 */
	public static final int[] teamColors = new int[] {
			0xFF4040, 0xFFFF40, 0x4040FF, 0x40FF40, 0xFFA040
	};

	/**
	 * Display names in the same team-id order.
	 */
	public static final String[] teamNames = new String[] {
			"Rød", "Gul", "Blå", "Grøn", "Crispy"
	};

	/**
	 * Sprite file names indexed by team id.
	 */
	public static final String[] teamSprites = new String[] {
			"redcart.sprite", "yellowcart.sprite", "bluecart.sprite",
			"greencart.sprite", "crispycart.sprite"
	};

	/**
	 * Level 1 has 3 laps, the others 7.
	 */
	public static final int[] levelLaps = new int[] {
			3, 7, 7, 7, 7
	};

	// Trigger types
	public static final String[] triggerClassNames = new String[] {
			"-- Unused --", "StartRed", "StartYellow", "StartBlue",
			"StartGreen", "StartCrispy", "-RestartRed", "-RestartYellow",
			"-RestartBlue", "-RestartGreen", "-RestartCrispy", "RouteStart",
			"-RouteNode", "StartLights", "TirePos", "OilspillPos", "Nitro"
	};

	// Trigger type ID constants (indices into the triggerClassNames array)
	public static final int TRIGGER_START_RED = 1;
	/**
	 * Each start id is its team id plus one, and each restart id is its team id plus six.
	 */
	public static final int TRIGGER_START_YELLOW = 2;
	public static final int TRIGGER_START_BLUE = 3;
	public static final int TRIGGER_START_GREEN = 4;
	public static final int TRIGGER_START_CRISPY = 5;
	/**
	 * Restart and route-node names begin with '-', so TriggerManager.loadTriggers builds no object
	 * for them.
	 */
	public static final int TRIGGER_RESTART_RED = 6;
	public static final int TRIGGER_RESTART_YELLOW = 7;
	public static final int TRIGGER_RESTART_BLUE = 8;
	public static final int TRIGGER_RESTART_GREEN = 9;
	public static final int TRIGGER_RESTART_CRISPY = 10;
	public static final int TRIGGER_ROUTE_START = 11;
	public static final int TRIGGER_ROUTE_NODE = 12;
	public static final int TRIGGER_START_LIGHTS = 13;
	public static final int TRIGGER_TIRE_POS = 14;
	public static final int TRIGGER_OILSPILL_POS = 15;
	public static final int TRIGGER_NITRO = 16;
	/**
	 * 17 lies past the end of triggerClassNames, so loadTriggers skips entries of this type.
	 */
	public static final int TRIGGER_UNUSED_17 = 17;

}
