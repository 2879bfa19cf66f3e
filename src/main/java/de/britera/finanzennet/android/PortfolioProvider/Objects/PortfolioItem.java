/*
 * Holds the values of one portfolio entry as mutable fields and does no calculation of its own.
 * Totals, percentages and profits are stored exactly as a caller sets them, so whoever fills an
 * item must keep them consistent with price, quantity and quote. Every numeric field is a boxed
 * Float that starts at 0.0f, and the currency starts empty, so a fresh item can be read and
 * unboxed without null checks.
 */
package de.britera.finanzennet.android.PortfolioProvider.Objects;

import de.britera.finanzennet.android.Helper.FormatHelper;

import java.util.Date;

public class PortfolioItem {
	
	/**
	 * Both the id and the group start as null until their setters are called.
	 */
	private String _id;
	private String _group;
	/**
	 * Defaults to the moment the item is constructed; setCreationDate replaces it.
	 */
	private Date _creationDate = new Date();
	/**
	 * Starts at 0.0f rather than null, like the other Float fields; a setter passed null would
	 * bring back the null case for unboxing callers.
	 */
	private Float _lastQuote = 0.0f;
	private Float _changeAbs = 0.0f;
	private Float _price = 0.0f;
	private Float _quantity = 0.0f;
	private Float _oldTotalPrice = 0.0f;
	private Float _totalPrice = 0.0f;
	private Float _totalPriceInEUR = 0.0f;
	private Float _totalPercent = 0.0f;
	private Float _totalProfit = 0.0f;
	private Float _totalProfitInEUR = 0.0f;
	private String _currency = "";
	
	
	public String getID() {
		return _id;
	}
	
	public void setID(String value) {
		_id = value;
	}
	
	public String getGroup() {
		return _group;
	}
	
	public void setGroup(String value) {
		_group = value;
	}
	
	public Date getCreationDate() {
		return _creationDate;
	}
	
	public void setCreationDate(Date value) {
		_creationDate = value;
	}
	
	public Float getLastQuote() {
		return _lastQuote;
	}
	
	public void setLastQuote(Float value) {
		_lastQuote = value;
	}
	
	public Float getChangeAbs() {
		return _changeAbs;
	}
	
	public void setChangeAbs(Float value) {
		_changeAbs = value;
	}
	
	public Float getPrice() {
		return _price;
	}
	
	public void setPrice(Float value) {
		_price = value;
	}
	
	public Float getQuantity() {
		return _quantity;
	}
	
	public void setQuantity(Float value) {
		_quantity = value;
	}
	
	/**
	 * Formats the current quantity through FormatHelper on each call, so the text always follows
	 * the latest setQuantity.
	 */
	public String getQuantityFormatted() {
		return FormatHelper.getStringFromFloat(_quantity);
	}
	
	public Float getOldTotalPrice() {
		return _oldTotalPrice;
	}
	
	public void setOldTotalPrice(Float value) {
		_oldTotalPrice = value;
	}
	
	/**
	 * Not derived from price and quantity here; the value is whatever was last set.
	 */
	public Float getTotalPrice() {
		return _totalPrice;
	}
	
	public void setTotalPrice(Float value) {
		_totalPrice = value;
	}
	
	public Float getTotalPriceInEUR() {
		return _totalPriceInEUR;
	}
	
	public void setTotalPriceInEUR(Float value) {
		_totalPriceInEUR = value;
	}
	
	public Float getTotalPercent() {
		return _totalPercent;
	}
	
	public void setTotalPercent(Float value) {
		_totalPercent = value;
	}
	
	public Float getTotalProfit() {
		return _totalProfit;
	}
	
	public void setTotalProfit(Float value) {
		_totalProfit = value;
	}
	
	public Float getTotalProfitInEUR() {
		return _totalProfitInEUR;
	}
	
	public void setTotalProfitInEUR(Float value) {
		_totalProfitInEUR = value;
	}
	
	public String getCurrency() {
		return _currency;
	}
	
	
	public void setCurrency(String value) {
		_currency = value;
	}
	
}
