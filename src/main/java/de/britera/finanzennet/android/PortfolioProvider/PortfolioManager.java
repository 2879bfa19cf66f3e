/*
 * Keeps the app's portfolio lists, watchlists and depots, in memory and stores them in the private
 * file portfolios.csv. Callers first give it a Context with initManager, then call
 * startPortfolioManager. That converts a legacy favorites.csv once and loads the file.
 * addPortfolio and deleteCurrentPortfolio rewrite the whole file. The current list is chosen
 * lazily from the name stored under "lastPortfolio" in SettingsManager, which must already have
 * been created with an Activity.
 */
package de.britera.finanzennet.android.PortfolioProvider;

import android.content.Context;
import android.util.Log;

import de.britera.finanzennet.android.Helper.FormatHelper;
import de.britera.finanzennet.android.Manager.SettingsManager;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioItem;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.LinkedList;

public class PortfolioManager {

	//region Singleton
	private static PortfolioManager _instance = null;
	
	/**
	 * Clear drops the instance, so the next call here starts with no context and no lists.
	 */
	public static PortfolioManager getInstnace(){
		if( _instance==null ){
			 _instance = new PortfolioManager();
		}
		return _instance;
	}
	
	public static void Clear(){
		_instance = null;
	}
	//endregion
	
	private Context _context = null;
	/**
	 * Lists keep file order, and savePortfolios writes them back in that order.
	 */
	private LinkedList<PortfolioList> _portfolioLists = new LinkedList<PortfolioList>();
	private PortfolioList _currentPortfolioList = null;

	public LinkedList<PortfolioList> getPortfolioLists() {
		return _portfolioLists;
	}
	
	public PortfolioList getCurrentPortfolioList() {
		// The choice runs only while nothing is selected and lists exist. If the saved name
		// matches no list, even ignoring case, the result stays null and the lookup is repeated on
		// the next call. An empty name picks the first list.
		if (_currentPortfolioList == null && _portfolioLists.size() > 0) {
			String name = SettingsManager.getInstance().getSetting(
					"lastPortfolio");
			if (!name.equals("")) {
				for (PortfolioList port : _portfolioLists) {
					if (port.getName().equalsIgnoreCase(name)) {
						_currentPortfolioList = port;
						break;
					}
				}
			} else {
				_currentPortfolioList = _portfolioLists.getFirst();
			}
		}
		return _currentPortfolioList;
	}

	/**
	 * Storing the name lets the next start restore this selection.
	 */
	public void SaveCurrentPortfolioInSettings() {
		if (_currentPortfolioList != null) {
			SettingsManager.getInstance().addSettings("lastPortfolio",
					_currentPortfolioList.getName());
		}
	}

	/**
	 * The choice is not persisted until SaveCurrentPortfolioInSettings is called.
	 */
	public void setCurrentPortfolioList(PortfolioList portfolioList) {
		_currentPortfolioList = portfolioList;
	}

	public void initManager(Context mainContext) {
		this._context = mainContext;
	}

	public void startPortfolioManager() {
		// Loading runs only while no list is held, so repeated calls do not reload. Conversion
		// writes its list to portfolios.csv before loadPortfolios reads that file back.
		if (_portfolioLists.size() == 0) {
			checkOldFavoritesFile();
			loadPortfolios();
		}
	}

	public void deleteCurrentPortfolio() {
		if (_currentPortfolioList != null) {
			_portfolioLists.remove(_currentPortfolioList);
			// Cleared, with the remembered name, so that the next getCurrentPortfolioList picks a
			// list again.
			_currentPortfolioList = null;
			SettingsManager.getInstance().removeSetting("lastPortfolio");
			savePortfolios();
		}
	}

	private void checkOldFavoritesFile() {
		// Exceptions are swallowed, including the one thrown when initManager was never called.
		try {
			String[] files = _context.fileList();
			if (Arrays.asList(files).contains("favorites.csv")) {
				Log("Old Favorites File found!");
				convertOldFile("Alte Fav Liste",
						PortfolioList.PortfolioListType.Watchlist);
			}
		} catch (Exception e) {

		}
	}

	private void convertOldFile(String name,
			PortfolioList.PortfolioListType type) {
		BufferedReader inputStream = null;
		FileInputStream stream = null;
		InputStreamReader streamreader = null;

		try {
			stream = _context.openFileInput("favorites.csv");
			streamreader = new InputStreamReader(stream);
			inputStream = new BufferedReader(streamreader);

			PortfolioList currentList = new PortfolioList();
			currentList.setName(name);
			currentList.setPortfolioListType(type);

			String line;
			// Only lines of the form id;group become items, for example "123;stock". Date, price
			// and quantity stay unset, and lines with other field counts are skipped.
			while ((line = inputStream.readLine()) != null) {
				String[] portfolioItem = line.split(";");
				if (portfolioItem.length == 2) {
					PortfolioItem item = new PortfolioItem();
					item.setID(portfolioItem[0]);
					item.setGroup(portfolioItem[1]);
					currentList.add(item);
				}
			}
			// The list is added even if no line matched.
			_portfolioLists.add(currentList);
			// Close all streams!
			inputStream.close();
			streamreader.close();
			stream.close();
		} catch (IOException e) {
			// Can't read from files
		} finally {
			// The old file is removed in every case
			Log("Convert Portfolios successful");
			// This runs in finally, so the legacy file is deleted and the lists saved even after a
			// read error. The conversion therefore does not repeat on later starts.
			_context.deleteFile("favorites.csv");
			savePortfolios();
		}

	}

