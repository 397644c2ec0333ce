/*
 * Runs a tile-matching game as an applet with two screens, a menu and the game, swapped by
 * visibility. init builds every component, fills the four choice lists from boards.txt, wires the
 * shared listeners and starts the timer thread. Pressing Beginners Mode or Expert Mode sets which
 * helper controls are visible and starts run on a new thread. run loads the chosen layout and
 * images only when they differ from the names cached on canvas1, builds the board and shows the
 * game screen. Toolbar buttons then call canvas1 directly, mouse presses go to canvas1.clickTiles,
 * and counterUpdater writes the elapsed time into timeLabel.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import symantec.itools.multimedia.ImageViewer;

/**
 * The applet keeps two full-size panels in the same place: menuPanel is the menu and gamePanel is
 * the game. Screens are switched only by toggling their visibility, so each change must hide one
 * panel and show the other.
 */
public class MahJongg extends Applet implements Runnable {
    // Interface components
    Panel menuPanel = new Panel();
    Label copyrightLabel = new Label();
    Panel choicesPanel = new Panel();
    List layoutList = new List(4);
    Label layoutLabel = new Label();
    List tileList = new List(4);
    Label tileLabel = new Label();
    List symbolList = new List(4);
    Label symbolLabel = new Label();
    List bgList = new List(4);
    Label bgLabel = new Label();
    Button playButton = new Button();
    Button expertButton = new Button();
    /**
     * Covers the same area as choicesPanel, and run shows it in place of the choices while files
     * load.
     */
    Panel loadingPanel = new Panel();
    Label loadingLabel = new Label();
    Panel gamePanel = new Panel();
    Panel toolbarPanel = new Panel();
    Button newGameButton = new Button();
    Button hintButton = new Button();
    Button availableButton = new Button();
    Label matchesLabel = new Label();
    Label timeLabel = new Label();
    Checkbox showMatchingCheckbox = new Checkbox();
    Label showMatchingLabel = new Label();
    Button menuButton = new Button();
    Button undoButton = new Button();
    /**
     * Created in init rather than here, because its init needs this applet.
     */
    MahCanvas canvas1;
    /**
     * Created last in init, so destroy, the menu button, New Game and run all assume init has
     * finished.
     */
    counterUpdater cu;
    ImageViewer imageViewer1;
    /**
     * Set to false by Beginners Mode and to true by Expert Mode before each run starts.
     */
    boolean expertmode = false;
    /**
     * Cleared by New Game and at the start of each run.
     */
    boolean scoresent = false;

    public MahJongg() {
    }

