/**
 * Holds fixed integer tables and no code. scoreThresholds has six rows of five ascending values
 * starting at 0, and stageScores has six rows of four. timeBonuses and penalties have six entries
 * each, one per row of those tables. levelLayouts has twenty triples whose third value climbs from
 * 14 to 70. speedTable, pairTable and spawnTable have rows whose first columns rise steadily
 * (speedTable and pairTable by one, spawnTable by five).
 */
public final class Difficulty {
	public static final int[][] scoreThresholds = {
		{    0, 1000, 35000,  65000,  100000},
		{    0, 15000, 35000,  65000,  100000},
		{    0, 15000, 35000,  65000,  100000},
		{    0, 15000, 35000,  65000,  100000},
		{    0, 15000, 35000,  65000,  100000},
		{    0, 15000, 35000,  65000,  100000}
	};

	public static final int[][] stageScores = {
		{    0, 7000,  18000,  35000},
		{ 1000, 7000,  18000,  30000},
		{ 1000, 7000,  18000,  30000},
		{ 1000, 7000,  18000,  30000},
		{ 1000, 7000,  18000,  30000},
		{ 1000, 7000,  18000,  30000}
	};

	public static final int[][] levelLayouts = {
		{6, 6, 14}, {6, 6, 17}, {6, 6, 20}, {6, 6, 23}, {6, 8, 26},
		{6, 8, 29}, {8, 8, 30}, {8, 8, 33}, {8, 8, 36}, {8, 10, 39},
		{8,10, 42}, {8,10, 45}, {8,10, 48}, {10,10, 51}, {10,10, 54},
		{10,10, 57}, {10,12, 60}, {10,12, 63}, {12,12, 67}, {12,12, 70}
	};

	public static final int[] timeBonuses = {25, 5, 10, 15, 20, 25};

	public static final int[] penalties = {25, 10, 15, 20, 15, 15};

	public static final int[][] speedTable = {
		{3, 0}, {4, 5}, {5, 10}, {6, 15}, {7, 20},
		{8, 25}, {9, 30}, {10, 35}, {11, 40}, {12, 45}, {13, 50}
	};

	public static final int[][] spawnTable = {
		{0, 4, 10, 2}, {5, 4, 10, 3}, {10, 8, 16, 2},
		{15, 8, 16, 3}, {20, 12, 20, 2}, {25, 12, 20, 3},
		{30, 15, 25, 2}, {35, 15, 25, 3}, {40, 15, 25, 4}
	};

	public static final int[][] pairTable = {
		{3, 0}, {4, 4}, {5, 8}, {6, 12},
		{7, 16}, {8, 20}, {9, 24}
	};
}
