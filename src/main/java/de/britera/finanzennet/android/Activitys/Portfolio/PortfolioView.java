/*
 * Keeps the PortfolioListType that setListType stored on the row's root layout, so code holding
 * only the view can read it back. getListType returns null until a type is set.
 */
package de.britera.finanzennet.android.Activitys.Portfolio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList.PortfolioListType;

/**
 * Root view of a watchlist or depot row; it remembers which list type it was built for.
 */
public class PortfolioView extends LinearLayout
{
	private PortfolioListType _listType;

	public PortfolioView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setListType(PortfolioListType listType)
	{
		_listType = listType;
	}

	public PortfolioListType getListType()
	{
		return _listType;
	}
}
