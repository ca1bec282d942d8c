/*
 * A tile-and-object level editor. The left 160 pixels hold two palettes of 10 by 14 cells (140 per
 * page): tiles on top and objects below. The right 480 by 480 area shows a 30 by 30 tile window of
 * the level, starting at navX/navY. render draws one frame after running doKeyCheck; doClick turns
 * a clicked 16-pixel cell into page turns, imports, selections or placements. All of these share
 * tileData, the parallel object name and sprite lists, and the selection fields. saveMap bit-packs
 * the map through writeBits and the writeBit cursor, and loadMap reads it back field by field in
 * the same order through readBits and readBit.
 */
package main;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;

import resources.Sprite;
import resources.Spritesheet;

public class GUI {
	
	// Program objects
	GameWindow window;
	/**
	 * Non-null while a variant query dialog is open; frameEvent reads its answers once displayed
	 * turns false, then drops it.
	 */
	QueryWindow queryWindow;
	/**
	 * Refetched from the window on every render; drawGrid and drawVariantDisplay draw through it,
	 * so they work only after render has set it.
	 */
	Graphics g;
	Sprite plusIcon = new Sprite("resources/images/add_icon.png");
	Sprite leftArrowIcon = new Sprite("resources/images/arrow_left_icon.png");
	Sprite rightArrowIcon = new Sprite("resources/images/arrow_right_icon.png");
	Sprite nullIcon = new Sprite("resources/images/null_icon.png");
	
	// GUI screen elements
	
	// All available tiles
	ArrayList<Sprite> tileSheet;
	
	// All available objects
	ArrayList<Sprite> objectSheet;
	/**
	 * Points either at objectSheet or, while a variant menu is open, at that template's iconList.
	 * Palette drawing, paging and clicks in the object area all index this list.
	 */
	ArrayList<Sprite> objectDisplay;
	
	// All available objects extended with variants
	ArrayList<Sprite> objectSheetExt;
	
	// List of all variant templates
	ArrayList<VariantTemplate> variantsList;
	
	// Background variables
	ArrayList<TileSet> tilesets;
	
	// Level editor variable
	ArrayList<GameObject> objectList;
	/**
	 * objectNameList runs parallel to objectSheet, variantsList and objectVariant by palette
	 * index. objectNameListExt runs parallel to objectSheetExt and is indexed by GameObject.id,
	 * with entries "name" or "name#variantName".
	 */
	ArrayList<String> objectNameList;
	ArrayList<String> objectNameListExt;
	ArrayList<Integer> objectIdList;
	ArrayList<Integer> objectVariant;
	Spritesheet importSheet;
	JFileChooser chooser;
	File objectDirectory;
	File[] objectHeaders;
	/**
	 * Indexed [layer][x][y]; -1 marks an empty cell.
	 */
	short[][][] tileData;
	/**
	 * Aliases tileData[selectedLayer], so it must be reassigned whenever tileData or one of its
	 * layer arrays is replaced.
	 */
	short[][] workingLayer;
	short[] backgroundData;
	byte[] inData;
	byte[] inText;
	byte[] outData;
	/**
	 * At most one of selectedTile and selectedObject is set at a time; -1 means none. Inside a
	 * variant menu, selectedObject indexes the template's variant lists instead of the palette.
	 */
	int selectedTile;
	int selectedObject;
	int tilePage;
	int objectPage;
	int levelWidth;
	int levelHeight;
	/**
	 * Level coordinates of the view's top-left cell, always moved in steps of 30 (one screen).
	 */
	int navX, navY;
	/**
	 * First corner of a shift-drag rectangle in screen cell units, where level columns start at x
	 * = 10; -1 when no corner is set.
	 */
	int selX, selY;
	int selectedLayer;
	/**
	 * Bit cursors into inData and outData; each is reset at the start of loadMap and saveMap.
	 */
	int readBit;
	int writeBit;
	/**
	 * Palette index of the object whose variants are being browsed, or -1 when the plain object
	 * palette is shown.
	 */
	int variantMenu;
	boolean upKey, leftKey, downKey, rightKey;
	boolean showGrid;
	public final int VARIANT_BOX_PADDING_SIDES = 4;
	public final int VARIANT_BOX_PADDING_TOP = 2;
	
	// Constructor
	public GUI(GameWindow window) {
		this.window = window;
		tileSheet = new ArrayList<Sprite>();
		objectSheet = new ArrayList<Sprite>();
		objectSheetExt = new ArrayList<Sprite>();
		objectDisplay = objectSheet;
		variantsList = new ArrayList<VariantTemplate>();
		tilesets = new ArrayList<TileSet>();
		objectList = new ArrayList<GameObject>();
		objectNameList = new ArrayList<String>();
		objectNameListExt = new ArrayList<String>();
		objectIdList = new ArrayList<Integer>();
		objectVariant = new ArrayList<Integer>();
		showGrid = true;
		selectedTile = -1;
		selectedObject = -1;
		tilePage = 0;
		objectPage = 0;
		levelWidth = 0;
		levelHeight = 0;
		navX = 0;
		navY = 0;
		selX = -1;
		selY = -1;
		selectedLayer = 0;
		variantMenu = -1;
		// The level starts as one 0 by 0 layer and only gets cells once a placement calls
		// resizeLevel.
		tileData = new short[1][0][0];
		workingLayer = tileData[0];
		upKey = leftKey = downKey = rightKey = false;
		outData = new byte[4];
	}
	
	/**
	 * Once the query window closes, builds a new variant name from the one at selectedObject (a
	 * variant index, since the menu is open) and appends it with the same icon.
	 */
	public void frameEvent() {
		if(queryWindow != null) {
			queryWindow.frameEvent();
			if(!queryWindow.displayed) {
				String[] userInput = queryWindow.queryText;
				// Names have the form "key:value&key:value". Each part whose key equals
				// queryList[j] takes userInput[j]. For example, "color:red&size:2" with queryList
				// ["size"] and input ["5"] gives "color:red&size:5".
				String[] variantArray = queryWindow.variantTemplate.nameList.get(selectedObject).split("&");
				String finalName = "";
				for(int i = 0; i < variantArray.length; i++) {
					String[] workingProperty = variantArray[i].split(":");
					for(int j = 0; j < userInput.length; j++) {
						if(workingProperty[0].equals(queryWindow.variantTemplate.queryList.get(j))) {
							workingProperty[1] = userInput[j];
						}
					}
					finalName += workingProperty[0] + ":" + workingProperty[1] + "&";
				}
				// Drops the trailing '&' added after the last part.
				finalName = finalName.substring(0, finalName.length()-1);
				queryWindow.variantTemplate.nameList.add(finalName);
				queryWindow.variantTemplate.iconList.add(queryWindow.variantTemplate.iconList.get(selectedObject));
				queryWindow = null;
			}
		}
	}
	
