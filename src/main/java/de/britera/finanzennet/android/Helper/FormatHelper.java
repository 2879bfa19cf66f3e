package de.britera.finanzennet.android.Helper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatHelper {

	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd");

	/** Gibt einen formatierten String mit 2 Nachkommastellen aus einem Float zurück */
	public static String getStringFromFloat(Float value)
	{
		return getStringWithDecimalFromFloat(value, 2);
	}
	
	/** Gibt einen Formatierten String mit einer Anzahl an Nachkommastellen zurück */
	public static String getStringWithDecimalFromFloat(Float value, int decimal)
	{
		// A null value is formatted as zero.
		Float returnValue = 0f;
		if(value!=null)
		{
			returnValue= value;
		}
		// The English locale always uses "," for grouping and "." for decimals, so the swap below
		// gives the same result whatever the device locale is.
		NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
		format.setMinimumFractionDigits(decimal);
		format.setMaximumFractionDigits(decimal);
		// Swaps the English separators to German ones by way of a placeholder. For example, 1234.5
		// with two decimals becomes "1,234.50" and then "1.234,50".
		return format.format(returnValue).replace(",", "#").replace(".", ",").replace("#", ".");
	}
	
	public static String getFloatToString(int value)
	{
		return getStringFromFloat((float)value);
	}
	
	/** Liest einen Float aus einem String, der im deutschen Format geschrieben ist ein.
	 *  Es muss ein Punktgerätetrennt und Kommagetrennt geschrieben sein. Ex: 1.000,10*/
	public static Float getFloatFromString(String value)
	{		
		Float returnValue=0f;
		try {
			// Turns the German format back into the English one before parsing, so "1.000,10"
			// becomes "1,000.10". Any exception, null input included, returns 0.
			String input=value.replace(",", "#").replace(".", ",").replace("#", ".");
			
			NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
			Number number = format.parse(input);
			returnValue=number.floatValue();
		} catch (Exception e) {
			returnValue=0f;
		}
		
		return returnValue;
	}
	
	/** Gibt ein Date Objekt aus einem String zurück */
	public static Date getDateFromString(String dateString)
	{
		Date returnDate=null;
		try {
			// Expects eight digits in the order year, month, day.
			returnDate = _dateFormat.parse(dateString);
		} catch (ParseException e) {
			// Input that cannot be parsed falls back to the current date and time.
			returnDate = new Date();
		}
		return returnDate;
	}
	
	/** Gibt einen String für einen Date in einen String zurück */
	public static String getStringFromDate(Date date)
	{
		return _dateFormat.format(date);
	}
}
