/*
 * Drives the editor end to end: before each test the resources folder is rebuilt from scratch, the
 * four icon images are copied in from the project folder named by the basedir property, and a new
 * GameWindow is opened whose GUI the helpers work on. Helpers write sheets whose tiles are solid,
 * known colours, run frames and clicks on the event thread, hold keys through keysPressed and
 * answer the file chooser that GUI opens. Pixels are read inside the same event-thread task that
 * drew the frame, so the window's own frame loop cannot draw in between. Map tests save under
 * resources/maps and reopen the file, often in a second editor, to compare layers and placed
 * objects.
 */
package main;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives a real GameWindow and GUI under Xvfb. Surefire runs it in target/test-work, where each
 * test makes its own resources folder. Tile k of a sheet made with seed s has the colour
 * (s << 16) + k + 1.
 */
public class EditorTest {
	
	/**
	 * Expected colours as RGB without alpha, matching the mask applied in pixel.
	 */
	static final int WHITE = 0xFFFFFF, GREY = 0xA0A0A0, BLACK = 0, RED = 0xFF0000;
	GameWindow window;
	GUI gui;
	
	@Before
	public void start() throws Exception {
		// Reverse order puts every file before its folder, since File.delete does not remove a
		// folder that still has entries.
		if(Files.exists(Path.of("resources")))
			try(Stream<Path> files = Files.walk(Path.of("resources"))) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		for(String folder : new String[] {"images", "tilesets", "objects/variants/config", "maps"})
			Files.createDirectories(Path.of("resources", folder));
		// Only these four icons are copied; every sheet and config a test needs is written by that
		// test.
		for(String icon : new String[] {"add_icon", "arrow_left_icon", "arrow_right_icon", "null_icon"})
			Files.copy(Path.of(System.getProperty("basedir"), "resources/images", icon + ".png"), Path.of("resources/images", icon + ".png"));
		// The constructor shows a frame and starts the frame loop thread, so test code and the
		// loop share the event thread.
		window = new GameWindow();
		gui = window.gui;
	}
	
	@After
	public void close() {
		// Disposing every window, dialogs and query windows included, makes isDisplayable false
		// and so ends the frame loop.
		for(Window w : Window.getWindows())
			w.dispose();
	}
	
	static int color(int seed, int k) {
		// Example: color(0x40, 5) = 0x400000 + 6 = 0x400006; the + 1 keeps tile 0 from being
		// black.
		return (seed << 16) + k + 1;
	}
	
	static void sheet(String path, int columns, int rows, int seed) throws Exception {
		// Tile k sits at column k%columns and row k/columns, the order toSpriteArray cuts it in;
		// for a 4x2 sheet, k = 5 is drawn at (16, 16).
		BufferedImage image = new BufferedImage(columns*16, rows*16, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		for(int k = 0; k < columns*rows; k++) {
			g.setColor(new Color(color(seed, k)));
			g.fillRect((k%columns)*16, (k/columns)*16, 16, 16);
		}
		ImageIO.write(image, "png", new File("resources/" + path));
	}
	
	static void config(String object, String text) throws Exception {
		Files.writeString(Path.of("resources/objects/variants/config/" + object + ".txt"), text);
	}
	
	static void onEdt(Runnable action) throws Exception {
		// Blocks until action has run, so it must be called from the test thread and never from
		// the event thread.
		SwingUtilities.invokeAndWait(action);
	}
	
	void frame() throws Exception {
		onEdt(window::drawFrame);
	}
	
	// The colour drawn at pixel (x, y) of a new frame, read before the loop draws the next one
	int pixel(int x, int y) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		int[] rgb = new int[1];
		onEdt(() -> {
			window.drawFrame();
			rgb[0] = window.image.getRGB(x, y) & 0xFFFFFF;
		});
		return rgb[0];
	}
	
	int cellColor(int x, int y) throws Exception {
		// Centre of a 16-pixel cell, away from grid lines: cell (12, 3) reads pixel (200, 56).
		return pixel(x*16+8, y*16+8);
	}
	
	void click(int x, int y) throws Exception {
		// Takes grid cells, the same units that mousePressed passes after dividing by 16.
		onEdt(() -> gui.doClick(x, y));
	}
	
	void shiftClicks(int... cells) throws Exception {
		// Shift stays down across every click, then one frame is drawn with it up.
		window.keysPressed[VK_SHIFT] = true;
		for(int i = 0; i < cells.length; i += 2)
			click(cells[i], cells[i+1]);
		window.keysPressed[VK_SHIFT] = false;
		frame();
	}
	