	// Draws a grid, primarily for the level editor
	// Coordinates and size are relative to 16*16 tile units
	public void drawGrid(int x, int y, int width, int height) {
		
		// Each cell gets a line on its left edge and one 15 pixels in, so every 16-pixel cell is
		// outlined on its own. For x = 10 the first pair lands at pixels 160 and 175.
		for(int i = 0; i < width; i++) {
			g.drawLine((i+x)*16, y*16, (i+x)*16, (y+height)*16);
			g.drawLine((i+x)*16+15, y*16, (i+x)*16+15, (y+height)*16);
		}
		
		for(int i = 0; i < height; i++) {
			g.drawLine(x*16, (i+y)*16, (x+width)*16, (i+y)*16);
			g.drawLine(x*16, (i+y)*16+15, (x+width)*16, (i+y)*16+15);
		}
		
	}
	
	public void render() {
		
		// Key shortcuts run before drawing, so a toggle or layer change shows in the same frame.
		doKeyCheck();
		
		g = window.getBuffer();
		if(g != null) {
			
			// Main background
			g.setColor(new Color(0xA0A0A0));
			// Level view area, pixels 160 to 639 across.
			g.fillRect(160, 0, 480, 480);
			
			// Menu stuff
			drawTileSelect();
			drawObjectSelect();
			drawLevel();
			g.setColor(new Color(0x000000));
			g.drawLine(160, 0, 160, 480);
			g.drawLine(0, 480/2, 160, 480/2);
			g.drawChars("TILES".toCharArray(), 0, 5, 62, 12);
			g.drawChars("OBJECTS".toCharArray(), 0, 7, 51, 253);
			
			// Tile page buttons
			leftArrowIcon.draw(0, 0);
			leftArrowIcon.draw(0, 480/2+1);
			rightArrowIcon.draw(144, 0);
			rightArrowIcon.draw(144, 480/2+1);
			
		    // Grid lines
			if(showGrid) {
				g.drawLine(159, 0, 159, 480);
				// Grid over the 10 by 14 tile palette below its header row, then over the 30 by 30
				// level view starting at column 10.
				drawGrid(0, 1, 10, 14);
				drawGrid(10, 0, 480/16, 480/16);
			}
			
			// Outline for selected tile & object
			g.setColor(new Color(0xFF0000));
			// Outlined only when the selected tile is on the shown page. For example, tile 153 on
			// page 1 gives column 3 and row 13/10 + 1 = 2, so the box is drawn at pixel (48, 32).
			if(selectedTile != -1 && selectedTile-tilePage*140 < 140 && selectedTile-tilePage*140 >= 0) 
				g.drawRect((selectedTile%10)*16, ((selectedTile%140/10)+1)*16, 15, 15);
			
			// The object outline is red by default, green when the selected palette object has a
			// variant template, and magenta inside a variant menu.
			if(selectedObject != -1 && variantMenu == -1 && variantsList.get(selectedObject) != null)
				g.setColor(new Color(0x00FF00));
			
			if(variantMenu != -1)
				g.setColor(new Color(0xFF00FF));
			
			if(selectedObject != -1 && selectedObject-objectPage*140 < 140 && selectedObject-objectPage*140 >= 0) 
				g.drawRect((selectedObject%10)*16, ((selectedObject%140/10)+16)*16, 15, 15);
			
			if(selX != -1) {
				g.setColor(new Color(0x0080FF));
				g.drawRect(selX*16, selY*16, 15, 15);
			}
			
		}
		
		if(queryWindow != null)
			queryWindow.render(g);
		
		// Shows the name of the hovered variant while a variant menu is open.
		if(variantMenu != -1)
			drawVariantDisplay(window.getMouseX(), window.getMouseY());
		
	}
	
	public void drawTileSelect() {
		
		int i;
		// After the loop, i is the first index not drawn.
		for(i = tilePage*140; (i < tileSheet.size()) && (i < tilePage*140 + 140); i++) {
			tileSheet.get(i).draw((i%10)*16, ((i%140/10)+1)*16);
		}
		
		// The plus slot goes in the next free cell only if that cell is on this page. With 25
		// tiles it sits at column 5, row 3. With exactly 140 tiles, i is 140, so it appears only
		// as the first cell of page 1.
		if(i/140 == tilePage)
			plusIcon.draw((i%10)*16, ((i%140/10)+1)*16);
		
	}
	
	public void drawObjectSelect() {
		
		int i;
		for(i = objectPage*140; i < objectDisplay.size() && i < objectPage*140 + 140; i++) {
			objectDisplay.get(i).draw((i%10)*16, ((i%140/10)+16)*16);
		}
		
		if(i/140 == objectPage) {
			// In a variant menu, new variants can only be made through a query, so the plus is
			// hidden for templates without queries.
			if(variantMenu != -1) {
				if(variantsList.get(variantMenu).queryList.size() != 0) {
					plusIcon.draw((i%10)*16, ((i%140/10)+16)*16);
				}
			} else {
				plusIcon.draw((i%10)*16, ((i%140/10)+16)*16);
			}
		}
		
	}
	
	public void drawLevel() {
		
		// Draws tiles only when some tiles exist and the view origin lies inside the level.
		// Reading navX + 29 needs the level to reach at least 30 past the origin, which
		// resizeLevel provides.
		if(tileSheet.size() > 0 && navX < levelWidth && navY < levelHeight) {
			boolean frontLayer = false;
			// Layers are drawn from the last down to 0, skipping the selected one. At -1 the loop
			// jumps back to selectedLayer and draws it last, on top. Setting layer to -2
			// afterwards makes the decrement end the loop.
			for(int layer = tileData.length-1; layer >= -1; layer--) {
				if(layer == -1) {
					layer = selectedLayer;
					frontLayer = true;
				}
				workingLayer = tileData[layer];
				if(frontLayer || (layer != selectedLayer)) {
					for(int i = 0; i < 480/16; i++) {
						for(int c = 0; c < 480/16; c++) {
							// Empty cells draw nullIcon on every layer drawn.
							if(workingLayer[navX+c][navY+i] != -1) {
								tileSheet.get(workingLayer[navX+c][navY+i]).draw(c*16+160, i*16);
							} else {
								nullIcon.draw(c*16+160, i*16);
							}
						}
					}
				}
				if(frontLayer) {
					layer = -2;
					frontLayer = false;
				}
			}
		}
		
		if(objectList == null) {
			return;
		}
		
		for(int i = 0; i < objectList.size(); i++) {
			
			GameObject obj = objectList.get(i);
			
			// An object is drawn when its coordinates fall in the same 30-cell screen as the view.
			// Since navX and navY step by 30, integer division picks that screen.
			if(obj.x/30 == navX/30 && obj.y/30 == navY/30)
				objectSheetExt.get(obj.id).draw((obj.x-navX)*16+160, (obj.y-navY)*16);
			
		}
		
	}
	
