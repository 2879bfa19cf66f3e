/*
 * Lets the user pick one portfolio list. A spinner chooses Watchlist or Depot, and a SeparatedList
 * below it shows the manager's lists of that type. Changing the spinner clears and refills the
 * list through showPortfolioList. Tapping an entry stores it, reports it to the optional
 * DialogAction listener and dismisses the dialog. The spinner starts on the type of the manager's
 * current list.
 */
package de.britera.finanzennet.android.Activitys.Portfolio.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedGroup;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedList;
import de.britera.finanzennet.android.Helper.UIHelper;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList.PortfolioListType;
import de.britera.finanzennet.android.PortfolioProvider.PortfolioManager;
import de.britera.finanzennet.android.R;

/**
 * dialog for selecting a portfolio
 */
public class SelectPortfolioDialog extends AlertDialog
{
	private SeparatedList _separatedList = null;
	/**
	 * Set only when an entry is tapped; stays null if no entry has been tapped.
	 */
	private PortfolioList _selectedPortfolio;


	// interface for dialog events
	public interface DialogAction
	{
		public void onFinish(PortfolioList portfolioList);
	}

	private DialogAction _dialogAction;

	public PortfolioList getSelectedPortfolio()
	{
		return _selectedPortfolio;
	}

	/**
	 * add a listner for event notification
	 * 
	 * @param dialogAction
	 */
	public void setDialogAction(DialogAction dialogAction)
	{
		_dialogAction = dialogAction;
	}

	public SelectPortfolioDialog(Context context)
	{
		super(context);
		initDialog();
	}

	/**
	 * member function to init the dialog including buttons
	 */
	private void initDialog()
	{
		// create a layout
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);
		// The whole content, spinner and list included, lives in the custom title view; no body
		// view is set.
		setCustomTitle(layout);

		LinearLayout topLayout = new LinearLayout(getContext());
		topLayout.setOrientation(LinearLayout.HORIZONTAL);
		topLayout.setBackgroundResource(R.drawable.title_bar);
		int horzLayoutPadding = UIHelper.getInstance().getDipInPixel(10);
		int vertLayoutPadding = UIHelper.getInstance().getDipInPixel(5);
		topLayout.setPadding(horzLayoutPadding, vertLayoutPadding, vertLayoutPadding, 0);
		layout.addView(topLayout);

		TextView title = new TextView(getContext());
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		title.setText(R.string.portfolio_add_to_select_portfolio);
		topLayout.addView(title);

		Spinner spinner = new Spinner(getContext());
		// The spinner has a fixed size of 120 by 40 dip, and the title text takes the remaining
		// width through its weight.
		spinner.setLayoutParams(new LinearLayout.LayoutParams(UIHelper.getInstance().getDipInPixel(120), UIHelper.getInstance().getDipInPixel(40)));
		// Order matters: the selection handler maps position 0 to Watchlist and any other position
		// to Depot.
		String[] listTypeNames = { "Watchlist", "Depot" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.dropdown_item, listTypeNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (position == 0)
				{
					showPortfolioList(PortfolioListType.Watchlist);
				}
				else
				{
					showPortfolioList(PortfolioListType.Depot);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		topLayout.addView(spinner);

		// create a separated list view
		_separatedList = new SeparatedList(getContext());
		_separatedList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UIHelper.getInstance().getDipInPixel(200)));
		_separatedList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> separatedAdapter, View view, int position, long id)
			{
				// get the selected item
				SeparatedItem item = (SeparatedItem) separatedAdapter.getItemAtPosition(position);

				// The key must match the one used in showPortfolioList, where each item stores its
				// PortfolioList under "object".
				_selectedPortfolio = (PortfolioList) item.getObject("object");

				if (_dialogAction != null)
				{
					// The listener gets the same object that getSelectedPortfolio returns
					// afterwards.
					_dialogAction.onFinish(_selectedPortfolio);
				}

				dismiss();
			}
		});
		layout.addView(_separatedList);

		// select current portfolio in the spinner
		PortfolioList currentListe = PortfolioManager.getInstnace().getCurrentPortfolioList();
		// A null current list, or any type other than Watchlist, selects Depot; the selection
		// handler then fills the list with that type.
		if ((currentListe != null) && (currentListe.getPortfolioListType() == PortfolioListType.Watchlist))
		{
			spinner.setSelection(0);
		}
		else
		{
			spinner.setSelection(1);
		}
	}

	/**
	 * shows the portfolio lists of the given type
	 * 
	 * @param listType
	 *            the portfolio list type
	 */
	private void showPortfolioList(PortfolioListType listType)
	{
		// Groups are cleared first, so switching types replaces the entries instead of adding a
		// second group.
		_separatedList.clearGroupList();

		// add group to list
		SeparatedGroup separatedGroup = _separatedList.addGroup((listType == PortfolioListType.Depot) ? "Depot" : "Watchlist");
		// iterate portfolio lists of the type and add to group
		for (PortfolioList portfolioList : PortfolioManager.getInstnace().getPortfolioLists())
		{
			if (portfolioList.getPortfolioListType() == listType)
			{
				// create a separated item and fill with data
				SeparatedItem item = separatedGroup.addItem();
				item.setObject("object", portfolioList);
				item.setValue("name", portfolioList.getName());
			}
		}

		// The entries added above appear only after this refresh.
		_separatedList.updateDataSource();
	}
}
