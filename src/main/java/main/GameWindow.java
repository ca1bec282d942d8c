package main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import resources.Sprite;

/**
 * The editor's window and the program's start. Frames are drawn into image on the event thread,
 * about 60 a second, so GUI, the mouse and the dialogs all run on that one thread.
 */
public class GameWindow extends JPanel implements Runnable {
	
	// Indexed by KeyEvent key code, true while that key is held
	public boolean[] keysPressed = new boolean[65536];
	GUI gui;
	BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
	Graphics buffer = image.getGraphics();
	int mouseX, mouseY;
	
	public static void main(String[] args) {
		new GameWindow();
	}
	
	public GameWindow() {
		gui = new GUI(this);
		setPreferredSize(new Dimension(640, 480));
		setFocusable(true);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				keysPressed[e.getKeyCode()] = true;
			}
			public void keyReleased(KeyEvent e) {
				keysPressed[e.getKeyCode()] = false;
			}
		});
		// The releases of keys held when a dialog takes the focus go to the dialog.
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				Arrays.fill(keysPressed, false);
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocus();
				gui.doClick(e.getX()/16, e.getY()/16);
			}
			public void mouseMoved(MouseEvent e) {
				mouseX = e.getX();
				mouseY = e.getY();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		JFrame frame = new JFrame("Level Editor");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		frame.add(this);
		frame.pack();
		frame.setVisible(true);
		requestFocus();
		new Thread(this).start();
	}
	
	// The frame loop, until the window is gone
	public void run() {
		while(isDisplayable()) {
			try {
				SwingUtilities.invokeAndWait(this::drawFrame);
				Thread.sleep(16);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	void drawFrame() {
		buffer.setColor(Color.WHITE);
		buffer.fillRect(0, 0, 640, 480);
		gui.frameEvent();
		gui.render();
		repaint();
	}
	
	protected void paintComponent(Graphics g) {
		g.drawImage(image, 0, 0, null);
	}
	
	public Graphics getBuffer() {
		Sprite.graphics = buffer;
		return buffer;
	}
	
	public int getMouseX() {
		return mouseX;
	}
	
	public int getMouseY() {
		return mouseY;
	}
	
	public boolean keyCheck(int keyCode) {
		return keysPressed[keyCode];
	}
	
}