	public void drawVariantDisplay(int mouseX, int mouseY) {
		
		// Acts only when the mouse is over the object palette (left column, below pixel 256).
		if(mouseX < 160 && mouseY > 256) {
			
			// Maps the pixel to a palette index: (row - 16) * 10 + column + page * 140. Mouse (40,
			// 280) on page 0 gives row 17, column 2, so index 12.
			int hoveredTile = (mouseY/16 - 16)*10 + mouseX/16 + objectPage*140;
			if(hoveredTile < variantsList.get(variantMenu).nameList.size()) {
				String usedName = variantsList.get(variantMenu).nameList.get(hoveredTile);
				// The box is the text width plus 4 pixels on each side, and the font height plus 2
				// above and below.
				int boxWidth = g.getFontMetrics().stringWidth(usedName) + VARIANT_BOX_PADDING_SIDES * 2;
			    int boxHeight = g.getFontMetrics().getHeight() + VARIANT_BOX_PADDING_TOP * 2;
				g.setColor(new Color(0x000000));
				g.fillRect(mouseX, mouseY, boxWidth, boxHeight);
				g.setColor(new Color(0xFFFFFF));
				g.drawString(usedName, mouseX + VARIANT_BOX_PADDING_SIDES, mouseY + VARIANT_BOX_PADDING_TOP + g.getFontMetrics().getHeight() - 2);
			}
			
		}
		
	}
	
