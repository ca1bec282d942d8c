package main;

import java.util.ArrayList;

import resources.Sprite;

/**
 * An object's variants, read from its config text. Line 1 holds the queried keys, comma
 * separated, or nothing; each further non-empty line is "NAME ICONFILE", where NAME is
 * "key:value" pairs joined by '&' and ICONFILE lies in resources/objects/variants. The first
 * variant is the default.
 */
public class VariantTemplate {
	
	public String objectName;
	public ArrayList<String> nameList;
	public ArrayList<Sprite> iconList;
	public ArrayList<String> queryList;
	
	public VariantTemplate(String objectName, String config) {
		this.objectName = objectName;
		nameList = new ArrayList<String>();
		iconList = new ArrayList<Sprite>();
		queryList = new ArrayList<String>();
		String[] lines = config.split("\n");
		for(String key : lines[0].split(","))
			if(!key.trim().isEmpty())
				queryList.add(key.trim());
		for(int i = 1; i < lines.length; i++) {
			String[] parts = lines[i].trim().split("\\s+");
			if(parts.length == 2)
				addVariant(parts[0], new Sprite("resources/objects/variants/" + parts[1]));
		}
	}
	
	public void addVariant(String name, Sprite icon) {
		nameList.add(name);
		iconList.add(icon);
	}
	
	// The icon of the listed variant that agrees with name on every key not in queryList.
	public Sprite getIcon(String name) {
		for(int i = 0; i < nameList.size(); i++)
			if(fixedPairs(nameList.get(i)).equals(fixedPairs(name)))
				return iconList.get(i);
		return null;
	}
	
	String fixedPairs(String name) {
		String result = "";
		for(String pair : name.split("&"))
			if(!queryList.contains(pair.split(":")[0]))
				result += pair + "&";
		return result;
	}
	
}
