/*
 * Runs a Mahjongg solitaire board on an AWT canvas, holding tiles in a 37x17x5 grid of 2x2 cell
 * footprints. The anchor cell of each footprint holds a tile type from 0 to 41, its other three
 * cells hold -2, and empty cells hold -1. init must run first to build the arrays and offscreen
 * buffer, and loadBoard needs the images and layoutBoard filled in; it renders the tile images,
 * deals the types in pairs and draws the board. Each click or undo changes the grid and then calls
 * paintBG, which redraws into the buffer through drawBoard; repaint then copies the buffer to the
 * screen. drawBoard also finds the free tiles, counts possible pairs, picks a hint, spots a stuck
 * or finished board, and reports the finish time to the server.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class MahCanvas extends Canvas{

	Image symbols;
	Image tileFaces;
	Image backdrop;
	/**
	 * Rendered tile images indexed by tile type, layer, and pressed state (0 normal, 1 selected).
	 */
	Image renderedtiles[][][];
	int ok;
	/**
	 * Holds -1 for empty, -2 for a non-anchor cell of a tile, and 0..41 for an anchor; -999
	 * appears only while loadBoard is dealing.
	 */
	int board[][][];
	Image offscreenImage;
	Graphics offscreenGraphics;
	/**
	 * Together with yselect and zselect, gives the anchor of the selected tile; all three are -1
	 * when nothing is selected.
	 */
	int xselect;
	int yselect;
	int zselect;
	boolean showAvailable;
	boolean showHint;
	/**
	 * Hint pair coordinates (a and b), set to -1 when there is no hint.
	 */
	int hxa;
	int hya;
	int hza;
	int hxb;
	int hyb;
	int hzb;
	int numMatches;
	int tilesat[][]; //matchable tiles with given value

	MahJongg parent;
	boolean nomoves;
	boolean boardfinished;
	String symbolsName;
	String tileFacesName;
	String backdropName;
	String layoutName;

	String layoutBoard[][];

	/**
	 * For each move, movea and moveb hold the packed positions of the two removed tiles, movetile
	 * their type, and onmove the count of moves kept.
	 */
	int movea[];
	int moveb[];
	int movetile[];
	int onmove;
	/**
	 * Side outputs of tileNeeded for the last cell it tested; drawBoard reads available straight
	 * after each call.
	 */
	boolean symbolneeded;
	boolean available;

	public void init(MahJongg parent) { 
		this.parent = parent;
		ok = 0;
		renderedtiles = new Image[42][5][2];
		movea = new int[400];
		moveb = new int[400];
		movetile = new int[400];
		symbolsName = "none";
		tileFacesName = "none";
		backdropName = "none";
		layoutName = "none";
		board = new int[37][17][5];
		tilesat = new int[42][8];
		layoutBoard = new String[17][5];
		for (int x=0; x<37; x++) {
			for (int y=0; y<17; y++) {
				for (int z=0; z<5; z++) {
					board[x][y][z] = -1;
				}
			}
		}
		// The 720x500 size matches the full-canvas clip that paintBG restores.
		offscreenImage = createImage(720,500);
		offscreenGraphics = offscreenImage.getGraphics();
		xselect = -1;
		yselect = -1;
		zselect = -1;
		showAvailable = false;
	} 

	public void paint(Graphics g) {
		g.drawImage(offscreenImage,0,0,null);
	}

	public void paintBG() {
		offscreenGraphics.drawImage(backdrop,0,0,null);
		drawBoard();
		// drawBoard leaves the clip on the last tile drawn, so the clip is widened before the
		// banners are drawn.
		offscreenGraphics.setClip(0,0,720,500);
		if (nomoves) {
			offscreenGraphics.setFont(new Font("Serif",Font.BOLD,36));
			offscreenGraphics.setColor(Color.white);
			offscreenGraphics.fillRoundRect(120,170,460,50,30,30);
			offscreenGraphics.setColor(Color.blue);
			offscreenGraphics.drawString("No possible moves remaining.",130,205);

		}
		if (boardfinished) {
			offscreenGraphics.setFont(new Font("Serif",Font.BOLD,48));
			offscreenGraphics.setColor(Color.white);
			offscreenGraphics.fillRoundRect(170,160,365,60,30,30);
			offscreenGraphics.setColor(Color.blue);	
			// Pausing the parent's cu once the board is cleared.
			parent.cu.paused = true;		
			offscreenGraphics.drawString("Congratulations!",180,205);
		}
	}

	public void drawBoard() {
		nomoves = false;

		// Every slot is reset to -1 so that each redraw rebuilds the free-tile lists from scratch.
		for (int x=0; x<42; x++) {
			for (int y=0; y<8; y++) {
				tilesat[x][y] = -1;
			}
		}
		offscreenGraphics.setColor(Color.red);
		boolean cheatpls = parent.showMatchingCheckbox.getState();
		int selectedtype = -1;
		if (xselect>-1 && yselect>-1 && zselect>-1) {
			selectedtype = board[xselect][yselect][zselect];
		}
		// Layers are drawn bottom to top, rows top to bottom, and columns right to left, so upper,
		// lower and more leftward tiles are painted over their neighbours.
		for (int z=0; z<5; z++) {
			for (int y=0; y<17; y++) {
				for (int x=36; x>=0; x--) {					
					if (tileNeeded(x,y,z)) {
						boolean highlit = false;

						if (x==xselect&&y==yselect&&z==zselect) {
							highlit=true;
						}
						// available was set by the tileNeeded call above; each free tile is added
						// to the first empty slot for its type.
						if (available) {
							int c = 0;
							while (true) {
								c++;
								if (tilesat[board[x][y][z]][c-1]==-1) {
									break;
								}
							}
							// position packed as x + y*64 + z*4096
							tilesat[board[x][y][z]][c-1] = x+y*64+z*4096;
						}
						drawTile(x,y,board[x][y][z],z,highlit);
						// With the checkbox on, every other free tile of the selected type is
						// boxed.
						if (cheatpls&&selectedtype == board[x][y][z]&&available&&(xselect!=x ||yselect!=y||zselect!=z)){
							cheaterBox(x,y,z);
						}
						if (showAvailable&&available) {
							cheaterBox(x,y,z);
						}
						if (showHint&&hxa==x&&hya==y&&hza==z) {
							cheaterBox(x,y,z);
						}
						if (showHint&&hxb==x&&hyb==y&&hzb==z) {
							cheaterBox(x,y,z);
						}

					}
				}
			}
		}
		// A type with k free tiles fills slots 0..k-1 and adds 1+2+...+(k-1), which is k(k-1)/2
		// pairs; for example, 4 free tiles give 6. The board counts as finished when no type has
		// even one free tile.
		int matches = 0;
		int matchtype = -1;
		boardfinished = true;
		for (int x=0; x<42; x++) {			
			if (tilesat[x][0]>-1) {
				boardfinished = false;
			}
			for (int y=1; y<8; y++) {
				if (tilesat[x][y]>-1) {
					matches += y;
					matchtype = x;
				}
			}
		}
		hxa = -1;
		hxb = -1;
		hya = -1;
		hyb = -1;
		hza = -1;
		hzb = -1;
		int slota = 0;
		int slotb = 1;
		if (matches>0) {
			int hinttype;
			// With more than one pair, a random type that has at least two free tiles is chosen.
			// If it has three or more, two distinct random slots are picked below maxval, which is
			// one past its last filled slot. Otherwise slots 0 and 1 are used.
			if (matches>1) {
				do {
					hinttype = (int)(Math.random()*42);
				} while(tilesat[hinttype][1]==-1);
				
				if (tilesat[hinttype][2]>-1) {
					int maxval = 3;
					for (int i=3; i<8; i++) {
						if (tilesat[hinttype][i]>-1) {
							maxval = i+1;
						}
					}
					
					slota = (int)(Math.random()*maxval);
					do {
						slotb = (int)(Math.random()*maxval);
					} while (slotb==slota);
				}
			}
			else {
				// Exactly one pair means the type found last is the only one with two free tiles.
				hinttype = matchtype;
			}
			// Unpacks x + y*64 + z*4096; for example, 4293 gives z=1, then 197 gives y=3, then
			// x=5. This overwrites tilesat, which is rebuilt on the next redraw.
			hza = tilesat[hinttype][slota]/4096;
			tilesat[hinttype][slota] = tilesat[hinttype][slota]-hza*4096;
			hya = tilesat[hinttype][slota]/64;
			tilesat[hinttype][slota] = tilesat[hinttype][slota]-hya*64;
			hxa = tilesat[hinttype][slota];
			
			hzb = tilesat[hinttype][slotb]/4096;
			tilesat[hinttype][slotb] = tilesat[hinttype][slotb]-hzb*4096;
			hyb = tilesat[hinttype][slotb]/64;
			tilesat[hinttype][slotb] = tilesat[hinttype][slotb]-hyb*64;
			hxb = tilesat[hinttype][slotb];
		}
		else {
			hxa = -1;
			hxb = -1;
			hya = -1;
			hyb = -1;
			hza = -1;
			hzb = -1;
			if (!boardfinished) {
				nomoves = true;
			}
		}
		parent.matchesLabel.setText("Matches: "+matches);
		// The score is sent once per board, because loadBoard clears scoresent. The elapsed time
		// is in seconds since parent.cu.starter.
		if (boardfinished&&!parent.scoresent) {
			parent.scoresent = true;
			BufferedReader ostream = null;
			try {
				System.out.println("Sending score....");
				int timer = (int)((System.currentTimeMillis()-parent.cu.starter)/1000);
				URL nurl = new URL(parent.getCodeBase()+"/scores.php?board="+layoutName+"&expert="+parent.expertmode+"&time="+timer);
				URLConnection n = nurl.openConnection();
				n.setDoInput(true);
				ostream = new BufferedReader(new InputStreamReader(n.getInputStream()));
				String readLine = "";
				while (true) {
					readLine = ostream.readLine();
					System.out.println(readLine);
					if (readLine == null) {
						break;
					}
				}
				System.out.println("Done w/ score.");
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				// The empty catch also absorbs the case where the reader was never opened.
				try {
					ostream.close();
				} catch (Exception e) {
				}
			}
		}
		System.gc();
	}	

	public void cheaterBox(int x, int y, int z) {
		// Tiles sit at x*18+z*4 across and y*26+(4-z)*4 down, so each higher layer shifts 4 px
		// right and up; for example, x=2, y=1, z=0 gives (36, 42). Four nested rectangles make a
		// 4-pixel border.
		offscreenGraphics.setClip(x*18+(z*4),y*26+((4-z)*4),40,56);
		offscreenGraphics.drawRect(x*18+(z*4)+3,y*26+((4-z)*4)+1,35,50);
		offscreenGraphics.drawRect(x*18+(z*4)+4,y*26+((4-z)*4)+2,33,48);
		offscreenGraphics.drawRect(x*18+(z*4)+5,y*26+((4-z)*4)+3,31,46);
		offscreenGraphics.drawRect(x*18+(z*4)+6,y*26+((4-z)*4)+4,29,44);
	}

	/**
	 * A tile is free when none of the four cells above it is filled and at least one side is open.
	 * The left side is x-1 and the right side is x+2, because a tile is two columns wide. Cells
	 * holding -2 return false, so only anchors qualify.
	 */
	public boolean tileSelectable(int x, int y, int z) {
		if (!tilePresent(x,y,z)||board[x][y][z]<0) { 
			return false;
		}
		boolean needed = true;
		boolean a = tilePresent(x,y,z+1);
		boolean b = tilePresent(x+1,y,z+1);
		boolean c = tilePresent(x,y+1,z+1);
		boolean d = tilePresent(x+1,y+1,z+1);
		if (a||b||c||d) {
			needed = false;
		}		
		boolean e = tilePresent(x-1,y,z);
		boolean f = tilePresent(x-1,y+1,z);
		boolean g = tilePresent(x+2,y,z);
		boolean h = tilePresent(x+2,y+1,z);
		if ((e||f)&&(g||h)) {
			needed = false;			
		}
		return needed;
	}

	/**
	 * The tile is skipped only when it is fully covered from above, both left cells are filled,
	 * and both cells two rows below are filled. available follows the same rule as tileSelectable.
	 */
	public boolean tileNeeded(int x, int y, int z) {
		if (board[x][y][z]<0) { 
			symbolneeded = false;
			available = false;
			return false;
		}
		symbolneeded = false;
		boolean needed = false;
		boolean a = tilePresent(x,y,z+1);
		boolean b = tilePresent(x+1,y,z+1);
		boolean c = tilePresent(x,y+1,z+1);
		boolean d = tilePresent(x+1,y+1,z+1);
		available = true;
		if (!a||!b||!c||!d) {
			symbolneeded = true;
			needed = true;
		}
		if (a||b||c||d) {
			available = false;
		}		
		boolean e = tilePresent(x-1,y,z);
		boolean f = tilePresent(x-1,y+1,z);
		boolean g = tilePresent(x+2,y,z);
		boolean h = tilePresent(x+2,y+1,z);
		if (!e||!f) {
			needed = true;
		}
		if ((e||f)&&(g||h)) {
			available = false;
		}
		if (!tilePresent(x,y+2,z)||!tilePresent(x+1,y+2,z)) {
			needed = true;
		}
		return needed;
	}

	public boolean tilePresent(int x, int y, int z) {
		// Cells outside the grid count as empty, and -2 cells count as filled, so a tile's covered
		// parts still block its neighbours.
		if (x<0||x>36||y<0||y>16||z<0||z>4) {
			return false;
		}
		if (board[x][y][z]==-1) {
			return false;
		}
		else {
			return true;
		}
	}

	public void drawTile(int x, int y, int m, int z, boolean pressed) {
		// When an anchor sits two columns left and one row up on the same layer, the top half is
		// drawn 4 px in from the left and the bottom half at full width, leaving that top-left
		// strip untouched.
		if (x>1&&y>0&&board[x-2][y-1][z]>-1) {
			int f = x*18+(z*4);
			int g = y*26+((4-z)*4);
			offscreenGraphics.setClip(f+4,g,36,56);
			int v = 0;
			if (pressed) {v = 1;}
			offscreenGraphics.drawImage(renderedtiles[m][z][v],f,g,this);
			offscreenGraphics.setClip(f,g+28,40,28);
			offscreenGraphics.drawImage(renderedtiles[m][z][v],f,g,this);
		}
		else {
			drawFullTile(x,y,m,z,pressed);
		}
	}

	public void drawFullTile(int x, int y, int m, int z, boolean pressed) {
		int f = x*18+(z*4);
		int g = y*26+((4-z)*4);
		offscreenGraphics.setClip(f,g,40,56);
		int v = 0;
		if (pressed) {v = 1;}
		offscreenGraphics.drawImage(renderedtiles[m][z][v],f,g,this);

	}

	public void loadBoard() {
		croppedImage cfaces = new croppedImage(tileFaces);
		croppedImage csymbols = new croppedImage(symbols);
		for (int layer=0; layer< 5; layer++) {
			for (int column=0; column<21; column++) {
				for (int row=0; row<2; row++) {
					for (int pressed=0; pressed<2; pressed++) {
						// 21 columns by 2 rows give the 42 types. The face cell is picked by layer
						// and pressed state, and the symbol cell by column and row.
						renderedtiles[column+row*21][layer][pressed] = createImage(cfaces.getPastedCrop(csymbols,layer*40,pressed*56,40,56,column*40,row*56));
					}
				}
			}
		}
		parent.scoresent = false;
		for (int z=0; z<5; z++) {
			for (int y=0; y<17; y++) {
				for (int x=0; x<37; x++) {
					board[x][y][z] = -1;
				}
			}
		}
		try {
		int blockcount = 0;
		
		StringBuffer row;
		
		for (int z=0; z<5; z++) {
			for (int y=0; y<17; y++) {
				row = new StringBuffer(layoutBoard[y][z]);
				for (int x=0; x<37; x++) {
					// '*' marks an anchor, and its right, lower and diagonal cells become -2.
					if (row.charAt(x)=='*') {
						board[x][y][z] = -999;
						board[x+1][y][z] = -2;
						board[x][y+1][z] = -2;
						board[x+1][y+1][z] = -2;
						blockcount++;
					}
				}
			}
		}
		xselect = -1;
		yselect = -1;
		zselect = -1;
		hxa = -1;
		hxb = -1;
		hya = -1;
		hyb = -1;
		hza = -1;
		hzb = -1;
		onmove = 0;
		int c = 0;
		int[] availtiles = new int[42]; 
		// hand out tile types in pairs, cycling through all 42 types
		while (true) {
			availtiles[c]+=2; 
			c++;
			blockcount-=2;
			if (c==42) {
				c=0;
			}
			if (blockcount<=0) {break;}
		}
		int z;
		int y;
		int x;
		for (z=0; z<5; z++) {
			for (y=0; y<17; y++) {
				for (x=0; x<37; x++) { 
					if (board[x][y][z]==-999) {
						int val;
						// Random types are retried until one has tiles left; enough tiles were
						// dealt, so the loop ends.
						do {
							val = (int)(Math.random()*42);
						} while (availtiles[val]<1);
						board[x][y][z] = val;
						availtiles[val]-=1;
					}
				}
			}
		}
		
		} catch (Exception e) {}
		
		paintBG();
		repaint();
	}

	public void clickTiles(int x, int y) {
		int availx = -1;
		int availy = -1;
		int availz = -1;
		for (int z=0; z<5; z++) {
			// Inverts the drawing offsets for each layer; for example, x=100 and y=60 on layer 0
			// give cell (5, 1). Higher layers are checked later and override, so the topmost free
			// tile wins.
			int xx = (x-(z*4))/18;
			int yy = (y-(20-(z*4)))/26;
			if (xx>-1&&xx<38&&yy>-1&&yy<18) {
				if (tileSelectable(xx,yy,z)) {
					availx = xx;
					availy = yy;
					availz = z;				
				}
				else if(tileSelectable(xx-1,yy,z)) {
					availx = xx-1;
					availy = yy;
					availz = z;
				}
				else if (tileSelectable(xx,yy-1,z)) {
					availx = xx;
					availy = yy-1;
					availz = z;
				}
				else if (tileSelectable(xx-1,yy-1,z)) {
					availx = xx-1;
					availy = yy-1;
					availz = z;
				}
			}
		}
		if (xselect==-1&&yselect==-1&&zselect==-1) {
			xselect = availx;
			yselect = availy;
			zselect = availz;
		}
		else {
			// Clicking the selected tile again deselects it. Clicking a tile that does not match,
			// or is not free, keeps the current selection.
			if (xselect==availx&&yselect==availy&&zselect==availz) {
				xselect = -1;
				yselect = -1;
				zselect = -1;
			}
			else {
				if (availx>-1&&availy>-1&&availz>-1) {
					// On a match, the move is recorded and both 2x2 footprints are emptied.
					if (board[xselect][yselect][zselect]==board[availx][availy][availz]) {
						movetile[onmove] = board[availx][availy][availz];
						movea[onmove] = availx+availy*64+availz*4096;
						moveb[onmove] = xselect+yselect*64+zselect*4096;
						onmove++;
						board[xselect][yselect][zselect] = -1;
						board[xselect+1][yselect][zselect] = -1;
						board[xselect][yselect+1][zselect] = -1;
						board[xselect+1][yselect+1][zselect] = -1;
						board[availx][availy][availz] = -1;
						board[availx+1][availy][availz] = -1;
						board[availx][availy+1][availz] = -1;
						board[availx+1][availy+1][availz] = -1;
						xselect = -1;
						yselect = -1;
						zselect = -1;
					}
				}
			}
		}
		paintBG();
		repaint();
	}

	public void undo() {
		// Moves are undone last-first, restoring each anchor and its three -2 cells.
		if (onmove>0) {
			onmove--;
			int az = movea[onmove]/4096;
			movea[onmove] = movea[onmove]-az*4096;
			int ay = movea[onmove]/64;
			movea[onmove] = movea[onmove]-ay*64;
			int ax = movea[onmove];
			board[ax][ay][az] = movetile[onmove]; 
			board[ax+1][ay][az] = -2;
			board[ax][ay+1][az] = -2;
			board[ax+1][ay+1][az] = -2;

			int bz = moveb[onmove]/4096;
			moveb[onmove] = moveb[onmove]-bz*4096;
			int by = moveb[onmove]/64;
			moveb[onmove] = moveb[onmove]-by*64;
			int bx = moveb[onmove];
			board[bx][by][bz] = movetile[onmove]; 
			board[bx+1][by][bz] = -2;
			board[bx][by+1][bz] = -2;
			board[bx+1][by+1][bz] = -2;

			paintBG();
			repaint();
		}
	}

	/**
	 * Skips the default background clear, so the buffer is simply copied over the canvas.
	 */
	public void update(Graphics g) {
		paint(g);
	}
}
