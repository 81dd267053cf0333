import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The local hall of fame after a city visit, and its table rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoresTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.boot();
	}

	static HighScores table() {
		HighScores scores = new HighScores();
		scores.init((GameMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet(), Game.canvas, Game.canvas);
		return scores;
	}

	static int[] rows(HighScores scores) {
		int[][][] s = (int[][][]) Game.field(HighScores.class, scores, "scores");
		return new int[] { s[0][0][0], s[0][1][0], s[0][2][0] };
	}

	@Test
	public void a_showsTheRankAndPopulationAfterACityVisit() {
		int population = Game.build();
		Game.command("Back");
		// a population of 0 does not beat the empty table
		String hint = population > 0 ? "You reached rank 1!" : "Not in the top 3 this time.";
		Game.waitForDialog(hint);
		assertEquals("City\n" + hint + "\n1.  " + population + "\n2.  0\n3.  0", Game.dialog());
		Game.command("OK");
		Game.waitForDialog("Play");
		assertEquals(Canvas.MENU, Game.canvasMode());
	}

	@Test
	public void b_ranksScoresAndKeepsTheTable() throws Exception {
		RecordStore.deleteRecordStore("HoF");
		HighScores scores = table();
		assertArrayEquals(new int[] { 0, 0, 0 }, rows(scores));
		assertEquals(1, scores.submitScore(0, new int[] { 50 }));
		assertEquals(2, scores.submitScore(0, new int[] { 30 }));
		// a tie ranks below the existing row
		assertEquals(3, scores.submitScore(0, new int[] { 30 }));
		assertArrayEquals(new int[] { 50, 30, 30 }, rows(scores));
		// not better than the third row: rank 4, table unchanged
		assertEquals(4, scores.submitScore(0, new int[] { 30 }));
		assertArrayEquals(new int[] { 50, 30, 30 }, rows(scores));
		// a better score pushes the lower rows down
		assertEquals(2, scores.submitScore(0, new int[] { 40 }));
		assertArrayEquals(new int[] { 50, 40, 30 }, rows(scores));
		// after a restart the record gives the same table
		assertArrayEquals(new int[] { 50, 40, 30 }, rows(table()));
	}
}
