import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 3: "yes" at the tutorial prompt loads stage 10 straight away and plays it. */
public class TutorialTest {
    @Test
    public void tutorialPromptYesPlaysStageTen() {
        GameDriver.newGame(true);
        GameDriver.waitScene(0, 5);
        GameDriver.waitScene(3, 60);
        assertEquals(10, GameDriver.num("GameCanvas.stageIndex"));
        assertFalse(GameDriver.is("Actor.tutorialMode"));
        assertEquals(2, GameDriver.num("GameCanvas.currentMusic"));
    }
}