	private void loadPortfolios() {
		// Clearing first means a missing file leaves no lists.
		_portfolioLists.clear();
		if (_context != null) {
			BufferedReader inputStream = null;
			FileInputStream stream = null;
			InputStreamReader streamreader = null;

			try {
				stream = _context.openFileInput("portfolios.csv");
				streamreader = new InputStreamReader(stream);
				inputStream = new BufferedReader(streamreader);

				String line;
				PortfolioList currentList = null;
				while ((line = inputStream.readLine()) != null) {
					// A line type;name starts a new list, where "wl" means watchlist and any other
					// type means depot; it has two fields, or more when the name holds ';' and the
					// type is "wl" or "d". A five-field line id;group;date;price;quantity belongs
					// to the list above it. Other lines are skipped.
					String[] portfolioItem = line.split(";");
					// Examples: "wl;My;List" has three fields and starts the watchlist "My;List".
					// "d;A" starts the depot "A". Any two-field line, such as "x;y", starts a
					// depot named "y".
					if (portfolioItem.length == 2 || portfolioItem[0].equals("wl") || portfolioItem[0].equals("d")) {
						currentList = new PortfolioList();
						// Everything after the first ';' is the name, so a name containing ';'
						// survives a save and reload.
						currentList.setName(line.substring(portfolioItem[0].length() + 1));
						currentList
								.setPortfolioListType((portfolioItem[0]
										.equalsIgnoreCase("wl") ? PortfolioList.PortfolioListType.Watchlist
										: PortfolioList.PortfolioListType.Depot));
						_portfolioLists.add(currentList);
					} else if (portfolioItem.length == 5) {
						PortfolioItem item = new PortfolioItem();
						item.setID(portfolioItem[0]);
						item.setGroup(portfolioItem[1]);
						// A bad date becomes the current date, and an unparsable number becomes 0,
						// as FormatHelper does it.
						item.setCreationDate(FormatHelper.getDateFromString(portfolioItem[2]));
						item.setPrice(FormatHelper.getFloatFromString(portfolioItem[3]));
						item.setQuantity(FormatHelper.getFloatFromString(portfolioItem[4]));
						currentList.add(item);
					}
				}

				// Close all streams!
				inputStream.close();
				streamreader.close();
				stream.close();
			} catch (IOException e) {
				// Can't read from files
			} finally {
				Log("Portfolios loaded successful");
			}
		}
	}
	
	/**
	 * Overwrites the whole file: a header "wl;" or "d;" plus the name, then one line per item.
	 * Price and quantity use German style with two decimals, for example 1234.5 becomes
	 * "1.234,50", which getFloatFromString reads back as 1234.5.
	 */
	public void savePortfolios(){
		FileOutputStream stream=null;
		OutputStreamWriter streamWriter=null;
		BufferedWriter outputStream=null;
		try {
			stream = _context.openFileOutput("portfolios.csv", Context.MODE_PRIVATE);
			streamWriter = new OutputStreamWriter(stream);
			outputStream = new BufferedWriter(streamWriter);
			for(PortfolioList portfolioList : _portfolioLists){
				String column_Info="d";
				if(portfolioList.getPortfolioListType() == PortfolioList.PortfolioListType.Watchlist){
					column_Info = "wl";
				}
				outputStream.write(column_Info + ";" + portfolioList.getName());
				outputStream.newLine();
				for(PortfolioItem item : portfolioList){
					outputStream.write(item.getID() + ";");
					outputStream.write(item.getGroup() + ";");
					outputStream.write(FormatHelper.getStringFromDate(item.getCreationDate()) + ";");
					outputStream.write(FormatHelper.getStringFromFloat(item.getPrice()) + ";");
					outputStream.write(FormatHelper.getStringFromFloat(item.getQuantity()));
					outputStream.newLine();
				}
			}
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			// Can't write to file
		} finally {
			Log("Portfolios saved successful");
		}
	}

	/**
	 * The new list is saved at once. It does not become the current list.
	 */
	public void addPortfolio(PortfolioList portfolioList) {
		_portfolioLists.add(portfolioList);
		savePortfolios();		
	}
	
	public void Log(String message)
	{
		// The log tag is the runtime class's simple name.
		Log.v(this.getClass().getSimpleName(), message);
	}
}
