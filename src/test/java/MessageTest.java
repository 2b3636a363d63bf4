/*
 * Runs main menu item 15 from start to end, with the sms.record property naming the file the test
 * reads back. A score of 4321 and stage 3 are stored in slot B, and then the menu moves right
 * until item 15 is shown. Each round opens the message screen with openMessage and either confirms
 * or goes back. Each record line is a number and a text separated by a tab, and both are checked
 * against lines of the message pack's text files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Main menu item 15: the score message, sent through the SMS centre stand-in, whose record file
 * the test reads.
 */
public class MessageTest {

    private final File record = new File("target", "sms-test-record.txt");

    @Test
    public void confirmSendsOneMessageBackSendsNoneAndAFailedSendLeavesTheMessageOpen()
            throws IOException {
        // Removing any old record makes sent() count only this run's messages.
        record.delete();
        System.setProperty("sms.record", record.getPath());
        Emulator.start();
        Emulator.waitForMainMenu();
        // the saved run: its score and its stage
        GameCanvas.setIntSlotB(0, 4321);
        // Stage 3 shows up as "03" in the sent text.
        GameCanvas.setByteSlotB(2, 3);
        while (Emulator.shownItem() != 15) {
            Emulator.press(-4);
        }

        openMessage();
        Emulator.press(-5);
        waitForMainMenu();
        List<String> sent = sent();
        assertEquals(1, sent.size());
        String[] number = lines(1);
        String[] message = lines(0);
        String[] parts = sent.get(0).split("\t");
        assertEquals(number[1], parts[0]);
        String text = parts[1];
        assertTrue(text, text.startsWith(number[0] + " " + message[2] + " " + message[5] + " "));
        assertTrue(text, text.contains(" 4321 " + message[3] + " 03 " + message[5]));

        openMessage();
        // Back closes the screen without sending, so the count stays 1.
        Emulator.press(-7);
        waitForMainMenu();
        assertEquals(1, sent().size());

        // a record that cannot be written: the message centre takes nothing
        System.setProperty("sms.record", new File("target").getPath());
        openMessage();
        Emulator.press(-5);
        // Waiting past two more frames gives the failed send time to finish before checking that
        // menu state 4, the message screen, is still open.
        final int frame = Resources.frames;
        Emulator.waitFor("two more frames", 5000, new Emulator.Condition() {
            public boolean holds() {
                return Resources.frames > frame + 2;
            }
        });
        assertEquals(4, GameCanvas.menuState);
        assertEquals(1, sent().size());
        Emulator.press(-7);
        waitForMainMenu();
    }

    // item 15 is shown: select shows the loading bar, then the message screen
    private static void openMessage() {
        // The loading bar has to be seen first, so that menu state 4 left over from an earlier
        // round cannot pass the second wait.
        Emulator.press(-5);
        Emulator.waitFor("the loading bar", 5000, new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.loading;
            }
        });
        Emulator.waitFor("the message screen", 10000, new Emulator.Condition() {
            public boolean holds() {
                return !GameCanvas.loading && GameCanvas.menuState == 4;
            }
        });
    }

    private static void waitForMainMenu() {
        Emulator.waitFor("the main menu", 5000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.inMainMenu() && Emulator.shownItem() == 15;
            }
        });
    }

    /**
     * A missing record file means nothing has been sent yet.
     */
    private List<String> sent() throws IOException {
        return record.exists() ? Files.readAllLines(record.toPath(), StandardCharsets.UTF_8)
                : Collections.<String>emptyList();
    }

    // the lines of text i of the message pack
    private static String[] lines(int i) throws IOException {
        // The path is relative to the working directory, and the text is split on "\n".
        return new String(Files.readAllBytes(new File("src/main/resources/s.pak/" + i + ".txt")
                .toPath()), StandardCharsets.UTF_8).split("\n");
    }
}
