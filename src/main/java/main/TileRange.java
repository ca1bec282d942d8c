package main;

// An inclusive rectangle of cells that all hold the tile id.
public class TileRange {
	
	public int x1, y1, x2, y2;
	public int id;
	
	public TileRange(int x1, int y1, int x2, int y2, int id) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.id = id;
	}
	
	public int getArea() {
		return (x2-x1+1) * (y2-y1+1);
	}
	
}