	/**
	 * Takes the clicked cell in 16-pixel units: columns 0 to 9 are the palettes, and column 10
	 * onward is level column navX + x - 10.
	 */
	public void doClick(int x, int y) {
		
		// Tile palette, including the arrow row 0.
		if(x <= 9 && y <= 14) {
			
			if(x == 0 && y == 0 && tilePage > 0) {
				
				tilePage--;
				
			} else if(x == 9 && y == 0 && tilePage < tileSheet.size()/140) {
				
				tilePage++;
				
			} else if(x == ((tileSheet.size()%140)%10) && y == ((tileSheet.size()%140)/10)+1 && tilePage == tileSheet.size()/140) {
				
				chooser = new JFileChooser("resources/tilesets");
				int chosen = chooser.showOpenDialog(window);
				if(chosen == JFileChooser.APPROVE_OPTION) {
					importTiles(chooser.getSelectedFile().getName());
				}
				
			} else if(y > 0 && x + (y-1) * 10 + tilePage * 140 < tileSheet.size()) {
				
				// Row 1 is the first tile row, so the index is x + (y - 1) * 10 + page * 140.
				selectedTile = x + (y-1) * 10 + tilePage * 140;
				selectedObject = -1;
				
			}
			
		} else if(x <= 9 && y >= 15) {
			
			if(x == 0 && y == 15 && objectPage > 0) {
				
				objectPage--;
				
			} else if(x == 9 && y == 15 && objectPage < objectDisplay.size()/140) {
				
				objectPage++;
				
			} else if(x == ((objectDisplay.size()%140)%10) && y == ((objectDisplay.size()%140)/10)+16 && objectPage == objectDisplay.size()/140) {
				
				if(variantMenu == -1) {
					
					chooser = new JFileChooser("resources/objects");
					int output = chooser.showOpenDialog(window);
					if(output == JFileChooser.APPROVE_OPTION) {
						File iconFile = chooser.getSelectedFile();
						if(iconFile.exists()) {
							// The sprite is loaded from resources/objects/ by file name, whatever
							// folder the chooser ended in. It is appended to both sheets, so the
							// new palette object and its first extended entry share one Sprite.
							objectSheetExt.add(new Sprite("resources/objects/" + iconFile.getName()));
							objectSheet.add(objectSheetExt.get(objectSheetExt.size()-1));
							objectVariant.add(0);
							// Base name is the file name without its last four characters. It is
							// also used to find resources/objects/variants/config/<base>.txt.
							String str = iconFile.getName().substring(0, iconFile.getName().length()-4);
							File configFile = new File("resources/objects/variants/config/" + str + ".txt");
							if(configFile.exists()) {
								try {
									if(configFile.canRead()) {
										inText = new byte[(int)configFile.length()];
										FileInputStream stream = new FileInputStream(configFile);
										stream.read(inText);
										stream.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								String config = new String(inText);
								VariantTemplate workingTemplate = new VariantTemplate(str, config);
								variantsList.add(workingTemplate);
								// With a template, the extended name is "base#" plus its first
								// variant name; without one it is the bare base name. Both
								// branches keep objectNameListExt aligned with the objectSheetExt
								// entry just added.
								objectNameListExt.add(iconFile.getName().substring(0, iconFile.getName().length()-4) + "#" + workingTemplate.nameList.get(0));
								objectNameList.add(iconFile.getName().substring(0, iconFile.getName().length()-4));
							} else {
								configFile = null;
								variantsList.add(null);
								objectNameListExt.add(iconFile.getName().substring(0, iconFile.getName().length()-4));
								objectNameList.add(objectNameListExt.get(objectNameListExt.size()-1));
							}
						}
					}
					
				}
				
				else if (variantMenu != -1) {
					
					// Query & save variant
					VariantTemplate template = variantsList.get(variantMenu);
					// The query window collects values; frameEvent later appends the resulting
					// variant.
					if(template.queryList.size() != 0)
						queryVariants(template);
					
				}
				
			} else if(y > 15 && x + (y-16) * 10 + objectPage * 140 < objectDisplay.size()) {
				
				// Row 16 is the first object row, so the index is x + (y - 16) * 10 + page * 140.
				selectedObject = x + (y-16) * 10 + objectPage * 140;
				selectedTile = -1;
				
			}
			
			if(variantMenu != -1) {
				// Inside a variant menu, the palette cell of the browsed object shows the icon of
				// the currently selected variant.
				objectSheet.set(variantMenu, objectDisplay.get(selectedObject));
			}
			
		}
		
		if(x > 9) {
			
			// place block
			if(selectedTile != -1) {
				// The first shift-click stores a corner. Later shift-clicks fill the inclusive
				// rectangle between that corner and the click on the working layer. doKeyCheck
				// clears the corner when shift is released.
				if(window.keyCheck(KeyEvent.VK_SHIFT)) {
					if(selX != -1) {
						// A view origin beyond the level grows it to one screen past the origin.
						// For example, navX = 30 with width 30 gives width 60. The resize replaces
						// workingLayer, so it has to happen before the write.
						if(navX+1 > levelWidth)
							resizeLevel(navX+30, levelHeight);
						if(navY+1 > levelHeight)
							resizeLevel(levelWidth, navY+30);
						int x1, x2, y1, y2;
						if(x < selX) {
							x1 = x-10;
							x2 = selX-10;
						} else {
							x1 = selX-10;
							x2 = x-10;
						}
						if(y < selY) {
							y1 = y;
							y2 = selY;
						} else {
							y1 = selY;
							y2 = y;
						}
						for(int i = y1; i <= y2; i++)
							for(int c = x1; c <= x2; c++)
								workingLayer[navX+c][navY+i] = (short)selectedTile;
					} else {
						selX = x;
						selY = y;
					}
				} else {
					if(navX+1 > levelWidth)
						resizeLevel(navX+30, levelHeight);
					if(navY+1 > levelHeight)
						resizeLevel(levelWidth, navY+30);
					workingLayer[navX+x-10][navY+y] = (short)selectedTile;
				}
			}
			
			// or, place object
			else if(selectedObject != -1 && x+navX-10 < levelWidth && y+navY < levelHeight) {
				if(window.keyCheck(KeyEvent.VK_SHIFT)) {
					for(int i = 0; i < objectList.size(); i++) {
						GameObject obj = objectList.get(i);
						// Shift-click removes every object on the cell; i-- keeps the loop from
						// skipping the element that shifts into the removed slot.
						if(obj.x == navX+x-10 && obj.y == navY+y)
							objectList.remove(i--);
					}
				} // else place object
				else if (variantMenu == -1) {
				    int objUsed;
					if(variantsList.get(selectedObject) == null) {
						// A plain object's id is the index of its bare name, added at import.
						objUsed = objectNameListExt.indexOf(objectNameList.get(selectedObject));
					} else {
						// A variant object's id is the index of "base#variantName" for the variant
						// chosen in objectVariant. A combination not seen yet is appended to both
						// extended lists, so the new id indexes the matching sprite.
						objUsed = objectNameListExt.indexOf(objectNameList.get(selectedObject) + "#" + variantsList.get(selectedObject).nameList.get(objectVariant.get(selectedObject)));
						if(objUsed == -1) {
							objectNameListExt.add(objectNameList.get(selectedObject) + "#" + variantsList.get(selectedObject).nameList.get(objectVariant.get(selectedObject)));
							objectSheetExt.add(variantsList.get(selectedObject).iconList.get(objectVariant.get(selectedObject)));
							objUsed = objectNameListExt.size()-1;
						}
					}
					objectList.add(new GameObject(objUsed, navX+x-10, navY+y));
				} else {
					// In a variant menu, selectedObject is the variant index itself, and
					// variantMenu names the base object.
					int objUsed = objectNameListExt.indexOf(objectNameList.get(variantMenu)+"#"+variantsList.get(variantMenu).nameList.get(selectedObject));
					if(objUsed == -1) {
						objectNameListExt.add(objectNameList.get(variantMenu)+"#"+variantsList.get(variantMenu).nameList.get(selectedObject));
						objectSheetExt.add(variantsList.get(variantMenu).iconList.get(selectedObject));
						objUsed = objectNameListExt.size()-1;
					}
					objectList.add(new GameObject(objUsed, navX+x-10, navY+y));
				}
			}
			
		}
		
	}
	
	public void doKeyCheck() {
		
		// A shift rectangle's corner lasts only while shift is held.
		if(!window.keyCheck(KeyEvent.VK_SHIFT)) {
			selX = -1;
			selY = -1;
		}
		
		// Each Control shortcut resets its own entry in window.keysPressed after acting, so one
		// press triggers it once.
		if(window.keyCheck(KeyEvent.VK_CONTROL)) {
			if(window.keyCheck(KeyEvent.VK_G)) {
				showGrid = !showGrid;
				window.keysPressed[KeyEvent.VK_G] = false;
			}
			if(window.keyCheck(KeyEvent.VK_V)) {
				if(selectedObject != -1 && variantMenu == -1) {
					if(variantsList.get(selectedObject) != null) {
						// Entering the menu: the palette index is remembered, the selection moves
						// to that object's stored variant, and the page turns to show it.
						variantMenu = selectedObject;
						selectedObject = objectVariant.get(selectedObject);
						objectDisplay = variantsList.get(variantMenu).iconList;
						objectPage = selectedObject / 140;
					}
				} else if(selectedObject != -1) {
					// Leaving the menu: the chosen variant is stored for the object, the palette
					// selection is restored, and the last palette page is shown.
					objectVariant.set(variantMenu, selectedObject);
					selectedObject = variantMenu;
					variantMenu = -1;
					objectDisplay = objectSheet;
					objectPage = objectSheet.size() / 140;
				}
				window.keysPressed[KeyEvent.VK_V] = false;
			}
			if(window.keyCheck(KeyEvent.VK_S)) {
				saveMap();
				window.keysPressed[KeyEvent.VK_S] = false;
			}
			if(window.keyCheck(KeyEvent.VK_O)) {
				loadMap();
				window.keysPressed[KeyEvent.VK_O] = false;
			}
			if(window.keyCheck(KeyEvent.VK_L)) {
				// Shift+L jumps to layer 0; plain L cycles through the layers and wraps around.
				if(window.keyCheck(KeyEvent.VK_SHIFT)) {
					selectedLayer = 0;
				} else {
					selectedLayer++;
					if(selectedLayer >= tileData.length)
						selectedLayer = 0;
				}
				workingLayer = tileData[selectedLayer];
				window.keysPressed[KeyEvent.VK_L] = false;
			}
			if(window.keyCheck(KeyEvent.VK_MINUS)) {
				// Removes the selected layer when more than one exists, keeping the others in
				// order. The last layer becomes selected.
				if(tileData.length > 1) {
					ArrayList<short[][]> tileCopy = new ArrayList<short[][]>();
					for(int i = 0; i < tileData.length; i++) {
						tileCopy.add(tileData[i]);
					}
					tileData = new short[tileCopy.size()-1][levelWidth][levelHeight];
					int index = 0;
					for(int i = 0; i < tileCopy.size(); i++) {
						if(i != selectedLayer) {
							tileData[index] = tileCopy.get(i);
							index++;
						}
					}
					selectedLayer = tileData.length-1;
					workingLayer = tileData[selectedLayer];
				}
				window.keysPressed[KeyEvent.VK_MINUS] = false;
			}
			// Adds a layer on either Shift with equals or key code 43. The new layer is filled
			// with -1 at the current level size and selected.
			if((window.keyCheck(KeyEvent.VK_EQUALS) && window.keyCheck(KeyEvent.VK_SHIFT)) || window.keyCheck(43)) {
				ArrayList<short[][]> tileCopy = new ArrayList<short[][]>();
				for(int i = 0; i < tileData.length; i++) {
					tileCopy.add(tileData[i]);
				}
				tileData = new short[tileCopy.size()+1][levelWidth][levelHeight];
				for(int i = 0; i < tileCopy.size(); i++) {
					tileData[i] = tileCopy.get(i);
				}
				tileData[tileData.length-1] = getNewLayer();
				selectedLayer = tileData.length-1;
				workingLayer = tileData[selectedLayer];
				window.keysPressed[KeyEvent.VK_EQUALS] = false;
				window.keysPressed[43] = false;
			}
		}
		// Each arrow key flag holds the key's state from the previous call, so holding a key moves
		// the view only once.
		if(!upKey && window.keyCheck(KeyEvent.VK_UP)) {
			upKey = true;
			if(navY > 0)
				navY-=30;
			selX = -1;
			selY = -1;
		}
		if(!leftKey && window.keyCheck(KeyEvent.VK_LEFT)) {
			leftKey = true;
			if(navX > 0)
				navX-=30;
			selX = -1;
			selY = -1;
		}
		if(!downKey && window.keyCheck(KeyEvent.VK_DOWN)) {
			downKey = true;
			// Down and right may move one screen past the level's end, where a placement then
			// grows the level. Up and left stop at 0.
			if(navY < levelHeight)
				navY+=30;
			selX = -1;
			selY = -1;
		}
		if(!rightKey && window.keyCheck(KeyEvent.VK_RIGHT)) {
			rightKey = true;
			if(navX < levelWidth)
				navX+=30;
			selX = -1;
			selY = -1;
		}
		
		upKey = window.keyCheck(KeyEvent.VK_UP);
		leftKey = window.keyCheck(KeyEvent.VK_LEFT);
		downKey = window.keyCheck(KeyEvent.VK_DOWN);
		rightKey = window.keyCheck(KeyEvent.VK_RIGHT);
		
	}
	
	public void importTiles(String name) {
		
		// A tileset already imported under the same name is ignored.
		for(int i = 0; i < tilesets.size(); i++) {
			if(name.equals(tilesets.get(i).path)) {
				return;
			}
		}
		
		importSheet = new Spritesheet("resources/tilesets/" + name);
		Sprite[] tempSheet = importSheet.toSpriteArray(16, 16);
		// Records the tileset's inclusive global index range. With 100 tiles already loaded, a
		// 64-tile sheet is recorded as 100 to 163.
		tilesets.add(new TileSet(name, tileSheet.size(), tileSheet.size() + tempSheet.length - 1));
		for(int i = 0; i < tempSheet.length; i++)
			tileSheet.add(tempSheet[i]);
		if(selectedTile == -1) {
			selectedTile = 0;
			selectedObject = -1;
		}
		
	}
	
	public void queryVariants(VariantTemplate template) {
		// frameEvent handles the result once the window closes.
		queryWindow = new QueryWindow(template);
		for(int i = 0; i < template.queryList.size(); i++) {
			
		}
	}
	
	/**
	 * For each layer, copies the old cells into a temporary array, allocates width by height
	 * filled with -1, then copies back the overlapping part. Growing 30 by 30 to 60 by 30 leaves
	 * columns 30 to 59 empty.
	 */
	public void resizeLevel(int width, int height) {
		for(int layer = 0; layer < tileData.length; layer++) {
			short[][] tempData = new short[levelWidth][levelHeight];
			for(int i = 0; i < levelWidth; i++) {
				for(int c = 0; c < levelHeight; c++) {
					tempData[i][c] = tileData[layer][i][c];
				}
			}
			tileData[layer] = new short[width][height];
			for(int i = 0; i < width; i++) {
				for(int c = 0; c < height; c++) {
					tileData[layer][i][c] = -1;
				}
			}
			for(int i = 0; i < levelWidth && i < width; i++) {
				for(int c = 0; c < levelHeight && c < height; c++) {
					tileData[layer][i][c] = tempData[i][c];
				}
			}
		}
		levelWidth = width;
		levelHeight = height;
		workingLayer = tileData[selectedLayer];
	}
	
	public short[][] getNewLayer() {
		short[][] result = new short[levelWidth][levelHeight];
		for(int i = 0; i < levelWidth; i++) {
			for(int j = 0; j < levelHeight; j++) {
				result[i][j] = -1;
			}
		}
		return result;
	}
	
	public void saveMap() {
		
		// A level with no cells has nothing to save.
		if(levelWidth < 1 || levelHeight < 1)
			return;
		
		readBit = 0;
		writeBit = 0;
		
		// Find which tiles have been used
		int[] tileFrequencies = new int[tileSheet.size()];
		for(int i = 0; i < tileFrequencies.length; i++) 
			tileFrequencies[i] = 0;
		for(int layer = 0; layer < tileData.length; layer++) {
			for(int i = 0; i < levelWidth; i++) {
				for(int c = 0; c < levelHeight; c++) {
					// Saving needs every cell of every layer to hold a tile; a single empty cell
					// ends the save without writing or reporting anything.
					if(tileData[layer][i][c] == -1)
						return;
					tileFrequencies[tileData[layer][i][c]]++;
				}
			}
		}
		int numTiles = 0;
		for(int i = 0; i < tileFrequencies.length; i++) 
			if(tileFrequencies[i] != 0)
				numTiles++;
		boolean[] setsUsed = new boolean[tilesets.size()];
		int[] saveIndicies = new int[tileSheet.size()];
		int[] tilesUsed = new int[numTiles];
		int saveIndex = 0;
		int workingIndex = 0;
		int indexCount = 0;
		// Gives each used tile a compact index, in tileset order, in saveIndicies. tilesUsed holds
		// each used tile's index within the concatenation of only the used tilesets, which is the
		// sheet loadMap rebuilds. For example, with set A (0 to 9) unused and tiles 12 and 15 of
		// set B (10 to 19) used, workingIndex is 0 at B, so tilesUsed is [2, 5].
		for(int i = 0; i < tilesets.size(); i++) {
			TileSet tileset = tilesets.get(i);
			for(int c = tileset.startIndex; c <= tileset.endIndex; c++) {
				if(tileFrequencies[c] > 0) {
					setsUsed[i] = true;
					saveIndicies[c] = saveIndex;
					tilesUsed[indexCount] = (workingIndex + c - tileset.startIndex);
					indexCount++;
					saveIndex++;
				} else
					saveIndicies[c] = -1;
			}
			if(setsUsed[i])
				workingIndex += tileset.getLength();
		}
		String usedSetNames = "";
		for(int i = 0; i < setsUsed.length; i++) {
			if(setsUsed[i])
				usedSetNames += tilesets.get(i).path + ",";
		}
		// Drops the trailing comma and ends the list with ';'. At least one set is used here,
		// because every cell holds a tile.
		usedSetNames = usedSetNames.substring(0, usedSetNames.length()-1) + ";";
		char[] usedSetChars = usedSetNames.toCharArray();
		
		// Tile part 1 - new tilesets
		ArrayList<TileSet> saveSets = new ArrayList<TileSet>();
		for(int i = 0; i < tilesets.size(); i++) {
			if(setsUsed[i]) {
				saveSets.add(tilesets.get(i));
			}
		}
		
		// Tile part 2 - find range of same tiles in a line
		short[][][] tileCopy = new short[tileData.length][levelWidth][levelHeight];
		for(int layer = 0; layer < tileData.length; layer++) {
			for(int i = 0; i < levelWidth; i++) {
				for(int c = 0; c < levelHeight; c++) {
					tileCopy[layer][i][c] = tileData[layer][i][c];
				}
			}
		}
		ArrayList<ArrayList<TileRange>> horizRanges = new ArrayList<ArrayList<TileRange>>();
		ArrayList<ArrayList<TileRange>> vertRanges = new ArrayList<ArrayList<TileRange>>();
		ArrayList<ArrayList<TileRange>> fullRanges = new ArrayList<ArrayList<TileRange>>();
		for(int i = 0; i < tileData.length; i++) {
			horizRanges.add(new ArrayList<TileRange>());
			vertRanges.add(new ArrayList<TileRange>());
			fullRanges.add(new ArrayList<TileRange>());
		}
		// Covers each layer with runs, visiting cells column by column. Cells already covered are
		// set to -1 in tileCopy, and cells never covered remain as loose tiles written one by one.
		for(int layer = 0; layer < tileData.length; layer++) {
			for(int i = 0; i < levelWidth; i++) {
				for(int j = 0; j < levelHeight; j++) {
					short workingTile = tileCopy[layer][i][j];
					short rightTile;
					short downTile;
					if(i == levelWidth-1)
						rightTile = -1;
					else
						rightTile = tileCopy[layer][i+1][j];
					if(j == levelHeight-1)
						downTile = -1;
					else
						downTile = tileCopy[layer][i][j+1];
					
					if(workingTile != -1) {
						// When both the right and the lower neighbour match, it searches
						// rectangles anchored at (i, j) row by row. Each row may extend only as
						// far as the narrowest row so far, and the candidate with the greatest
						// getArea() is kept. A 3 by 2 level of tile 7 becomes one range from (0,0)
						// to (2,1).
						if((workingTile == rightTile) && (workingTile == downTile)) {
							int tileX = 0;
							int tileY = 0;
							int maxWidth = levelWidth;
							TileRange maxAreaRange = new TileRange(-1,-1,-1,-1,-1);
							while(tileCopy[layer][i+tileX][j+tileY] == workingTile) {
								while(tileCopy[layer][i+tileX][j+tileY] == workingTile && tileX < maxWidth) {
									TileRange workingRange = new TileRange(i,j,i+tileX,j+tileY,workingTile);
									if(workingRange.getArea() > maxAreaRange.getArea())
										maxAreaRange = workingRange;
									tileX++;
									if(i+tileX >= levelWidth)
										break;
								}
								if(tileX < maxWidth)
									maxWidth = tileX;
								tileX = 0;
								tileY++;
								if(j+tileY >= levelHeight)
									break;
							}
							for(int k = maxAreaRange.x1; k <= maxAreaRange.x2; k++)
								for(int l = maxAreaRange.y1; l <= maxAreaRange.y2; l++)
									tileCopy[layer][k][l] = -1;
							fullRanges.get(layer).add(maxAreaRange);
						} else if(workingTile == rightTile) {
							int tilepos = i;
							while(tileCopy[layer][tilepos][j] == workingTile) {
								tileCopy[layer][tilepos][j] = -1;
								tilepos++;
								if(tilepos >= levelWidth)
									break;
							}
							horizRanges.get(layer).add(new TileRange(i,j,tilepos-1,j,workingTile));
						} else if(workingTile == downTile) {
							int tilepos = j;
							while(tileCopy[layer][i][tilepos] == workingTile && tilepos < levelHeight) {
								tileCopy[layer][i][tilepos] = -1;
								tilepos++;
								if(tilepos >= levelHeight)
									break;
							}
							vertRanges.get(layer).add(new TileRange(i,j,i,tilepos-1,workingTile));
						}
					}
				}
			}
		}
		
		// Object part 1 - find used objects
		int[] objectFrequencies = new int[objectSheetExt.size()];
		int numObjects = 0;
		for(int i = 0; i < objectList.size(); i++)
			objectFrequencies[objectList.get(i).id]++;
		for(int i = 0; i < objectFrequencies.length; i++)
			if(objectFrequencies[i] > 0)
				numObjects++;
		// usedObjects lists the extended ids in use in ascending order, and objectIndicies maps
		// each such id to its position there, which is what gets written for each placed object.
		int[] usedObjects = new int[numObjects];
		int[] objectIndicies = new int[objectFrequencies.length];
		int index = 0;
		for(int i = 0; i < objectFrequencies.length; i++) {
			if(objectFrequencies[i] > 0) {
				usedObjects[index] = i;
				objectIndicies[i] = index;
				index++;
			} else {
				objectIndicies[i] = -1;
			}
		}
		
		// Find out which objects have been used
		String usedObjectNames = "";
		// The extended names of the used objects are written in usedObjects order, which the
		// placed objects' indices count in, comma separated and ended by ';'. An empty list is
		// written as a lone ';'.
		for(int i = 0; i < usedObjects.length; i++) {
			usedObjectNames += objectNameListExt.get(usedObjects[i]);
			if(i != usedObjects.length-1) {
				usedObjectNames += ",";
			} else {
				usedObjectNames += ";";
			}
		}
		if(usedObjects.length == 0)
			usedObjectNames = ";";
		char[] usedObjectChars = usedObjectNames.toCharArray();
	
		// Tile part 3 - find how much space to allot for each section
		int lengthBits = numBits(workingLayer.length-1);
		int heightBits = numBits(workingLayer[0].length-1);
		int looseCount = 0;
		int tileBits = numBits(tilesUsed.length-1);
		int objectBits = numBits(usedObjects.length-1);
		int tileListBits = numBits(workingIndex-1);
		for(int layer = 0; layer < tileData.length; layer++) {
			for(int i = 0; i < levelWidth; i++) {
				for(int c = 0; c < levelHeight; c++) {
					if(tileCopy[layer][i][c] != -1)
						looseCount++;
				}
			}
		}
		int fullRangeCount = 0;
		int horizRangeCount = 0;
		int vertRangeCount = 0;
		for(int i = 0; i < fullRanges.size(); i++)
			fullRangeCount += fullRanges.get(i).size();
		for(int i = 0; i < horizRanges.size(); i++)
			horizRangeCount += horizRanges.get(i).size();
		for(int i = 0; i < vertRanges.size(); i++)
			vertRangeCount += vertRanges.get(i).size();
		// Buffer size in bits, rounded up to whole bytes: a fixed header part, 96 per layer for
		// the three 32-bit range counts, 8 per name character including the ';' terminators, then
		// each entry's field widths. The record layouts are full (id, x1, x2, y1, y2), horizontal
		// (id, x1, x2, y1), vertical (id, x1, y1, y2) and loose (id).
		outData = new byte[(int)Math.ceil((136 + 96*tileData.length + usedSetNames.length()*8 + usedObjectNames.length()*8 + tilesUsed.length*tileListBits + (objectBits + lengthBits + heightBits)*objectList.size() + 
				((lengthBits + heightBits)*2 + tileBits) * fullRangeCount + ((lengthBits*2) + heightBits + tileBits) * horizRangeCount + (lengthBits + (heightBits*2) + tileBits) * vertRangeCount + (looseCount * numBits(tilesUsed.length-1))) / 8.0f)];
		
		// Save all data to bits
		writeBits(0x434D46, 24);
		writeBits(50, 8);
		writeBits(tileData.length, 8);
		writeBits(levelWidth, 16);
		writeBits(levelHeight, 16);
		writeBits(tilesUsed.length, 16);
		writeBits(objectList.size(), 32);
		for(int i = 0; i < usedSetChars.length; i++)
			writeBits(usedSetChars[i], 8);
		for(int i = 0; i < usedObjectChars.length; i++)
			writeBits(usedObjectChars[i], 8);
		for(int i = 0; i < tilesUsed.length; i++)
			writeBits(tilesUsed[i], tileListBits);
		for(int i = 0; i < objectList.size(); i++) {
			GameObject obj = objectList.get(i);
			writeBits(objectIndicies[obj.id], objectBits);
			writeBits(obj.x, lengthBits);
			writeBits(obj.y, heightBits);
		}
		for(int layer = 0; layer < tileData.length; layer++) {
			writeBits(fullRanges.get(layer).size(), 32);
			writeBits(horizRanges.get(layer).size(), 32);
			writeBits(vertRanges.get(layer).size(), 32);
			for(int i = 0; i < fullRanges.get(layer).size(); i++) {
				TileRange workingRange = fullRanges.get(layer).get(i);
				writeBits(saveIndicies[workingRange.id], tileBits);
				writeBits(workingRange.x1, lengthBits);
				writeBits(workingRange.x2, lengthBits);
				writeBits(workingRange.y1, heightBits);
				writeBits(workingRange.y2, heightBits);
			}
			for(int i = 0; i < horizRanges.get(layer).size(); i++) {
				TileRange workingRange = horizRanges.get(layer).get(i);
				writeBits(saveIndicies[workingRange.id], tileBits);
				writeBits(workingRange.x1, lengthBits);
				writeBits(workingRange.x2, lengthBits);
				writeBits(workingRange.y1, heightBits);
			}
			for(int i = 0; i < vertRanges.get(layer).size(); i++) {
				TileRange workingRange = vertRanges.get(layer).get(i);
				writeBits(saveIndicies[workingRange.id], tileBits);
				writeBits(workingRange.x1, lengthBits);
				writeBits(workingRange.y1, heightBits);
				writeBits(workingRange.y2, heightBits);
			}
			// Loose tiles are written column by column, the same order loadMap uses to fill the
			// cells its ranges left at -1.
			for(int i = 0; i < levelWidth; i++) {
				for(int c = 0; c < levelHeight; c++) {
					if(tileCopy[layer][i][c] != -1)
						writeBits(saveIndicies[tileCopy[layer][i][c]], tileBits);
				}
			}
		}
		
		// Save everything
		chooser = new JFileChooser("resources/maps");
		int result = chooser.showSaveDialog(window);
		if(result != JFileChooser.CANCEL_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			try {
				// Any existing file is replaced.
				selectedFile.delete();
				selectedFile.createNewFile();
				FileOutputStream stream = new FileOutputStream(selectedFile);
				stream.write(outData);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void loadMap() {
		
		readBit = 0;
		writeBit = 0;
		
		chooser = new JFileChooser("resources/maps");
		int result = chooser.showOpenDialog(window);
		if(result != JFileChooser.CANCEL_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			try {
				if(selectedFile.canRead()) {
					inData = new byte[(int)selectedFile.length()];
					FileInputStream stream = new FileInputStream(selectedFile);
					stream.read(inData);
					stream.close();
				} else
					return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The leading 24-bit constant must match the one saveMap writes.
			if(readBits(24) != 0x434D46) {
				System.out.println("Error: file is corrupted or in an invalid format");
				return;
			}
			
			int versionNum = readBits(8);
			int layerCount = readBits(8);
			levelWidth = readBits(16);
			levelHeight = readBits(16);
			// Cells start at -1 so that the loose-tile pass can tell which cells the ranges did
			// not fill. The layers and palettes they referred to are replaced, so the selections
			// are reset.
			tileData = new short[layerCount][levelWidth][levelHeight];
			workingLayer = tileData[0];
			// The old layers and palettes are gone, so are the selections in them.
			selectedLayer = 0;
			selectedTile = selectedObject = variantMenu = -1;
			for(int layer = 0; layer < layerCount; layer++) {
				for(int i = 0; i < levelWidth; i++) {
					for(int c = 0; c < levelHeight; c++) {
						tileData[layer][i][c] = -1;
					}
				}
			}
			int tilesUsedLength = readBits(16);
			int objectsPlacedLength = readBits(32);
			// Scans ahead to the ';' to count the name characters, rewinds, reads them, then steps
			// over the ';'.
			int tempReadBit = readBit;
			int readChar = 0;
			int index = 0;
			while(readChar != ';') {
				readChar = readBits(8);
				index++;
			}
			readBit = tempReadBit;
			char[] tilesetNames = new char[index-1];
			for(int i = 0; i < index-1; i++)
				tilesetNames[i] = (char)readBits(8);
			readBit += 8;
			String tilesetList = new String(tilesetNames);
			String[] tilesetNameArray = tilesetList.split(",");
			tempReadBit = readBit;
			objectNameList = new ArrayList<String>();
			objectNameListExt = new ArrayList<String>();
			index = 0;
			readChar = 0;
			while(readChar != ';') {
				readChar = readBits(8);
				index++;
			}
			readBit = tempReadBit;
			char[] objectNames = new char[index-1];
			for(int i = 0; i < index-1; i++)
				objectNames[i] = (char)readBits(8);
			readBit += 8;
			String objectString = new String(objectNames);
			String[] objectNameArray;
			// Splitting an empty string yields one empty element, so an empty list is handled
			// separately.
			if(objectString.equals("")) {
				objectNameArray = new String[0];
			} else {
				objectNameArray = objectString.split(",");
			}
			// Rebuilds the list of distinct base names; a name with exactly one '#' counts as
			// "base#variant".
			for(int i = 0; i < objectNameArray.length; i++) {
				objectNameListExt.add(objectNameArray[i]);
				if(objectNameArray[i].split("#").length == 2) {
					String workingName = objectNameArray[i].split("#")[0];
					if(!objectNameList.contains(workingName))
						objectNameList.add(workingName);
				} else {
					if(!objectNameList.contains(objectNameArray[i]))
						objectNameList.add(objectNameListExt.get(objectNameListExt.size()-1));
				}
			}
			// Tilesets are reimported in the saved order, so global tile indices line up with the
			// stored tilesUsed values. The reset also keeps importTiles from skipping any name.
			tilesets = new ArrayList<TileSet>();
			tileSheet = new ArrayList<Sprite>();
			for(int i = 0; i < tilesetNameArray.length; i++) {
				importTiles(tilesetNameArray[i]);
			}
			short[] tilesUsed = new short[tilesUsedLength];
			int tileBits = numBits(tilesUsedLength-1);
			int tileSheetBits = numBits(tileSheet.size()-1);
			for(int i = 0; i < tilesUsedLength; i++) {
				tilesUsed[i] = (short)readBits(tileSheetBits);
			}
			int widthBits = numBits(levelWidth-1);
			int heightBits = numBits(levelHeight-1);
			objectSheet = new ArrayList<Sprite>();
			objectSheetExt = new ArrayList<Sprite>();
			objectList = new ArrayList<GameObject>();
			objectVariant = new ArrayList<Integer>();
			variantsList = new ArrayList<VariantTemplate>();
			objectDisplay = objectSheet;
			// Each base object gets a palette sprite from resources/objects/<name>.png, its
			// variant template if a config exists (otherwise null), and variant 0.
			for(int i = 0; i < objectNameList.size(); i++) {
				String str = objectNameList.get(i);
				File configFile = new File("resources/objects/variants/config/" + str + ".txt");
				if(configFile.exists()) {
					try {
						if(configFile.canRead()) {
							inText = new byte[(int)configFile.length()];
							FileInputStream stream = new FileInputStream(configFile);
							stream.read(inText);
							stream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					String config = new String(inText);
					variantsList.add(new VariantTemplate(str, config));
				} else {
					configFile = null;
					variantsList.add(null);
				}
				str = "resources/objects/" + str + ".png";
				objectSheet.add(new Sprite(str));
				objectVariant.add(0);
			}
			// objectSheetExt is rebuilt in saved name order, so the compact object indices in the
			// file become valid ids directly. A variant missing from its template is added to it.
			for(int i = 0; i < objectNameListExt.size(); i++) {
				String workingName = objectNameListExt.get(i);
				if(workingName.split("#").length == 2) {
					String workingType = workingName.split("#")[0];
					workingName = workingName.split("#")[1];
					for(int j = 0; j < variantsList.size(); j++) {
						// Objects without a variant config have a null template
						if(variantsList.get(j) != null && variantsList.get(j).objectName.equals(workingType)) {
							if(variantsList.get(j).nameList.indexOf(workingName) == -1) {
								variantsList.get(j).addVariant(workingName, variantsList.get(j).getIcon(workingName));
								objectSheetExt.add(variantsList.get(j).getIcon(workingName));
								System.out.println(workingName);
							} else {
								objectSheetExt.add(variantsList.get(j).iconList.get(variantsList.get(j).nameList.indexOf(workingName)));
							}
						}
					}
				} else {
					objectSheetExt.add(new Sprite("resources/objects/" + workingName + ".png"));
				}
			}
			int objectBits = numBits(objectNameArray.length-1);
			for(int i = 0; i < objectsPlacedLength; i++)
				objectList.add(new GameObject(readBits(objectBits), readBits(widthBits), readBits(heightBits)));
			for(int layer = 0; layer < layerCount; layer++) {
				int fullRangesSize = readBits(32);
				int horizRangesSize = readBits(32);
				int vertRangesSize = readBits(32);
				for(int i = 0; i < fullRangesSize; i++) {
					// Range ids are compact indices, mapped through tilesUsed back to global tile
					// indices.
					short id = tilesUsed[readBits(tileBits)];
					int x1 = readBits(widthBits);
					int x2 = readBits(widthBits);
					int y1 = readBits(heightBits);
					int y2 = readBits(heightBits);
					for(int j = x1; j <= x2; j++)
						for(int k = y1; k <= y2; k++)
							tileData[layer][j][k] = id;
				}
				for(int i = 0; i < horizRangesSize; i++) {
					short id = tilesUsed[readBits(tileBits)];
					int x1 = readBits(widthBits);
					int x2 = readBits(widthBits);
					int y1 = readBits(heightBits);
					for(int j = x1; j <= x2; j++)
						tileData[layer][j][y1] = id;
				}
				for(int i = 0; i < vertRangesSize; i++) {
					short id = tilesUsed[readBits(tileBits)];
					int x1 = readBits(widthBits);
					int y1 = readBits(heightBits);
					int y2 = readBits(heightBits);
					for(int j = y1; j <= y2; j++)
						tileData[layer][x1][j] = id;
				}
				for(int i = 0; i < levelWidth; i++) {
					for(int c = 0; c < levelHeight; c++) {
						if(tileData[layer][i][c] == -1)
							tileData[layer][i][c] = tilesUsed[readBits(tileBits)];
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns the smallest i from 1 to 31 with num < 2^i: 59 gives 6, 1 gives 1, and 0 or any
	 * negative value gives 1.
	 */
	public int numBits(int num) {
		for(int i = 31; i > 0; i--) {
			if(num >= (1 << (i-1)))
				return i;
		}
		return 1;
	}
	
	
	
	/**
	 * Reads num bits, most significant first, starting at readBit. When the request reaches the
	 * end of the current byte, all remaining bits of that byte are taken and shifted up. Otherwise
	 * the needed bits are masked out of the byte's middle. For example, readBit 3 and num 10 take
	 * the low 5 bits of byte 0, then the top 5 of byte 1.
	 */
	private int readBits(int num) {
		int result = 0;
		while(num > 0) {
			if(num >= 8 - readBit % 8) {
				int numbits = 8 - readBit % 8;
				int mask = (1 << numbits) - 1;
				result += (inData[readBit >> 3] & mask) << num - numbits;
				num -= numbits;
				readBit += numbits;
			} else {
				int mask = ((1 << num) - 1) << 8 - readBit % 8 - num;
				result += (inData[readBit >> 3] & mask) >> 8 - readBit % 8 - num;
				readBit += num;
				num = 0;
			}
		}
		return result;
	}
	
	/**
	 * Writes the low bits of num, most significant first, into the remaining low bits of the
	 * current byte. It adds rather than ORs, which relies on outData being freshly zeroed. For
	 * example, writing 5 in 4 bits at writeBit 6 adds 1 to byte 0, then 0x40 to byte 1.
	 */
	private void writeBits(int num, int bits) {
		while(bits > 0) {
			int numbits = 8 - writeBit % 8;
			if(bits >= 8 - writeBit % 8) {
				int mask = ((1 << numbits) - 1) << (bits - numbits);
				outData[writeBit / 8] += ((num & mask) >> (bits - numbits)); 
				writeBit += numbits;
				bits -= numbits;
			} else {
				int mask = (1 << bits) - 1;
				outData[writeBit / 8] += ((num & mask) << (numbits - bits));
				writeBit += bits;
				bits = 0;
			}
		}
	}
	
}