    /**
     * A single instance serves all seven buttons. It dispatches by comparing the event source by
     * identity against the button fields, so a new button needs its own branch here as well as an
     * addActionListener call.
     */
    class SymAction implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == newGameButton)
                newGameButton_ActionPerformed(event);
            else if (object == hintButton)
                hintButton_ActionPerformed(event);
            else if (object == availableButton)
                availableButton_ActionPerformed(event);
            else if (object == playButton)
                playButton_ActionPerformed(event);
            else if (object == menuButton)
                menuButton_ActionPerformed(event);
            else if (object == undoButton)
                undoButton_ActionPerformed(event);
            else if (object == expertButton)
                expertButton_ActionPerformed(event);
        }
    }

    void newGameButton_ActionPerformed(ActionEvent event) {
        // Rebuilds the board from the layout and images already held by canvas1, so nothing is
        // reloaded from the server.
        canvas1.loadBoard();
        // All three selection coordinates go to -1 together, so no tile picked before New Game
        // stays selected on the new board.
        canvas1.xselect = -1;
        canvas1.yselect = -1;
        canvas1.zselect = -1;
        // The board is redrawn through paintBG before repaint asks for the screen update.
        canvas1.paintBG();
        canvas1.repaint();
        scoresent = false;
        // Restarts the clock from zero and unpauses it.
        cu.reset();
    }

    void hintButton_ActionPerformed(ActionEvent event) {
        // showHint is true only while this one paintBG runs, so the hint appears in that drawing
        // and later redraws omit it.
        canvas1.showHint = true;
        canvas1.paintBG();
        canvas1.showHint = false;
        canvas1.repaint();
    }

    void availableButton_ActionPerformed(ActionEvent event) {
        // Same pattern as the hint: the flag is on only while paintBG draws once.
        canvas1.showAvailable = true;
        canvas1.paintBG();
        canvas1.showAvailable = false;
        canvas1.repaint();
    }
    void menuButton_ActionPerformed(ActionEvent event) {
        // Main Menu only pauses the clock. The next Play or Expert start calls cu.reset, so the
        // time begins again at zero.
        gamePanel.setVisible(false);
        menuPanel.setVisible(true);
        cu.paused = true;
    }

    void undoButton_ActionPerformed(ActionEvent event) {
        canvas1.undo();
    }

    void expertButton_ActionPerformed(ActionEvent event) {
        // Expert Mode hides every helper control that Beginners Mode shows again.
        hintButton.setVisible(false);
        availableButton.setVisible(false);
        matchesLabel.setVisible(false);
        showMatchingCheckbox.setVisible(false);
        // The checkbox is also unchecked, so the matching-tile option cannot stay on while it is
        // hidden.
        showMatchingCheckbox.setState(false);
        showMatchingLabel.setVisible(false);
        undoButton.setVisible(false);
        expertmode = true;
        // Loading runs on its own thread so the event thread is not blocked while files are
        // fetched.
        new Thread(this).start();
    }

    public void destroy() {
        // The timer thread checks stop only after each 250 ms sleep, so it may make one more label
        // update before it exits.
        cu.stop = true;
    }

    public void init() {
        // Every container uses a null layout, so each component is placed only by the absolute
        // bounds set below.
        setLayout(null);
        setSize(720, 524);
        menuPanel.setLayout(null);
        add(menuPanel);
        menuPanel.setBackground(Color.black);
        menuPanel.setForeground(Color.white);
        menuPanel.setBounds(0, 0, 720, 524);
        copyrightLabel.setText("(C)2001 tilecorner.example -- All Rights Reserved.");
        copyrightLabel.setAlignment(Label.CENTER);
        menuPanel.add(copyrightLabel);
        copyrightLabel.setForeground(Color.blue);
        copyrightLabel.setFont(new Font("Serif", Font.BOLD, 12));
        copyrightLabel.setBounds(0, 492, 720, 24);
        choicesPanel.setLayout(null);
        menuPanel.add(choicesPanel);
        // Starts at y = 168, just below the logo, which occupies y = 36 to 168 (36 + 132).
        choicesPanel.setBounds(0, 168, 720, 324);
        layoutList.setBackground(Color.darkGray);
        layoutList.setForeground(Color.lightGray);
        layoutList.setFont(new Font("Dialog", Font.PLAIN, 12));
        choicesPanel.add(layoutList);
        layoutList.setBounds(24, 60, 144, 132);
        layoutLabel.setText("Choose your Layout:");
        layoutLabel.setAlignment(Label.CENTER);
        choicesPanel.add(layoutLabel);
        layoutLabel.setForeground(Color.white);
        layoutLabel.setFont(new Font("Serif", Font.BOLD, 12));
        layoutLabel.setBounds(24, 36, 144, 24);
        tileList.setBackground(Color.darkGray);
        tileList.setForeground(Color.lightGray);
        choicesPanel.add(tileList);
        tileList.setBounds(192, 60, 144, 132);
        tileLabel.setText("Choose your Tiles:");
        tileLabel.setAlignment(Label.CENTER);
        choicesPanel.add(tileLabel);
        tileLabel.setForeground(Color.white);
        tileLabel.setFont(new Font("Serif", Font.BOLD, 12));
        tileLabel.setBounds(192, 36, 144, 24);
        symbolList.setBackground(Color.darkGray);
        symbolList.setForeground(Color.lightGray);
        choicesPanel.add(symbolList);
        symbolList.setBounds(384, 60, 144, 132);
        symbolLabel.setText("Choose your Symbols:");
        symbolLabel.setAlignment(Label.CENTER);
        choicesPanel.add(symbolLabel);
        symbolLabel.setForeground(Color.white);
        symbolLabel.setFont(new Font("Serif", Font.BOLD, 12));
        symbolLabel.setBounds(384, 36, 144, 24);
        bgList.setBackground(Color.darkGray);
        bgList.setForeground(Color.lightGray);
        choicesPanel.add(bgList);
        bgList.setBounds(552, 60, 144, 132);
        bgLabel.setText("Choose your Background:");
        bgLabel.setAlignment(Label.CENTER);
        choicesPanel.add(bgLabel);
        bgLabel.setForeground(Color.white);
        bgLabel.setFont(new Font("Serif", Font.BOLD, 12));
        bgLabel.setBounds(552, 36, 144, 24);
        playButton.setLabel("Beginners Mode");
        choicesPanel.add(playButton);
        playButton.setBackground(Color.darkGray);
        playButton.setForeground(Color.white);
        playButton.setFont(new Font("Serif", Font.BOLD, 24));
        playButton.setBounds(36, 240, 288, 36);
        expertButton.setLabel("Expert Mode");
        choicesPanel.add(expertButton);
        expertButton.setBackground(Color.darkGray);
        expertButton.setForeground(Color.white);
        expertButton.setFont(new Font("Serif", Font.BOLD, 24));
        expertButton.setBounds(396, 240, 288, 36);
        loadingPanel.setLayout(null);
        menuPanel.add(loadingPanel);
        // Covers y = 168 to 516, the same area as choicesPanel plus its lower 24 pixels.
        loadingPanel.setBounds(0, 168, 720, 348);
        loadingLabel.setText("Loading Game Components...");
        loadingLabel.setAlignment(Label.CENTER);
        loadingPanel.add(loadingLabel);
        loadingLabel.setBackground(Color.black);
        loadingLabel.setForeground(Color.green);
        loadingLabel.setFont(new Font("Serif", Font.PLAIN, 48));
        loadingLabel.setBounds(0, 96, 720, 48);
        gamePanel.setLayout(null);
        add(gamePanel);
        // Same bounds as menuPanel, and it starts hidden, so the menu is the first screen.
        gamePanel.setBounds(0, 0, 720, 524);
        gamePanel.setVisible(false);
        toolbarPanel.setLayout(null);
        gamePanel.add(toolbarPanel);
        toolbarPanel.setBackground(Color.black);
        // A 24-pixel strip. Left to right: Main Menu 0–84, New Game 84–156, Show Hint 156–240,
        // Available Tiles 240–336, Undo 336–384, checkbox 396, its label 420–540, Matches 552–624,
        // Time 636–720.
        toolbarPanel.setBounds(0, 0, 720, 24);
        newGameButton.setLabel("New Game");
        toolbarPanel.add(newGameButton);
        newGameButton.setBackground(Color.blue);
        newGameButton.setForeground(Color.white);
        newGameButton.setFont(new Font("Serif", Font.BOLD, 12));
        newGameButton.setBounds(84, 0, 72, 24);
        hintButton.setLabel("Show Hint");
        toolbarPanel.add(hintButton);
        hintButton.setBackground(Color.blue);
        hintButton.setForeground(Color.white);
        hintButton.setFont(new Font("Serif", Font.BOLD, 12));
        hintButton.setBounds(156, 0, 84, 24);
        availableButton.setLabel("Available Tiles");
        toolbarPanel.add(availableButton);
        availableButton.setBackground(Color.blue);
        availableButton.setForeground(Color.white);
        availableButton.setFont(new Font("Serif", Font.BOLD, 12));
        availableButton.setBounds(240, 0, 96, 24);
        matchesLabel.setText("Matches:");
        toolbarPanel.add(matchesLabel);
        matchesLabel.setForeground(Color.lightGray);
        matchesLabel.setFont(new Font("Serif", Font.BOLD, 12));
        matchesLabel.setBounds(552, 0, 72, 24);
        timeLabel.setText("Time:");
        toolbarPanel.add(timeLabel);
        timeLabel.setForeground(Color.lightGray);
        timeLabel.setFont(new Font("Serif", Font.BOLD, 12));
        timeLabel.setBounds(636, 0, 84, 24);
        toolbarPanel.add(showMatchingCheckbox);
        showMatchingCheckbox.setBounds(396, 0, 24, 24);
        showMatchingLabel.setText("Show Matching Tiles");
        toolbarPanel.add(showMatchingLabel);
        showMatchingLabel.setForeground(Color.lightGray);
        showMatchingLabel.setFont(new Font("Serif", Font.BOLD, 12));
        showMatchingLabel.setBounds(420, 0, 120, 24);
        menuButton.setLabel("Main Menu");
        toolbarPanel.add(menuButton);
        menuButton.setBackground(Color.blue);
        menuButton.setForeground(Color.white);
        menuButton.setFont(new Font("Serif", Font.BOLD, 12));
        menuButton.setBounds(0, 0, 84, 24);
        undoButton.setLabel("Undo");
        toolbarPanel.add(undoButton);
        undoButton.setBackground(Color.blue);
        undoButton.setForeground(Color.white);
        undoButton.setFont(new Font("Serif", Font.BOLD, 12));
        undoButton.setBounds(336, 0, 48, 24);
        canvas1 = new MahCanvas();
        // Placed at y = 24, directly under the toolbar strip.
        canvas1.setBounds(0, 24, 720, 524);
        canvas1.setVisible(true);
        gamePanel.add(canvas1);
        canvas1.init(this);
        imageViewer1 = new ImageViewer();
        // If the logo URL cannot be built, the error is ignored and the viewer is still added.
        try {
            imageViewer1.setImageURL(new URL(getCodeBase(), "logo.jpg"));
        } catch (MalformedURLException e) {
        } catch (PropertyVetoException e) {
        }
        imageViewer1.setBounds(0, 36, 720, 132);
        menuPanel.add(imageViewer1);

        // boards.txt holds four sections, each a count followed by that many names
        DataInputStream distream = null;
        try {
            URL url = new URL(getCodeBase(), "boards.txt");
            InputStream instream = url.openConnection().getInputStream();
            distream = new DataInputStream(new BufferedInputStream(instream));
            // Each section begins with a count line. For example, a line of 3 followed by three
            // names adds three entries. A count that is not a number, or a missing line, throws
            // into the empty catch, so that list and every later list stay as they were when the
            // read stopped.
            int sz1 = new Integer(distream.readLine()).intValue();
            for (int i = 0; i < sz1; i++)
                layoutList.add(distream.readLine());
            // Selecting the first entry gives run a default choice when the player picks nothing.
            layoutList.select(0);
            int sz2 = new Integer(distream.readLine()).intValue();
            for (int i = 0; i < sz2; i++)
                tileList.add(distream.readLine());
            tileList.select(0);
            int sz3 = new Integer(distream.readLine()).intValue();
            for (int i = 0; i < sz3; i++)
                symbolList.add(distream.readLine());
            symbolList.select(0);
            int sz4 = new Integer(distream.readLine()).intValue();
            for (int i = 0; i < sz4; i++)
                bgList.add(distream.readLine());
            bgList.select(0);
        } catch (Exception e) {
        } finally {
            // Closing happens in finally, and any exception from it is swallowed, including when
            // the stream was never opened.
            try {
                distream.close();
            } catch (Exception e) {
            }
        }
        SymAction lSymAction = new SymAction();
        newGameButton.addActionListener(lSymAction);
        hintButton.addActionListener(lSymAction);
        availableButton.addActionListener(lSymAction);
        // The same SymMouse instance is added to both the applet and the canvas, so presses on
        // either go to clickTiles.
        SymMouse aSymMouse = new SymMouse(this);
        addMouseListener(aSymMouse);
        playButton.addActionListener(lSymAction);
        menuButton.addActionListener(lSymAction);
        undoButton.addActionListener(lSymAction);
        expertButton.addActionListener(lSymAction);

        canvas1.addMouseListener(aSymMouse);
        // paused is set before the thread starts, but that thread's run calls reset first, which
        // clears paused again.
        cu = new counterUpdater(this);
        cu.paused = true;
        new Thread(cu).start();
    }

    /**
     * Static, so it reaches the game only through the adaptee passed to its constructor.
     */
    static class SymMouse extends MouseAdapter {
        private MahJongg adaptee;

        SymMouse(MahJongg adaptee) {
            this.adaptee = adaptee;
        }

        public void mousePressed(MouseEvent event) {
            // Acts on press rather than click and passes the event's own x and y unchanged.
            adaptee.canvas1.clickTiles(event.getX(), event.getY());
        }
    }

    void playButton_ActionPerformed(ActionEvent event) {
        // Makes visible again every control that Expert Mode hides. The checkbox keeps whatever
        // state it had.
        hintButton.setVisible(true);
        availableButton.setVisible(true);
        matchesLabel.setVisible(true);
        showMatchingCheckbox.setVisible(true);
        showMatchingLabel.setVisible(true);
        undoButton.setVisible(true);
        expertmode = false;
        new Thread(this).start();
    }

    public void run() {
        scoresent = false;
        // Swaps the choices for the loading message while files are fetched.
        choicesPanel.setVisible(false);
        loadingPanel.setVisible(true);
        // Reloads the layout only when the selection differs from the name cached on canvas1.
        // equals is called on canvas1.layoutName, so that field must be non-null.
        if (!canvas1.layoutName.equals(layoutList.getSelectedItem())) {
            DataInputStream distream = null;
            try {
                // Choosing an entry named Turtle, for example, reads layouts/Turtle.txt relative
                // to the code base.
                URL url = new URL(getCodeBase(),
                        "layouts/" + layoutList.getSelectedItem() + ".txt");
                InputStream instream = url.openConnection().getInputStream();
                distream = new DataInputStream(
                        new BufferedInputStream(instream));
                // Indexed [row][level]: 17 rows for each of 5 levels.
                String[][] layoutBoard = new String[17][5];
                // five levels of 17 rows, each level followed by a separator line
                for (int x = 0; x < 5; x++) {
                    for (int y = 0; y < 17; y++) {
                        // A null line means the file ended early. The EOFException sends control
                        // to the catch below, which abandons the start.
                        if ((layoutBoard[y][x] = distream.readLine()) == null)
                            throw new EOFException();
                    }
                    // The separator line is read and discarded without any check of its content,
                    // so a full file is 5 × 18 = 90 lines.
                    distream.readLine();
                }
                // The layout and its name are stored only after all levels were read. If the
                // read fails, the old ones stay, the menu is shown again, and the next start
                // tries this file again.
                canvas1.layoutBoard = layoutBoard;
                canvas1.layoutName = layoutList.getSelectedItem();
            } catch (Exception e) {
                // On any failure the choices come back and the method returns without switching
                // screens or touching the clock.
                loadingPanel.setVisible(false);
                choicesPanel.setVisible(true);
                return;
            } finally {
                try {
                    distream.close();
                } catch (Exception e) {
                }
            }
        }
        // getImage only begins loading in the background. Each new image is registered under id 0
        // so waitForAll can block until all of them are done.
        MediaTracker mtracker = new MediaTracker(this);
        boolean imgload = false;
        // Each image is fetched only when its selection differs from the cached name, and the name
        // is updated as soon as the fetch is queued.
        if (!canvas1.tileFacesName.equals(tileList.getSelectedItem())) {
            canvas1.tileFaces = getImage(getCodeBase(), "tiles/" + tileList.getSelectedItem() + ".gif");
            mtracker.addImage(canvas1.tileFaces, 0);
            canvas1.tileFacesName = tileList.getSelectedItem();
            imgload = true;
        }
        if (!canvas1.symbolsName.equals(symbolList.getSelectedItem())) {
            canvas1.symbols = getImage(getCodeBase(), "symbols/" + symbolList.getSelectedItem() + ".gif");
            mtracker.addImage(canvas1.symbols, 0);
            canvas1.symbolsName = symbolList.getSelectedItem();
            imgload = true;
        }
        if (!canvas1.backdropName.equals(bgList.getSelectedItem())) {
            canvas1.backdrop = getImage(getCodeBase(), "backgrounds/" + bgList.getSelectedItem() + ".jpg");
            mtracker.addImage(canvas1.backdrop, 0);
            canvas1.backdropName = bgList.getSelectedItem();
            imgload = true;
        }
        // The wait happens only when at least one image was queued, and an interruption is
        // ignored.
        if (imgload == true) {
            try {
                mtracker.waitForAll();
            } catch (Exception e) {
            }
        }
        // The board is built only after the layout and images are in place.
        canvas1.loadBoard();
        loadingPanel.setVisible(false);
        menuPanel.setVisible(false);
        // choicesPanel is shown again here so its choices are visible the next time Main Menu
        // returns to menuPanel.
        choicesPanel.setVisible(true);
        gamePanel.setVisible(true);
        // Restarts the clock at zero and unpauses it as the game screen appears.
        cu.reset();
    }
}
