/*
 * Drives a MahJongg through its AWT components by dispatching events straight to them and reading
 * their fields, then checks the board, clock, outlines, banners and the scores the server records.
 * The codebase folder is laid out once per class, while each test gets its own server on a free
 * port and a new host, and close tears both down. Helpers map board cells to canvas pixels: press
 * aims at x*18+z*4+5, y*26+30-z*4, and outlined and pixel read offscreenImage. A tile is listed as
 * {x, y, z, type} from the cell of canvas.board that holds a type of zero or more.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.*;

/**
 * The jobs of the game, then the rules they rest on, each on a MahJongg started by the host
 * stand-in. The codebase is the shipped one with src/test/resources/codebase laid over it: its
 * boards.txt offers the layouts basic and small (six tiles in rows 0 and 2, columns 0, 2 and 4).
 */
public class MahJonggTest {
    static File codebase;
    CodebaseServer server;
    AppletHost host;
    MahJongg game;
    MahCanvas canvas;

    @BeforeClass
    public static void layCodebase() throws Exception {
        // The shipped codebase is copied first and the test resources second, so REPLACE_EXISTING
        // lets the test boards.txt overwrite the shipped one.
        codebase = Files.createTempDirectory("codebase").toFile();
        for (String from : new String[] {"codebase", "src/test/resources/codebase"}) {
            try (Stream<Path> files = Files.walk(Paths.get(from))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    // Files.walk yields each directory before its contents, so folders exist
                    // before files are copied into them.
                    Path to = codebase.toPath().resolve(Paths.get(from).relativize(file).toString());
                    if (Files.isDirectory(file))
                        Files.createDirectories(to);
                    else
                        Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets each test take whatever port is free, so servers of earlier tests never
        // clash.
        server = new CodebaseServer(codebase, 0);
        host = new AppletHost(server.codeBase);
        game = host.applet;
        canvas = game.canvas1;
    }

    @After
    public void close() {
        // The applet is stopped and destroyed before its frame is disposed and the server stops
        // with no delay.
        game.stop();
        game.destroy();
        host.dispose();
        server.server.stop(0);
    }

    @Test
    public void mainMenuShowsTheLogoAndTheListsOfBoardsTxt() throws Exception {
        assertTrue(game.menuPanel.isVisible());
        assertFalse(game.gamePanel.isVisible());
        String lists = "";
        for (java.awt.List list : new java.awt.List[] {game.layoutList, game.tileList, game.symbolList, game.bgList})
            lists += String.join(",", list.getItems()) + ":" + list.getSelectedIndex() + " ";
        // Each list is rendered as its items, a colon and its selected index, so every list must
        // have its first entry selected.
        assertEquals("basic,small:0 plain:0 blank:0 green:0 ", lists);
        // The centre pixel of the 720x132 logo; waitFor is needed because the toolkit loads the
        // image in the background.
        int logo = ImageIO.read(new File(codebase, "logo.jpg")).getRGB(360, 66);
        BufferedImage shown = new BufferedImage(720, 132, BufferedImage.TYPE_INT_ARGB);
        waitFor(() -> {
            game.imageViewer1.paint(shown.getGraphics());
            return shown.getRGB(360, 66) == logo;
        });
    }

    @Test
    public void beginnersModeDealsTheBoardInPairsWithTheHelpShown() {
        play(game.playButton, 0);
        assertFalse(game.menuPanel.isVisible());
        int[] count = new int[42];
        // Every one of the 42 types must be dealt exactly twice, so each tile has a partner.
        for (int[] tile : tiles())
            count[tile[3]]++;
        for (int type = 0; type < 42; type++)
            assertEquals(2, count[type]);
        for (Component help : helpControls())
            assertTrue(help.isVisible());
        // The prefix accepts any time in the first ten seconds of play.
        waitFor(() -> game.timeLabel.getText().startsWith("Time: 0:00:0"));
    }

    @Test
    public void expertModeHidesTheHelpAndSendsAnExpertScore() {
        // Ticked before expert mode starts, to check that expert mode clears it.
        game.showMatchingCheckbox.setState(true);
        play(game.expertButton, 1);
        for (Component help : helpControls())
            assertFalse(help.isVisible());
        assertFalse(game.showMatchingCheckbox.getState());
        clearBoard();
        assertTrue(server.scores.get(0).contains("expert true"));
        click(game.menuButton);
        // Going back through the menu to the beginner's mode must show the help again.
        play(game.playButton, 1);
        for (Component help : helpControls())
            assertTrue(help.isVisible());
    }

    @Test
    public void pressingSelectsAFreeTileAndRemovesItWithItsMatch() throws Exception {
        play(game.playButton, 1);
        BufferedImage faces = ImageIO.read(new File(codebase, "tiles/plain.gif"));
        press(tileAt(2, 0, 0)); // blocked on both sides
        assertEquals(-1, canvas.xselect);
        press(tileAt(0, 0, 0));
        assertArrayEquals(new int[] {0, 0, 0}, selected());
        // The selected face is read 56 rows lower in plain.gif (84 against 28) than the unselected
        // face checked after the second press.
        assertEquals(faces.getRGB(20, 84) & 0xffffff, pixel(20, 44));
        press(tileAt(0, 0, 0));
        assertEquals(-1, canvas.xselect);
        assertEquals(faces.getRGB(20, 28) & 0xffffff, pixel(20, 44));
        int[][] pair = freePair();
        press(pair[0]);
        press(pair[1]);
        // cell%2 and cell/2 walk the four cells of the 2x2 tile, so cell 3 is (x+1, y+1); all must
        // be emptied to -1.
        for (int[] tile : pair)
            for (int cell = 0; cell < 4; cell++)
                assertEquals(-1, canvas.board[tile[0] + cell % 2][tile[1] + cell / 2][tile[2]]);
        assertEquals(4, tiles().size());
    }

    @Test
    public void newGameDealsTheLayoutAgainAndRestartsTheClock() throws Exception {
        play(game.playButton, 1);
        removeFreePair();
        // A tile is left selected so that new game must clear xselect.
        press(freeTiles().get(0));
        long started = game.cu.starter;
        // The sleep lets the clock's start time move on, so the later check can see it was reset.
        Thread.sleep(10);
        click(game.newGameButton);
        assertEquals(6, tiles().size());
        assertEquals(-1, canvas.xselect);
        assertTrue(game.cu.starter > started);
    }

    @Test
    public void showHintOutlinesOneMatchingPair() {
        play(game.playButton, 1);
        click(game.hintButton);
        ArrayList<int[]> outlined = new ArrayList<>();
        for (int[] tile : tiles())
            if (outlined(tile))
                outlined.add(tile);
        assertEquals(2, outlined.size());
        assertEquals(outlined.get(0)[3], outlined.get(1)[3]);
    }

    @Test
    public void availableTilesOutlinesEveryFreeTile() {
        play(game.playButton, 1);
        click(game.availableButton);
        for (int[] tile : tiles())
            assertEquals(canvas.tileSelectable(tile[0], tile[1], tile[2]), outlined(tile));
    }

    @Test
    public void showMatchingTilesOutlinesTheFreeTilesOfTheSelectedType() {
        play(game.playButton, 1);
        game.showMatchingCheckbox.setState(true);
        int[][] pair = freePair();
        press(pair[0]);
        for (int[] tile : tiles())
            assertEquals(Arrays.equals(tile, pair[1]), outlined(tile));
    }

    @Test
    public void undoPutsBackTheLastPairsWholeOneAfterTheOther() {
        play(game.playButton, 1);
        click(game.undoButton); // nothing to undo
        // deepToString snapshots the whole board, so undo must restore every cell, not just the
        // tile count.
        String dealt = Arrays.deepToString(canvas.board);
        removeFreePair();
        String afterOne = Arrays.deepToString(canvas.board);
        removeFreePair();
        click(game.undoButton);
        assertEquals(afterOne, Arrays.deepToString(canvas.board));
        click(game.undoButton);
        assertEquals(dealt, Arrays.deepToString(canvas.board));
    }

    @Test
    public void mainMenuPausesTheClockAndLoadsOnlyNewChoices() {
        play(game.playButton, 0);
        click(game.menuButton);
        assertTrue(game.menuPanel.isVisible());
        assertFalse(game.gamePanel.isVisible());
        assertTrue(game.cu.paused);
        play(game.playButton, 1);
        assertEquals(6, tiles().size());
        click(game.menuButton);
        canvas.layoutBoard[0][0] = canvas.layoutBoard[1][0]; // no tiles in row 0 unless read again
        play(game.playButton, 1);
        // Three tiles, not six, shows that choosing the same layout again dealt the altered
        // layoutBoard instead of rereading boards.txt.
        assertEquals(3, tiles().size());
    }

    @Test
    public void clockShowsTheTimeWhilePlayingUntilTheMenuOrDestroy() throws Exception {
        play(game.playButton, 1);
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so the label must read Time: 1:02:0
        // something.
        game.cu.starter -= 3725000;
        waitFor(() -> game.timeLabel.getText().startsWith("Time: 1:02:0"));
        click(game.menuButton);
        game.timeLabel.setText("paused");
        Thread.sleep(600);
        assertEquals("paused", game.timeLabel.getText());
        game.destroy();
        Thread.sleep(300);
        // Even after unpausing, the label must stay as set, so destroy has to end the clock's
        // updates, not merely pause them.
        game.cu.paused = false;
        Thread.sleep(600);
        assertEquals("paused", game.timeLabel.getText());
    }

    @Test
    public void clearedBoardCongratulatesAndSendsTheScoreOnce() {
        play(game.playButton, 1);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes the printed line reach the buffer before it is read; finally restores
        // System.out even if the board fails to clear.
        System.setOut(new PrintStream(printed, true));
        try {
            clearBoard();
            // Painting again puts the banner into offscreenImage, where pixel reads it.
            canvas.paintBG();
        } finally {
            System.setOut(out);
        }
        assertEquals(0xffffff, pixel(175, 190));
        assertTrue(game.cu.paused);
        assertEquals(1, server.scores.size());
        // The regex pins the order and wording of the recorded fields and allows any whole number
        // of seconds.
        assertTrue(server.scores.get(0).matches("board small, expert false, time \\d+ s"));
        assertTrue(printed.toString().contains("Score recorded: " + server.scores.get(0)));
    }

    @Test
    public void noMovesLeftShowsItsBanner() {
        play(game.playButton, 1);
        int type = 10;
        // Giving every free tile its own type, counting up from 10, leaves no free pair, which
        // calls for the no-moves banner.
        for (int[] tile : freeTiles())
            canvas.board[tile[0]][tile[1]][tile[2]] = type++;
        canvas.paintBG();
        assertEquals(0xffffff, pixel(125, 195));
    }

    // The rules the jobs rest on

    @Test
    public void aTileCoveredOrBlockedOnBothSidesIsNotSelectable() {
        play(game.playButton, 0);
        assertFalse(canvas.tileSelectable(14, 5, 0)); // under (14,5,1)
        assertFalse(canvas.tileSelectable(12, 3, 0)); // between (10,3,0) and (14,3,0)
        assertTrue(canvas.tileSelectable(10, 3, 0));
        assertTrue(canvas.tileSelectable(28, 3, 0));
        assertTrue(canvas.tileSelectable(14, 5, 1));
        assertTrue(canvas.tileSelectable(24, 9, 1));
        // With these tiles in place, (14,5,1) is blocked on both sides and (24,9,1) is half
        // covered.
        put(12, 4, 1); // half a row up, left of (14,5,1), which has (16,5,1) on its right
        put(25, 9, 2); // half over (24,9,1)
        assertFalse(canvas.tileSelectable(14, 5, 1));
        assertFalse(canvas.tileSelectable(24, 9, 1));
    }

    /**
     * Writes a tile of type 0 whose top-left cell holds the type and whose other three cells hold
     * -2.
     */
    void put(int x, int y, int z) {
        canvas.board[x][y][z] = 0;
        canvas.board[x + 1][y][z] = -2;
        canvas.board[x][y + 1][z] = -2;
        canvas.board[x + 1][y + 1][z] = -2;
    }

    @Test
    public void pressesAtTheBoardsEdgesPickTheTileThereOrNothing() {
        play(game.playButton, 1);
        // By press's formula, cell (0,0) of layer 0 starts at the top-left of the canvas, so (5,5)
        // lands in its upper half.
        pressAt(5, 5); // upper half of (0,0,0)
        assertArrayEquals(new int[] {0, 0, 0}, selected());
        // A press past the last cell hits no tile, and the selection must stay as it was.
        pressAt(700, 495); // right of column 36, below row 16
        assertArrayEquals(new int[] {0, 0, 0}, selected());
    }

    @Test
    public void matchesCountsEveryPairOfFreeTilesOfAType() {
        play(game.playButton, 1);
        // In the small layout the tiles in column 2 sit between columns 0 and 4, so four tiles are
        // free; with one type they make C(4,2) = 6 pairs.
        for (int[] tile : tiles())
            canvas.board[tile[0]][tile[1]][tile[2]] = 0;
        canvas.paintBG();
        assertEquals("Matches: 6", game.matchesLabel.getText());
    }

    @Test
    public void theScoreIsSentAgainAfterNewGame() {
        play(game.playButton, 1);
        clearBoard();
        click(game.newGameButton);
        clearBoard();
        // A second cleared board sends a second score, so new game resets the once-per-game rule.
        assertEquals(2, server.scores.size());
    }

    @Test
    public void loadBoardPastesEachTypesSymbolOverItsLayersFace() throws Exception {
        play(game.playButton, 1);
        // Five layers of 40x56 faces side by side, with the unpressed row above the pressed row.
        BufferedImage faces = new BufferedImage(200, 112, BufferedImage.TYPE_INT_ARGB);
        // Two rows of 21 symbols, one per type; each is a 20x20 square at (10,18) in its 40x56
        // cell, e.g. type 22 is at x 50, y 74 in colour 120.
        BufferedImage symbols = new BufferedImage(840, 112, BufferedImage.TYPE_INT_ARGB);
        for (int layer = 0; layer < 5; layer++)
            for (int pressed = 0; pressed < 2; pressed++)
                fill(faces, layer * 40, pressed * 56, 40, 56, face(layer, pressed));
        for (int type = 0; type < 42; type++)
            fill(symbols, type % 21 * 40 + 10, type / 21 * 56 + 18, 20, 20, 0xff000000 | type * 5 + 10);
        canvas.tileFaces = faces;
        canvas.symbols = symbols;
        canvas.loadBoard();
        int[] pixels = new int[40 * 56];
        for (int type = 0; type < 42; type++)
            for (int layer = 0; layer < 5; layer++)
                for (int pressed = 0; pressed < 2; pressed++) {
                    new PixelGrabber(canvas.renderedtiles[type][layer][pressed], 0, 0, 40, 56, pixels, 0, 40).grabPixels();
                    // Pixel (2,2) lies outside the symbol square, so it must still show the face.
                    assertEquals(face(layer, pressed), pixels[2 * 40 + 2]);
                    // Pixel (20,28) lies inside the square spanning 10 to 29 and 18 to 37, so it
                    // must show the symbol.
                    assertEquals(0xff000000 | type * 5 + 10, pixels[28 * 40 + 20]);
                }
    }

    static int face(int layer, int pressed) {
        // Red is (layer+1)*40 and green is (pressed+1)*100, so layer 4 pressed gives red 200,
        // green 200; multiplication binds before the shift.
        return 0xff000000 | (layer + 1) * 40 << 16 | (pressed + 1) * 100 << 8;
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, int argb) {
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++)
                image.setRGB(x + i, y + j, argb);
    }

    Component[] helpControls() {
        return new Component[] {game.hintButton, game.availableButton, game.matchesLabel, game.showMatchingCheckbox, game.showMatchingLabel, game.undoButton};
    }

    int[] selected() {
        return new int[] {canvas.xselect, canvas.yselect, canvas.zselect};
    }

    /** Presses a mode button with layout number layout chosen, and waits for the game screen. */
    void play(Component mode, int layout) {
        game.layoutList.select(layout);
        click(mode);
        waitFor(() -> game.gamePanel.isVisible() && !game.cu.paused);
    }

    static void click(Component button) {
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
    }

    void pressAt(int x, int y) {
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
    }

    /** Presses inside the top-left cell of the tile {x, y, z, type}. */
    void press(int[] tile) {
        // Each layer up shifts a tile 4 pixels right and 4 up, and the offsets of 5 and 30 keep
        // the press inside the top-left cell.
        pressAt(tile[0] * 18 + tile[2] * 4 + 5, tile[1] * 26 + 30 - tile[2] * 4);
    }

    int[] tileAt(int x, int y, int z) {
        return new int[] {x, y, z, canvas.board[x][y][z]};
    }

    /** Every tile on the board, as {x, y, z, type}. */
    ArrayList<int[]> tiles() {
        ArrayList<int[]> tiles = new ArrayList<>();
        // Scans the 5 layers, 17 rows and 37 columns the tests assume the board holds.
        for (int z = 0; z < 5; z++)
            for (int y = 0; y < 17; y++)
                for (int x = 0; x < 37; x++)
                    if (canvas.board[x][y][z] >= 0)
                        tiles.add(tileAt(x, y, z));
        return tiles;
    }

    ArrayList<int[]> freeTiles() {
        ArrayList<int[]> free = new ArrayList<>();
        for (int[] tile : tiles())
            if (canvas.tileSelectable(tile[0], tile[1], tile[2]))
                free.add(tile);
        return free;
    }

    int[][] freePair() {
        ArrayList<int[]> free = freeTiles();
        // Both loops run over the same list, so Arrays.equals skips pairing a tile with itself;
        // the first match in scan order wins.
        for (int[] a : free)
            for (int[] b : free)
                if (a[3] == b[3] && !Arrays.equals(a, b))
                    return new int[][] {a, b};
        // fail throws, so the null return is never reached.
        fail("no free pair");
        return null;
    }

    void removeFreePair() {
        int[][] pair = freePair();
        press(pair[0]);
        press(pair[1]);
    }

    void clearBoard() {
        // Each round removes a pair; if free tiles run out first, freePair fails the test instead
        // of looping forever.
        while (!tiles().isEmpty())
            removeFreePair();
    }

    int pixel(int x, int y) {
        // The alpha byte is masked off so comparisons use RGB only.
        return ((BufferedImage) canvas.offscreenImage).getRGB(x, y) & 0xffffff;
    }

    /** Whether the left edge of the tile carries the red outline of cheaterBox. */
    boolean outlined(int[] tile) {
        // For a layer 0 tile this reads x*18+4, y*26+41; each higher layer moves the point 4 right
        // and 4 up.
        return pixel(tile[0] * 18 + tile[2] * 4 + 4, tile[1] * 26 + (4 - tile[2]) * 4 + 25) == 0xff0000;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s; an interrupt becomes an AssertionError so the test
        // fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
