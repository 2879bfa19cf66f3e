/*
 * Adapts SeparatedAdapter so that reused row views are checked against the type of the current
 * portfolio list.
 */
package de.britera.finanzennet.android.Activitys.Portfolio;

import android.view.View;

import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedAdapter;
import de.britera.finanzennet.android.PortfolioProvider.PortfolioManager;

public class PortfolioAdapter extends SeparatedAdapter
{
	@Override
	protected boolean isReuseViewInvalide(View reuseView)
	{
		boolean result = false;
		if (reuseView instanceof PortfolioView)
		{
			final PortfolioView pi = (PortfolioView) reuseView;

			// compare the list type of the reuse view with the current list
			result = pi.getListType() == PortfolioManager.getInstnace().getCurrentPortfolioList().getPortfolioListType();
		}

		return result;
	}
}
