/*
 * Keeps the favorites list in a static cache backed by the private app file "favorites.csv", with
 * one "identifier;group" line per entry. getFavorites reads the file only on the first call and
 * then returns the same list object. setFavorites replaces the cache and rewrites the whole file.
 * I/O errors are swallowed, so a missing or unreadable file yields an empty list, and a failed
 * save goes unreported while the cache still holds the new list.
 */
package de.britera.finanzennet.android.FavoritesManagement;

import android.content.Context;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class FavoriteManager{
	static ArrayList<Favorite> _favoriteList;
	
	public static ArrayList<Favorite> getFavorites(final MainActivity favoritesActivity) {
		if (_favoriteList == null){
			_favoriteList = loadFavorites(favoritesActivity);
		}
		return _favoriteList;
	}

	public static void setFavorites(ArrayList<Favorite> list, MainActivity favoritesActivity){
		_favoriteList = list;
		saveFavorites(favoritesActivity);
	}

	private static void saveFavorites(MainActivity favoritesActivity){
		FileOutputStream outputStream;
		try {
			// MODE_PRIVATE replaces any earlier file, so every save writes the full list; a null
			// list yields an empty file.
			outputStream = favoritesActivity.openFileOutput("favorites.csv", Context.MODE_PRIVATE);
			OutputStreamWriter fileOutput = new OutputStreamWriter(outputStream);
			BufferedWriter bufferedWriter = new BufferedWriter(fileOutput);
			if (_favoriteList != null){
				for (Favorite favorite:_favoriteList){
					bufferedWriter.write(favorite.getIdentifier() + ";" + favorite.getGroup());
					bufferedWriter.newLine();
				}
			}
			bufferedWriter.flush();
			bufferedWriter.close();
		} catch (IOException e) {}
	}
	
	private static ArrayList<Favorite> loadFavorites(MainActivity favoritesActivity){
		ArrayList<Favorite> favoriteList = new ArrayList<Favorite>();
		FileInputStream openFileInput;
		try {
			openFileInput = favoritesActivity.openFileInput("favorites.csv");
			InputStreamReader inputReader = new InputStreamReader(openFileInput);
			BufferedReader bufferedReader = new BufferedReader(inputReader);

			String line;
			while ((line = bufferedReader.readLine()) != null){
				Favorite f = generateFavoriteFromLine(line);
				if (f != null)
					favoriteList.add(f);
			}
			
			bufferedReader.close();
			inputReader.close();
			openFileInput.close();
		} catch (IOException e) {return favoriteList;}

		return favoriteList;
	}
	
	private static Favorite generateFavoriteFromLine(String line){
		Favorite favorite = null;
		// For example, "42;Stocks" gives identifier 42 and group Stocks, while "42" or "42;" split
		// into one part and are dropped; text after a second ";" is ignored.
		String[] splittedLine = line.split(";");
		if (splittedLine.length > 1){
			favorite = new Favorite();
			favorite.setIdentifier(splittedLine[0]);
			favorite.setGroup(splittedLine[1]);
		}
		return favorite;
	}
	
}
