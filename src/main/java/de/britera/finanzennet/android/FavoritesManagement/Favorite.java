/*
 * Holds one favorites entry: an identifier and its group, stored as one line by FavoriteManager.
 */
package de.britera.finanzennet.android.FavoritesManagement;

public class Favorite {
	private String _identifier;
	private String _group;
	
	public String getIdentifier(){
		return _identifier;
	}
	
	public void setIdentifier(String identifier){
		this._identifier = identifier;
	}
	
	public String getGroup(){
		return _group;
	}
	
	public void setGroup(String group){
		this._group = group;
	}
	
	
}