	void press(int... keys) throws Exception {
		for(int key : keys)
			window.keysPressed[key] = true;
		frame();
		// Keys are down for exactly one frame and up for the next, so frameEvent sees each press
		// begin and end.
		for(int key : keys)
			window.keysPressed[key] = false;
		frame();
	}
	
	void waitFor(BooleanSupplier condition) throws Exception {
		boolean[] met = new boolean[1];
		// At most 500 checks 10 ms apart, about five seconds; each check runs on the event thread,
		// where GUI changes its state.
		for(int i = 0; i < 500 && !met[0]; i++) {
			onEdt(() -> met[0] = condition.getAsBoolean());
			Thread.sleep(10);
		}
		assertTrue(met[0]);
	}
	
	// Lets action open GUI's file dialog, checks that it opens in folder and picks name there.
	void choose(Runnable action, String folder, String name) throws Exception {
		// Cleared first so a chooser left from an earlier call cannot satisfy the wait.
		onEdt(() -> gui.chooser = null);
		action.run();
		waitFor(() -> gui.chooser != null && gui.chooser.isShowing());
		assertTrue(gui.chooser.getCurrentDirectory().toPath().endsWith(folder));
		onEdt(() -> {
			// The selection is resolved against the working directory, the test's own folder.
			gui.chooser.setSelectedFile(new File(folder, name).getAbsoluteFile());
			gui.chooser.approveSelection();
		});
		// Waits until every event queued before it, including the work done after approval, has
		// run.
		onEdt(() -> {});
		// Clears the keys a shortcut left held so later frames do not act on them again.
		Arrays.fill(window.keysPressed, false);
	}
	
	void importFile(int x, int y, String folder, String name) throws Exception {
		// The click is only queued, so this thread is free to answer the dialog that the click
		// opens.
		choose(() -> SwingUtilities.invokeLater(() -> gui.doClick(x, y)), folder, name);
	}
	
	void shortcut(int key, String name) throws Exception {
		choose(() -> {
			// No frame is drawn here; the frame loop's next frame sees Ctrl and the key down.
			window.keysPressed[VK_CONTROL] = true;
			window.keysPressed[key] = true;
		}, "resources/maps", name);
	}
	
	// A 30x30 level painted with tile 0 of a.png (8 tiles), tile 2 in the block (2..4, 3..5)
	void paintedLevel() throws Exception {
		sheet("tilesets/a.png", 4, 2, 0x40);
		importFile(0, 1, "resources/tilesets", "a.png");
		click(0, 1);
		// The level view starts at screen column 10, so these corners fill level cells (0, 0) to
		// (29, 29).
		shiftClicks(10, 0, 39, 29);
		click(2, 1);
		// Screen cells (12..14, 3..5) are level cells (2..4, 3..5).
		shiftClicks(12, 3, 14, 5);
	}
	
	void importObject(String name, int seed) throws Exception {
		sheet("objects/" + name + ".png", 1, 1, seed);
		// The object row's add slot is at row 16, in the column after the last object.
		importFile(gui.objectSheet.size(), 16, "resources/objects", name + ".png");
	}
	
	// door.txt: the queried key size, variants red and blue
	void door() throws Exception {
		sheet("objects/variants/red.png", 1, 1, 0x21);
		sheet("objects/variants/blue.png", 1, 1, 0x22);
		// The first line queries size; both variants fix color, and red is the default.
		config("door", "size\ncolor:red&size:1 red.png\ncolor:blue&size:1 blue.png\n");
		importObject("door", 0x20);
	}
	
	List<String> placed(GUI gui) {
		// Keeps objectList order and duplicates, so list equality checks both.
		List<String> result = new ArrayList<String>();
		for(GameObject obj : gui.objectList)
			result.add(gui.objectNameListExt.get(obj.id) + "@" + obj.x + "," + obj.y);
		return result;
	}
	
	// Saves the editor's map, opens it in a fresh editor and checks that the layers and objects are
	// the same; returns the fresh editor's GUI.
	GUI saveAndOpenInANewEditor() throws Exception {
		shortcut(VK_S, "test.map");
		// The old editor is closed but its GUI is kept for the comparison below.
		close();
		GUI saved = gui;
		window = new GameWindow();
		gui = window.gui;
		shortcut(VK_O, "test.map");
		// deepEquals compares every cell of every layer.
		assertTrue(Arrays.deepEquals(saved.tileData, gui.tileData));
		assertEquals(placed(saved), placed(gui));
		return gui;
	}
	
