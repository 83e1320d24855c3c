/*
 * Starts the game and checks that the title load filled the item and skill tables; then, on the
 * main menu, checks that the cursor steps down by one and wraps over six entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The start job: logo, loading, sound prompt, title banner, main menu and its cursor. */
public class StartTest {
    @Test
    public void startReachesTheMainMenuAndTheCursorMovesOverItsSixEntries() {
        GameCanvas canvas = GameHarness.start();
        assertNotNull("the title load fills the item table", ItemTable.equipment);
        assertNotNull("the title load fills the skill table", SpeciesData.entries);
        GameHarness.toMainMenu();
        GameMenu menu = canvas.gameMenu;
        assertSame(menu, canvas.currentScreen);
        int first = menu.cursor;
        GameHarness.press(GameHarness.DOWN);
        // Starting at 0, one DOWN gives 1; six UP presses then come back to 1 again.
        assertEquals((first + 1) % 6, menu.cursor);
        for (int i = 0; i < 6; i++) {
            GameHarness.press(GameHarness.UP);
        }
        assertEquals("six steps up wrap round to the same entry", (first + 1) % 6, menu.cursor);
    }
}
