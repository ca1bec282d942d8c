package resources;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Sprite {
	
	// The graphics of the frame being drawn; GameWindow.getBuffer hands it over each frame.
	public static Graphics graphics;
	
	BufferedImage image;
	
	// Reads the image at path, relative to the working directory.
	public Sprite(String path) {
		try {
			image = ImageIO.read(new File(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Sprite(BufferedImage image) {
		this.image = image;
	}
	
	public void draw(int x, int y) {
		graphics.drawImage(image, x, y, null);
	}
	
}
