package main;

// An object placed in the level: id indexes objectNameListExt and objectSheetExt, x and y are cells.
public class GameObject {
	
	public int id;
	public int x, y;
	
	public GameObject(int id, int x, int y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}
	
}