	@Test
	public void startShowsPanelsGridAndLevelView() throws Exception {
		waitFor(() -> window.isShowing() && window.getWidth() == 640 && window.getHeight() == 480);
		// An empty level cell is grey, the right edge of a cell is a black grid line and an empty
		// palette cell is white.
		assertEquals(GREY, cellColor(12, 3));
		assertEquals(BLACK, pixel(12*16+15, 3*16+8));
		assertEquals(WHITE, cellColor(2, 3));
		assertEquals(BLACK, pixel(80, 240));
	}
	
	@Test
	public void importTilesetAddsItsTilesRowByRow() throws Exception {
		sheet("tilesets/a.png", 4, 2, 0x40);
		importFile(0, 1, "resources/tilesets", "a.png");
		assertEquals(8, gui.tileSheet.size());
		assertEquals(color(0x40, 5), cellColor(5, 1));
		importFile(8, 1, "resources/tilesets", "a.png");
		// Importing the same file again adds no tiles.
		assertEquals(8, gui.tileSheet.size());
	}
	
	@Test
	public void arrowsPageThePalettes() throws Exception {
		sheet("tilesets/big.png", 10, 15, 0x40);
		importFile(0, 1, "resources/tilesets", "big.png");
		click(9, 0);
		click(3, 1);
		// Paging moves by 140 tiles, so palette cell (3, 1) on the second page is tile 140 + 3 =
		// 143.
		assertEquals(143, gui.selectedTile);
		assertEquals(color(0x40, 143), cellColor(3, 1));
		assertEquals(RED, pixel(48, 16));
		click(0, 0);
		click(3, 1);
		assertEquals(3, gui.selectedTile);
		// Variants from 140 on have another icon
		sheet("objects/variants/near.png", 1, 1, 0x21);
		sheet("objects/variants/far.png", 1, 1, 0x22);
		// An empty first line queries no keys; variants 0..139 use near.png and 140..144 far.png.
		String variants = "\n";
		for(int i = 0; i < 145; i++)
			variants += "n:" + i + (i < 140 ? " near.png\n" : " far.png\n");
		config("many", variants);
		importObject("many", 0x20);
		click(0, 16);
		press(VK_CONTROL, VK_V);
		// Ctrl+V opened the variant row at row 16; (9, 15) pages it the same way as the tile
		// palette.
		click(9, 15);
		click(3, 16);
		assertEquals(143, gui.selectedObject);
		assertEquals(color(0x22, 0), cellColor(3, 16));
		assertEquals(0xFF00FF, pixel(48, 256));
		// Only 145 variants exist, so the cell for variant 145 is left white.
		assertEquals(WHITE, cellColor(5, 16));
		click(0, 15);
		click(3, 16);
		assertEquals(3, gui.selectedObject);
	}
	
	@Test
	public void paintAndFillTheLevel() throws Exception {
		sheet("tilesets/a.png", 4, 2, 0x40);
		importFile(0, 1, "resources/tilesets", "a.png");
		click(1, 1);
		assertEquals(RED, pixel(16, 16));
		click(12, 3);
		assertEquals(1, gui.tileData[0][2][3]);
		assertEquals(30, gui.levelWidth);
		assertEquals(30, gui.levelHeight);
		assertEquals(color(0x40, 1), cellColor(12, 3));
		click(3, 1);
		// Corners may come in any order: (15, 6) then (14, 4) fills level cells x 4..5, y 4..6,
		// and (3, 4) stays -1.
		shiftClicks(15, 6, 14, 4);
		for(int x = 4; x <= 5; x++)
			for(int y = 4; y <= 6; y++)
				assertEquals(3, gui.tileData[0][x][y]);
		assertEquals(-1, gui.tileData[0][3][4]);
	}
	
	@Test
	public void importObjectWithVariants() throws Exception {
		door();
		assertEquals(1, gui.objectSheet.size());
		assertEquals(color(0x20, 0), cellColor(0, 16));
		assertEquals(Arrays.asList("color:red&size:1", "color:blue&size:1"), gui.variantsList.get(0).nameList);
		click(0, 16);
		assertEquals(0x00FF00, pixel(0, 256));
	}
	
