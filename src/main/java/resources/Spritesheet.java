package resources;

import java.awt.image.BufferedImage;

public class Spritesheet {
	
	Sprite sheet;
	
	public Spritesheet(String path) {
		sheet = new Sprite(path);
	}
	
	// Cuts the sheet into w x h sprites, row by row, left to right.
	public Sprite[] toSpriteArray(int w, int h) {
		BufferedImage image = sheet.image;
		int columns = image.getWidth() / w;
		Sprite[] sprites = new Sprite[columns * (image.getHeight() / h)];
		for(int i = 0; i < sprites.length; i++)
			sprites[i] = new Sprite(image.getSubimage((i%columns)*w, (i/columns)*h, w, h));
		return sprites;
	}
	
}
