/*
 * Shows a dialog that either creates a new portfolio list or edits an existing one, depending on
 * whether the constructor received null. The constructor builds the title, the name field, two
 * radio buttons for the list type and the Save and Cancel buttons in one pass, based on that
 * argument. Save either builds a new list and hands it to PortfolioManager, or changes the given
 * list in place and calls savePortfolios. It then reports the resulting list to the optional
 * DialogAction listener.
 */
package de.britera.finanzennet.android.Activitys.Portfolio.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import de.britera.finanzennet.android.Helper.UIHelper;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList.PortfolioListType;
import de.britera.finanzennet.android.PortfolioProvider.PortfolioManager;
import de.britera.finanzennet.android.R;

/**
 * display a dialog to edit or create a portfolio list
 */
public class ListEditDialog extends AlertDialog
{
	// interface for dialog events
	public interface DialogAction
	{
		/**
		 * Called only from Save, with the new or the edited list; Cancel calls nothing.
		 */
		public void onFinish(PortfolioList portfolioList);
	}

	/**
	 * Null means create mode. It is fixed at construction, and every branch in initDialog and in
	 * the Save handler depends on it.
	 */
	private PortfolioList _portfolioList = null;
	private EditText _nameText = null;
	private RadioButton _watchlist = null;
	private RadioButton _depot = null;

	private DialogAction _dialogAction;

	public ListEditDialog(Context context, PortfolioList portfolioList)
	{
		super(context);
		// Must be assigned before initDialog, which reads it to pick the title, the initial name
		// and the radio states.
		_portfolioList = portfolioList;
		initDialog();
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

	/**
	 * member function to init the dialog including buttons
	 */
	private void initDialog()
	{
		// init title
		TextView title = new TextView(getContext());
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (_portfolioList == null)
		{
			title.setText(R.string.portfolio_listedit_new);
		}
		else
		{
			title.setText(R.string.portfolio_listedit_edit);
		}
		title.setBackgroundResource(R.drawable.title_bar);
		int horzLayoutPadding = UIHelper.getInstance().getDipInPixel(10);
		title.setPadding(horzLayoutPadding, 0, 0, 0);
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setCustomTitle(title);

		// create a layout
		LinearLayout layout = new LinearLayout(getContext());
		int padding = UIHelper.getInstance().getDipInPixel(10);
		layout.setPadding(padding, padding, padding, padding);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		layout.setOrientation(LinearLayout.VERTICAL);
		setView(layout);
		setIcon(android.R.drawable.ic_menu_manage);

		_nameText = new EditText(getContext());
		_nameText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		if (_portfolioList == null)
		{
			_nameText.setText(R.string.portfolio_listedit_new_portfolio);
		}
		else
		{
			_nameText.setText(_portfolioList.getName());
		}
		layout.addView(_nameText);

		LinearLayout layoutRadio = new LinearLayout(getContext());
		layoutRadio.setOrientation(LinearLayout.HORIZONTAL);
		layoutRadio.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(layoutRadio);

		_watchlist = new RadioButton(getContext());
		_watchlist.setText("Watchlist");
		_watchlist.setPadding(_watchlist.getPaddingLeft(), _watchlist.getPaddingTop(), padding, _watchlist.getPaddingBottom());
		// The two radio buttons are not in a RadioGroup, so each click handler unchecks the other
		// to keep them exclusive.
		_watchlist.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				_depot.setChecked(false);
			}
		});
		layoutRadio.addView(_watchlist);
		_depot = new RadioButton(getContext());
		_depot.setText("Depot");
		_depot.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				_watchlist.setChecked(false);
			}
		});
		layoutRadio.addView(_depot);

		if (_portfolioList != null)
		{
			// Any list type other than Watchlist checks Depot; with no list, Watchlist is the
			// default.
			if (_portfolioList.getPortfolioListType() != PortfolioListType.Watchlist)
			{
				_depot.setChecked(true);
			}
			else
			{
				_watchlist.setChecked(true);
			}
		}
		else
		{
			_watchlist.setChecked(true);
		}

		// In edit mode the type cannot be changed, so saving writes back the type shown here; a
		// type other than Watchlist is therefore stored as Depot.
		if (_portfolioList != null)
		{
			_watchlist.setEnabled(false);
			_depot.setEnabled(false);
		}

		// create save buttons
		setButton(getStringFromRessource(R.string.portfolio_listedit_save), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (_portfolioList == null)
				{
					// create a new list object
					PortfolioList newList = new PortfolioList();
					// The name is taken exactly as typed; nothing rejects an empty or duplicate
					// name.
					newList.setName(_nameText.getText().toString());
					newList.setPortfolioListType((_watchlist.isChecked()) ? PortfolioListType.Watchlist : PortfolioListType.Depot);

					// add the portfolio
					PortfolioManager.getInstnace().addPortfolio(newList);

					// inform listner about created list
					if (_dialogAction != null)
					{
						_dialogAction.onFinish(newList);
					}
					Toast.makeText(getContext(), R.string.portfolio_listedit_create_portfolio_successful, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// set name and list type
					_portfolioList.setName(_nameText.getText().toString());
					// The same Watchlist-or-Depot choice as on creation, made from the radio state
					// alone.
					_portfolioList.setPortfolioListType((_watchlist.isChecked()) ? PortfolioListType.Watchlist : PortfolioListType.Depot);

					// save list
					PortfolioManager.getInstnace().savePortfolios();

					// inform listner about updated list
					if (_dialogAction != null)
					{
						_dialogAction.onFinish(_portfolioList);
					}
					Toast.makeText(getContext(), R.string.portfolio_listedit_edit_portfolio_successful, Toast.LENGTH_SHORT).show();
				}
				dismiss();
			}
		});
		// show cancel button
		setButton2(getStringFromRessource(R.string.portfolio_listedit_cancel), new DialogInterface.OnClickListener()
		{

			// No action here: an AlertDialog button closes the dialog after its handler returns,
			// and the listener is not told about the cancel.
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
	}

	/**
	 * get a string from ressource id
	 */
	protected String getStringFromRessource(int resID)
	{
		// setButton takes text rather than a resource id, so both button labels are resolved here
		// through the context's resources.
		Resources res = getContext().getResources();
		return res.getString(resID);
	}

}