	@Test
	public void placeAndRemoveObjects() throws Exception {
		paintedLevel();
		importObject("crate", 0x30);
		click(0, 16);
		click(20, 5);
		click(20, 5);
		click(21, 5);
		// Two clicks on one cell place two objects; screen column 20 is level column 10.
		assertEquals(Arrays.asList("crate@10,5", "crate@10,5", "crate@11,5"), placed(gui));
		assertEquals(color(0x30, 0), cellColor(20, 5));
		// A shift-click removes every object on that cell.
		shiftClicks(20, 5);
		assertEquals(Arrays.asList("crate@11,5"), placed(gui));
	}
	
	@Test
	public void variantMenuSelectsAndPlacesVariants() throws Exception {
		paintedLevel();
		door();
		click(0, 16);
		press(VK_CONTROL, VK_V);
		assertEquals(color(0x22, 0), cellColor(1, 16));
		// Hovers at (20, 264) inside the variant row; a black outline is drawn next to that point.
		onEdt(() -> window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_MOVED, 0, 0, 20, 264, 0, false)));
		assertEquals(BLACK, pixel(22, 266));
		click(1, 16);
		assertEquals(0xFF00FF, pixel(16, 256));
		// Choosing variant 1 puts that variant's own Sprite into the object sheet.
		assertSame(gui.variantsList.get(0).iconList.get(1), gui.objectSheet.get(0));
		click(20, 5);
		press(VK_CONTROL, VK_V);
		assertEquals(color(0x22, 0), cellColor(0, 16));
		click(21, 5);
		// Placed names carry the object name, '#', and the full variant name.
		assertEquals(Arrays.asList("door#color:blue&size:1@10,5", "door#color:blue&size:1@11,5"), placed(gui));
		assertEquals(color(0x22, 0), cellColor(21, 5));
	}
	
	@Test
	public void queryWindowAddsAVariant() throws Exception {
		door();
		click(0, 16);
		press(VK_CONTROL, VK_V);
		click(1, 16);
		// After the two variants, cell (2, 16) is the add slot and opens a QueryWindow.
		click(2, 16);
		waitFor(() -> gui.queryWindow != null && gui.queryWindow.isShowing());
		onEdt(() -> {
			gui.queryWindow.fields[0].setText("3");
			gui.queryWindow.okButton.doClick();
		});
		frame();
		assertNull(gui.queryWindow);
		// Only the queried key takes the typed value; color comes from the selected blue variant,
		// which also gives the icon.
		assertEquals("color:blue&size:3", gui.variantsList.get(0).nameList.get(2));
		assertEquals(color(0x22, 0), cellColor(2, 16));
	}
	
	@Test
	public void layersAddSelectAndRemove() throws Exception {
		paintedLevel();
		press(VK_CONTROL, VK_SHIFT, VK_EQUALS);
		// Ctrl+Shift+= adds a layer and selects it; the layer below still shows through.
		assertEquals(2, gui.tileData.length);
		assertEquals(1, gui.selectedLayer);
		assertEquals(color(0x40, 0), cellColor(20, 5));
		click(1, 1);
		click(20, 5);
		assertEquals(1, gui.tileData[1][10][5]);
		assertEquals(0, gui.tileData[0][10][5]);
		assertEquals(color(0x40, 1), cellColor(20, 5));
		press(VK_CONTROL, VK_L);
		assertEquals(0, gui.selectedLayer);
		assertEquals(color(0x40, 0), cellColor(20, 5));
		press(VK_CONTROL, VK_L);
		// Ctrl+L switches to the other layer and back; Ctrl+Shift+L then returns to layer 0.
		press(VK_CONTROL, VK_SHIFT, VK_L);
		assertEquals(0, gui.selectedLayer);
		press(VK_CONTROL, VK_MINUS);
		press(VK_CONTROL, VK_MINUS);
		assertEquals(1, gui.tileData.length);
		// Two removals leave one layer, the one holding the tile 1 painted above.
		assertEquals(1, gui.tileData[0][10][5]);
	}
	
	@Test
	public void arrowsMoveTheViewAndCtrlGHidesTheGrid() throws Exception {
		paintedLevel();
		press(VK_RIGHT);
		press(VK_DOWN);
		// One arrow press moves the view by 30 cells.
		assertEquals(30, gui.navX);
		assertEquals(30, gui.navY);
		press(VK_LEFT);
		press(VK_UP);
		assertEquals(0, gui.navX);
		assertEquals(0, gui.navY);
		assertEquals(BLACK, pixel(12*16+15, 8));
		press(VK_CONTROL, VK_G);
		assertEquals(color(0x40, 0), pixel(12*16+15, 8));
		press(VK_CONTROL, VK_G);
		assertEquals(BLACK, pixel(12*16+15, 8));
	}
	
	@Test
	public void saveWritesAFullyPaintedMap() throws Exception {
		sheet("tilesets/a.png", 4, 2, 0x40);
		importFile(0, 1, "resources/tilesets", "a.png");
		click(0, 1);
		click(10, 0);
		onEdt(() -> gui.chooser = null);
		press(VK_CONTROL, VK_S);
		// With only one cell painted, saving opens no chooser; the map is saved once every cell is
		// painted.
		assertNull(gui.chooser);
		shiftClicks(10, 0, 39, 29);
		shortcut(VK_S, "one.map");
		byte[] data = Files.readAllBytes(Path.of("resources/maps/one.map"));
		// A saved map begins with the bytes "CMF".
		assertEquals("CMF", new String(data, 0, 3));
	}
	
	@Test
	public void openRestoresASavedMap() throws Exception {
		paintedLevel();
		importObject("crate", 0x30);
		click(0, 16);
		click(20, 5);
		press(VK_CONTROL, VK_SHIFT, VK_EQUALS);
		click(1, 1);
		shiftClicks(10, 0, 39, 29);
		saveAndOpenInANewEditor();
		assertEquals(color(0x30, 0), cellColor(20, 5));
		// A file that is not a map leaves the open map as it was
		Files.write(Path.of("resources/maps/zeros.map"), new byte[16]);
		shortcut(VK_O, "zeros.map");
		// Sixteen zero bytes are not read as a map, and tile 2 of the earlier map is still drawn.
		assertEquals(color(0x40, 2), cellColor(12, 3));
	}
	
	@Test
	public void openMapWithAnUnusedTileset() throws Exception {
		sheet("tilesets/b.png", 2, 1, 0x50);
		paintedLevel();
		importFile(8, 1, "resources/tilesets", "b.png");
		// The unused tileset b.png is not kept in the reopened map.
		assertEquals(1, saveAndOpenInANewEditor().tilesets.size());
	}
	
	@Test
	public void openMapWithAnUnusedObject() throws Exception {
		paintedLevel();
		importObject("crate", 0x30);
		importObject("door", 0x20);
		click(1, 16);
		click(20, 5);
		click(21, 6);
		// Only the object placed on the level, door, is kept.
		assertEquals(Arrays.asList("door"), saveAndOpenInANewEditor().objectNameList);
	}
	
	@Test
	public void openInTheSameEditorKeepsOnlyTheMapsObjects() throws Exception {
		paintedLevel();
		door();
		click(0, 16);
		click(20, 5);
		shortcut(VK_S, "test.map");
		List<String> objects = placed(gui);
		shortcut(VK_O, "test.map");
		assertEquals(objects, placed(gui));
		assertEquals(1, gui.variantsList.size());
		// The extended name and sheet lists still have one entry for each object.
		assertEquals(gui.objectNameListExt.size(), gui.objectSheetExt.size());
		assertEquals(color(0x21, 0), cellColor(20, 5));
	}
	
	@Test
	public void openClearsSelectionsTheMapHasNot() throws Exception {
		paintedLevel();
		shortcut(VK_S, "test.map");
		sheet("tilesets/b.png", 2, 1, 0x50);
		importFile(8, 1, "resources/tilesets", "b.png");
		click(9, 1);
		press(VK_CONTROL, VK_SHIFT, VK_EQUALS);
		shortcut(VK_O, "test.map");
		assertEquals(0, gui.selectedLayer);
		click(20, 5);
		// The tile from b.png and the extra layer are gone, so painting uses tile 0 on layer 0.
		assertEquals(color(0x40, 0), cellColor(20, 5));
	}
	
	@Test
	public void objectsAreNotPlacedPastTheLevelEdge() throws Exception {
		paintedLevel();
		importObject("crate", 0x30);
		click(0, 16);
		press(VK_RIGHT);
		// With the view moved 30 cells right, screen column 12 is level column 32, past the
		// level's width of 30.
		click(12, 5);
		assertEquals(0, gui.objectList.size());
	}
	
}
