/*
 * A linked list of portfolio items that also carries a display name and a type, either watchlist
 * or depot. The add and delete helpers change the list and then ask the PortfolioManager singleton
 * to save all portfolios. Two of them also raise a changed flag, which isChanged reports once and
 * then clears.
 */
package de.britera.finanzennet.android.PortfolioProvider.Objects;

import de.britera.finanzennet.android.PortfolioProvider.PortfolioManager;

import java.util.LinkedList;

public class PortfolioList extends LinkedList<PortfolioItem> {

	private static final long serialVersionUID = 7277295684673539495L;
	/**
	 * Set by addAndRefresh and deleteAndRefresh, reset by isChanged.
	 */
	private boolean _isChanged = false;
	private PortfolioListType _listType = PortfolioListType.Watchlist;
	private String _name = "Neue Liste";
	
	public enum PortfolioListType{
		Watchlist,
		Depot
	}
	
	public void setPortfolioListType(PortfolioListType value){
		_listType = value;
	}
	
	public PortfolioListType getPortfolioListType(){
		return _listType;
	}
	
	public void setName(String value){
		_name = value;
	}
	
	public String getName(){
		return _name;
	}
	
	public void addAndRefresh(PortfolioItem item){
		add(item);
		_isChanged = true;
		PortfolioManager.getInstnace().savePortfolios();
	}
	
	public void deleteAndRefresh(PortfolioItem item){
		remove(item);
		_isChanged = true;
		PortfolioManager.getInstnace().savePortfolios();
	}
	
	/**
	 * Unlike deleteAndRefresh, leaves the changed flag untouched, so isChanged will not report
	 * this removal.
	 */
	public void delete(PortfolioItem item){
		remove(item);
		PortfolioManager.getInstnace().savePortfolios();
	}
	
	/**
	 * Reads and resets in one call: after a true result, the next call returns false unless
	 * another add or delete happened in between.
	 */
	public boolean isChanged(){
		if(_isChanged == true){
			_isChanged = false;
			return true;
		}
		else{
			return false;
		}
	}
}
