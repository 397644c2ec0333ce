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
 * The applet keeps two full-size panels in the same place: panel3 is the menu and panel1 is the
 * game. Screens are switched only by toggling their visibility, so each change must hide one panel
 * and show the other.
 */
public class MahJongg extends Applet implements Runnable {
    // Interface components
    Panel panel3 = new Panel();
    Label label4 = new Label();
    Panel panel4 = new Panel();
    List layoutList = new List(4);
    Label label5 = new Label();
    List tileList = new List(4);
    Label label6 = new Label();
    List symbolList = new List(4);
    Label label7 = new Label();
    List bgList = new List(4);
    Label label8 = new Label();
    Button playButton = new Button();
    Button button6 = new Button();
    Panel panel5 = new Panel();
    Label label9 = new Label();
    Panel panel1 = new Panel();
    Panel panel2 = new Panel();
    Button button1 = new Button();
    Button button2 = new Button();
    Button button3 = new Button();
    Label label1 = new Label();
    Label label2 = new Label();
    Checkbox checkbox1 = new Checkbox();
    Label label3 = new Label();
    Button button4 = new Button();
    Button button5 = new Button();
    MahCanvas canvas1;
    counterUpdater cu;
    ImageViewer imageViewer1;
    boolean expertmode = false;
    boolean scoresent = false;

    public MahJongg() {
    }

