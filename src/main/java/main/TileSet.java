package main;

// An imported tileset: its file name under resources/tilesets and its inclusive range of global tile indices.
public class TileSet {
	
	public String path;
	public int startIndex;
	public int endIndex;
	
	public TileSet(String path, int startIndex, int endIndex) {
		this.path = path;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}
	
	public int getLength() {
		return endIndex - startIndex + 1;
	}
	
}