    /**
     * One shared listener serves every button. It picks the handler by comparing the event source
     * against each button field by identity.
     */
    class SymAction implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == button1)
                button1_ActionPerformed(event);
            else if (object == button2)
                button2_ActionPerformed(event);
            else if (object == button3)
                button3_ActionPerformed(event);
            else if (object == playButton)
                playButton_ActionPerformed(event);
            else if (object == button4)
                button4_ActionPerformed(event);
            else if (object == button5)
                button5_ActionPerformed(event);
            else if (object == button6)
                button6_ActionPerformed(event);
        }
    }

    void button1_ActionPerformed(ActionEvent event) {
        canvas1.loadBoard();
        // A new board must not keep the previous selection. Here -1 is the value set for all three
        // axes.
        canvas1.xselect = -1;
        canvas1.yselect = -1;
        canvas1.zselect = -1;
        canvas1.paintBG();
        canvas1.repaint();
        // Cleared for every new game, as run() also does.
        scoresent = false;
        cu.reset();
    }

    void button2_ActionPerformed(ActionEvent event) {
        // showHint is set only while paintBG() runs. The hint is drawn into that one background
        // paint, and later paints leave it out.
        canvas1.showHint = true;
        canvas1.paintBG();
        canvas1.showHint = false;
        canvas1.repaint();
    }

    void button3_ActionPerformed(ActionEvent event) {
        // Same pattern as the hint: showAvailable is true only for this single paintBG() call.
        canvas1.showAvailable = true;
        canvas1.paintBG();
        canvas1.showAvailable = false;
        canvas1.repaint();
    }
    void button4_ActionPerformed(ActionEvent event) {
        panel1.setVisible(false);
        panel3.setVisible(true);
        // This only stops the time display. reset() restarts the clock from zero when the next
        // game starts.
        cu.paused = true;
    }

    void button5_ActionPerformed(ActionEvent event) {
        canvas1.undo();
    }

    /**
     * Expert mode hides the help controls and clears the checkbox so matching tiles are not
     * highlighted. It then loads the game on a separate thread.
     */
    void button6_ActionPerformed(ActionEvent event) {
        button2.setVisible(false);
        button3.setVisible(false);
        label1.setVisible(false);
        checkbox1.setVisible(false);
        checkbox1.setState(false);
        label3.setVisible(false);
        button5.setVisible(false);
        expertmode = true;
        // Loading runs off the event thread so the "Loading Game Components..." panel can show
        // while files and images arrive.
        new Thread(this).start();
    }

    public void destroy() {
        // The clock thread checks stop after each 250 ms sleep, so it ends within about a quarter
        // second.
        cu.stop = true;
    }

    public void init() {
        setLayout(null);
        setSize(720, 524);
        panel3.setLayout(null);
        add(panel3);
        panel3.setBackground(Color.black);
        panel3.setForeground(Color.white);
        panel3.setBounds(0, 0, 720, 524);
        label4.setText("(C)2001 tilecorner.example -- All Rights Reserved.");
        label4.setAlignment(Label.CENTER);
        panel3.add(label4);
        label4.setForeground(Color.blue);
        label4.setFont(new Font("Serif", Font.BOLD, 12));
        label4.setBounds(0, 492, 720, 24);
        panel4.setLayout(null);
        panel3.add(panel4);
        panel4.setBounds(0, 168, 720, 324);
        layoutList.setBackground(Color.darkGray);
        layoutList.setForeground(Color.lightGray);
        layoutList.setFont(new Font("Dialog", Font.PLAIN, 12));
        panel4.add(layoutList);
        layoutList.setBounds(24, 60, 144, 132);
        label5.setText("Choose your Layout:");
        label5.setAlignment(Label.CENTER);
        panel4.add(label5);
        label5.setForeground(Color.white);
        label5.setFont(new Font("Serif", Font.BOLD, 12));
        label5.setBounds(24, 36, 144, 24);
        tileList.setBackground(Color.darkGray);
        tileList.setForeground(Color.lightGray);
        panel4.add(tileList);
        tileList.setBounds(192, 60, 144, 132);
        label6.setText("Choose your Tiles:");
        label6.setAlignment(Label.CENTER);
        panel4.add(label6);
        label6.setForeground(Color.white);
        label6.setFont(new Font("Serif", Font.BOLD, 12));
        label6.setBounds(192, 36, 144, 24);
        symbolList.setBackground(Color.darkGray);
        symbolList.setForeground(Color.lightGray);
        panel4.add(symbolList);
        symbolList.setBounds(384, 60, 144, 132);
        label7.setText("Choose your Symbols:");
        label7.setAlignment(Label.CENTER);
        panel4.add(label7);
        label7.setForeground(Color.white);
        label7.setFont(new Font("Serif", Font.BOLD, 12));
        label7.setBounds(384, 36, 144, 24);
        bgList.setBackground(Color.darkGray);
        bgList.setForeground(Color.lightGray);
        panel4.add(bgList);
        bgList.setBounds(552, 60, 144, 132);
        label8.setText("Choose your Background:");
        label8.setAlignment(Label.CENTER);
        panel4.add(label8);
        label8.setForeground(Color.white);
        label8.setFont(new Font("Serif", Font.BOLD, 12));
        label8.setBounds(552, 36, 144, 24);
        playButton.setLabel("Beginners Mode");
        panel4.add(playButton);
        playButton.setBackground(Color.darkGray);
        playButton.setForeground(Color.white);
        playButton.setFont(new Font("Serif", Font.BOLD, 24));
        playButton.setBounds(36, 240, 288, 36);
        button6.setLabel("Expert Mode");
        panel4.add(button6);
        button6.setBackground(Color.darkGray);
        button6.setForeground(Color.white);
        button6.setFont(new Font("Serif", Font.BOLD, 24));
        button6.setBounds(396, 240, 288, 36);
        panel5.setLayout(null);
        panel3.add(panel5);
        panel5.setBounds(0, 168, 720, 348);
        label9.setText("Loading Game Components...");
        label9.setAlignment(Label.CENTER);
        panel5.add(label9);
        label9.setBackground(Color.black);
        label9.setForeground(Color.green);
        label9.setFont(new Font("Serif", Font.PLAIN, 48));
        label9.setBounds(0, 96, 720, 48);
        panel1.setLayout(null);
        add(panel1);
        panel1.setBounds(0, 0, 720, 524);
        panel1.setVisible(false);
        panel2.setLayout(null);
        panel1.add(panel2);
        panel2.setBackground(Color.black);
        panel2.setBounds(0, 0, 720, 24);
        button1.setLabel("New Game");
        panel2.add(button1);
        button1.setBackground(Color.blue);
        button1.setForeground(Color.white);
        button1.setFont(new Font("Serif", Font.BOLD, 12));
        button1.setBounds(84, 0, 72, 24);
        button2.setLabel("Show Hint");
        panel2.add(button2);
        button2.setBackground(Color.blue);
        button2.setForeground(Color.white);
        button2.setFont(new Font("Serif", Font.BOLD, 12));
        button2.setBounds(156, 0, 84, 24);
        button3.setLabel("Available Tiles");
        panel2.add(button3);
        button3.setBackground(Color.blue);
        button3.setForeground(Color.white);
        button3.setFont(new Font("Serif", Font.BOLD, 12));
        button3.setBounds(240, 0, 96, 24);
        label1.setText("Matches:");
        panel2.add(label1);
        label1.setForeground(Color.lightGray);
        label1.setFont(new Font("Serif", Font.BOLD, 12));
        label1.setBounds(552, 0, 72, 24);
        label2.setText("Time:");
        panel2.add(label2);
        label2.setForeground(Color.lightGray);
        label2.setFont(new Font("Serif", Font.BOLD, 12));
        label2.setBounds(636, 0, 84, 24);
        panel2.add(checkbox1);
        checkbox1.setBounds(396, 0, 24, 24);
        label3.setText("Show Matching Tiles");
        panel2.add(label3);
        label3.setForeground(Color.lightGray);
        label3.setFont(new Font("Serif", Font.BOLD, 12));
        label3.setBounds(420, 0, 120, 24);
        button4.setLabel("Main Menu");
        panel2.add(button4);
        button4.setBackground(Color.blue);
        button4.setForeground(Color.white);
        button4.setFont(new Font("Serif", Font.BOLD, 12));
        button4.setBounds(0, 0, 84, 24);
        button5.setLabel("Undo");
        panel2.add(button5);
        button5.setBackground(Color.blue);
        button5.setForeground(Color.white);
        button5.setFont(new Font("Serif", Font.BOLD, 12));
        button5.setBounds(336, 0, 48, 24);
        canvas1 = new MahCanvas();
        canvas1.setBounds(0, 24, 720, 524);
        canvas1.setVisible(true);
        panel1.add(canvas1);
        canvas1.init(this);
        imageViewer1 = new ImageViewer();
        // A failed logo URL is ignored, and the viewer is still added without an image.
        try {
            imageViewer1.setImageURL(new URL(getCodeBase(), "logo.jpg"));
        } catch (MalformedURLException e) {
        } catch (PropertyVetoException e) {
        }
        imageViewer1.setBounds(0, 36, 720, 132);
        panel3.add(imageViewer1);

        // boards.txt holds four sections, each a count followed by that many names
        DataInputStream distream = null;
        try {
            URL url = new URL(getCodeBase(), "boards.txt");
            InputStream instream = url.openConnection().getInputStream();
            distream = new DataInputStream(new BufferedInputStream(instream));
            // Sections must appear in this order: layouts, tiles, symbols, backgrounds. A count
            // line that is not a number throws, and the catch below leaves that list and all later
            // lists unfilled.
            int sz1 = new Integer(distream.readLine()).intValue();
            for (int i = 0; i < sz1; i++)
                layoutList.add(distream.readLine());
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
            try {
                distream.close();
            } catch (Exception e) {
            }
        }
        SymAction lSymAction = new SymAction();
        button1.addActionListener(lSymAction);
        button2.addActionListener(lSymAction);
        button3.addActionListener(lSymAction);
        // One listener serves both the applet and the canvas. The coordinates passed to
        // clickTiles() are relative to whichever component received the press.
        SymMouse aSymMouse = new SymMouse(this);
        addMouseListener(aSymMouse);
        playButton.addActionListener(lSymAction);
        button4.addActionListener(lSymAction);
        button5.addActionListener(lSymAction);
        button6.addActionListener(lSymAction);

        canvas1.addMouseListener(aSymMouse);
        cu = new counterUpdater(this);
        cu.paused = true;
        new Thread(cu).start();
    }

    /**
     * Static nested class, so it reaches the applet only through the adaptee passed in.
     */
    static class SymMouse extends MouseAdapter {
        private MahJongg adaptee;

        SymMouse(MahJongg adaptee) {
            this.adaptee = adaptee;
        }

        public void mousePressed(MouseEvent event) {
            adaptee.canvas1.clickTiles(event.getX(), event.getY());
        }
    }

    void playButton_ActionPerformed(ActionEvent event) {
        button2.setVisible(true);
        button3.setVisible(true);
        label1.setVisible(true);
        checkbox1.setVisible(true);
        label3.setVisible(true);
        button5.setVisible(true);
        expertmode = false;
        // Beginner mode restores the help controls that expert mode hid, then loads on a separate
        // thread like expert mode.
        new Thread(this).start();
    }

    /**
     * Assets are reloaded only when the selected name differs from the one the canvas already
     * holds. Repeated games with the same choices skip the network.
     */
    public void run() {
        scoresent = false;
        panel4.setVisible(false);
        panel5.setVisible(true);
        if (!canvas1.layoutName.equals(layoutList.getSelectedItem())) {
            DataInputStream distream = null;
            try {
                URL url = new URL(getCodeBase(),
                        "layouts/" + layoutList.getSelectedItem() + ".txt");
                InputStream instream = url.openConnection().getInputStream();
                distream = new DataInputStream(
                        new BufferedInputStream(instream));
                String[][] layoutBoard = new String[17][5];
                // five levels of 17 rows, each level followed by a separator line
                for (int x = 0; x < 5; x++) {
                    for (int y = 0; y < 17; y++) {
                        if ((layoutBoard[y][x] = distream.readLine()) == null)
                            throw new EOFException();
                    }
                    distream.readLine();
                }
                // The layout and its name are stored only after all levels were read. If the
                // read fails, the old ones stay, the menu is shown again, and the next start
                // tries this file again.
                canvas1.layoutBoard = layoutBoard;
                canvas1.layoutName = layoutList.getSelectedItem();
            } catch (Exception e) {
                panel5.setVisible(false);
                panel4.setVisible(true);
                return;
            } finally {
                try {
                    distream.close();
                } catch (Exception e) {
                }
            }
        }
        // All three images share tracker ID 0, so a single waitForAll() call blocks until every
        // newly requested image has finished loading or failed.
        MediaTracker mtracker = new MediaTracker(this);
        boolean imgload = false;
        if (!canvas1.tileFacesName.equals(tileList.getSelectedItem())) {
            canvas1.tileFaces = getImage(getCodeBase(), "tiles/" + tileList.getSelectedItem() + ".gif");
            mtracker.addImage(canvas1.tileFaces, 0);
            // The name is recorded when the image is requested, not when it has loaded. A later
            // start with the same choice will not request this image again.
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
        // getImage() returns at once and loads in the background. Waiting is only needed when at
        // least one new image was requested.
        if (imgload == true) {
            try {
                mtracker.waitForAll();
            } catch (Exception e) {
            }
        }
        // The board is built only after the layout and images are in place.
        canvas1.loadBoard();
        panel5.setVisible(false);
        panel3.setVisible(false);
        // panel4 is shown again here so its choices are visible the next time Main Menu returns to
        // panel3.
        panel4.setVisible(true);
        panel1.setVisible(true);
        // The clock starts at zero for the new game and is unpaused.
        cu.reset();
    }
}
