/*
 * Builds in code a dialog with two numeric fields, price and quantity, plus a currency label, and
 * writes the edited numbers back into a portfolio item. The constructor builds all views once.
 * show(PortfolioItem) then loads one item's values and keeps a reference to it, which the Save
 * handler later reads and updates in place. Save and Cancel both dismiss the dialog after
 * reporting to the optional DialogAction listener, and the boolean tells which button ended it.
 */
package de.britera.finanzennet.android.Activitys.Portfolio.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.britera.finanzennet.android.Helper.FormatHelper;
import de.britera.finanzennet.android.Helper.UIHelper;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioItem;
import de.britera.finanzennet.android.R;

/**
 * the dialog to edit price and quantitiy from a portfolio item
 */
public class EditPortfolioItemDialog extends AlertDialog
{
	/**
	 * Both edit fields accept only the characters allowed by CustomDigitsKeyListener; they are
	 * created in initDialog, so they exist from construction onward.
	 */
	private EditText _priceEdit;
	private EditText _quantityEdit;
	private TextView _currencyView;
	/**
	 * Item being edited; null until show(PortfolioItem) sets it, and the Save handler writes
	 * nothing while it is null.
	 */
	private PortfolioItem _portfolioItem = null;

	// interface for dialog events
	public interface DialogAction
	{
		/**
		 * Receives true when Cancel closed the dialog and false when Save did, even if Save left
		 * the item unchanged because a value was negative.
		 */
		public void onFinish(boolean canceled);
	}

	private DialogAction _dialogAction;

	public EditPortfolioItemDialog(Context context)
	{
		super(context);
		// All views are created here, before any show call, because show(PortfolioItem) writes
		// into the edit fields.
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
	 * show the dialog including the parameter
	 * 
	 * @param portfolioItem
	 */
	public void show(PortfolioItem portfolioItem)
	{
		// save reference to the item
		_portfolioItem = portfolioItem;

		// The item must be non-null because its price, quantity and currency are read directly.
		// Calling the inherited show() instead leaves the fields holding whatever was last loaded.
		_priceEdit.setText(FormatHelper.getStringFromFloat(portfolioItem.getPrice()));
		_quantityEdit.setText(FormatHelper.getStringFromFloat(portfolioItem.getQuantity()));
		_currencyView.setText(_portfolioItem.getCurrency());
		super.show();
	}

	/**
	 * member function to init the dialog including buttons
	 */
	private void initDialog()
	{
		// init title
		TextView title = new TextView(getContext());
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		title.setText(R.string.portfolio_edit_instrument_title);
		title.setBackgroundResource(R.drawable.title_bar);
		// Ten dip converted to pixels, reused as the side padding of the title and both input rows
		// and as the top padding of the button row.
		int horzLayoutPadding = UIHelper.getInstance().getDipInPixel(10);
		title.setPadding(horzLayoutPadding, 0, 0, 0);
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setCustomTitle(title);

		// create a layout
		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		setView(layout);

		// create price value edit
		LinearLayout layoutPrice = new LinearLayout(getContext());
		layoutPrice.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layoutPrice.setPadding(horzLayoutPadding, 0, horzLayoutPadding, 0);
		layoutPrice.setOrientation(LinearLayout.HORIZONTAL);

		TextView priceText = new TextView(getContext());
		// The label and the currency view both have weight 1 while the edit has a fixed width, so
		// the space left over is split evenly between them.
		priceText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		priceText.setText(R.string.portfolio_edit_instrument_price);
		priceText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		layoutPrice.addView(priceText);

		_priceEdit = new EditText(getContext());
		_priceEdit.setLayoutParams(new LinearLayout.LayoutParams(UIHelper.getInstance().getDipInPixel(100), LayoutParams.WRAP_CONTENT));
		_priceEdit.setSingleLine();
		_priceEdit.setKeyListener(new CustomDigitsKeyListener());
		layoutPrice.addView(_priceEdit);

		_currencyView = new TextView(getContext());
		_currencyView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		_currencyView.setGravity(Gravity.CENTER);
		layoutPrice.addView(_currencyView);

		layout.addView(layoutPrice);

		// create quantity value edit
		LinearLayout layoutQuantity = new LinearLayout(getContext());
		layoutQuantity.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layoutQuantity.setPadding(horzLayoutPadding, 0, horzLayoutPadding, 0);
		layoutQuantity.setOrientation(LinearLayout.HORIZONTAL);

		TextView quantityText = new TextView(getContext());
		quantityText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		quantityText.setText(R.string.portfolio_edit_instrument_quantity);
		quantityText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		layoutQuantity.addView(quantityText);

		_quantityEdit = new EditText(getContext());
		_quantityEdit.setLayoutParams(new LinearLayout.LayoutParams(UIHelper.getInstance().getDipInPixel(150), LayoutParams.WRAP_CONTENT));
		_quantityEdit.setSingleLine();
		_quantityEdit.setKeyListener(new CustomDigitsKeyListener());
		layoutQuantity.addView(_quantityEdit);

		layout.addView(layoutQuantity);

		// add the action layout
		LinearLayout actionLayout = new LinearLayout(getContext());
		actionLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		actionLayout.setPadding(UIHelper.getInstance().getDipInPixel(5), horzLayoutPadding, UIHelper.getInstance().getDipInPixel(5), 0);
		actionLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button saveButton = new Button(getContext());
		// Save and Cancel each get weight 1, so they share the row width equally.
		saveButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		saveButton.setText(R.string.portfolio_listedit_save);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// read values from edit
				Float newPrice = FormatHelper.getFloatFromString(_priceEdit.getText().toString());
				Float newQuantity = FormatHelper.getFloatFromString(_quantityEdit.getText().toString());

				// New values are applied only when both parsed numbers are at least zero; one
				// negative value rejects both, e.g. price 12 with quantity -1 keeps the old price
				// and the old quantity.
				if (_portfolioItem != null && (newPrice >= 0.0f) && (newQuantity >= 0.0f))
				{
					_portfolioItem.setPrice(newPrice);
					_portfolioItem.setQuantity(newQuantity);
				}

				// The listener runs before dismiss, so it already sees the updated item.
				if (_dialogAction != null)
				{
					_dialogAction.onFinish(false);
				}
				// close dialog
				dismiss();
			}
		});
		actionLayout.addView(saveButton);

		Button cancelButton = new Button(getContext());
		cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		cancelButton.setText(R.string.portfolio_listedit_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (_dialogAction != null)
				{
					_dialogAction.onFinish(true);
				}
				// close dialog
				dismiss();
			}
		});
		actionLayout.addView(cancelButton);

		layout.addView(actionLayout);

	}

	public class CustomDigitsKeyListener extends DigitsKeyListener
	{

		public CustomDigitsKeyListener()
		{
			// Passes the unsigned and decimal flags to the base class; the characters actually let
			// through come from getAcceptedChars below.
			super(false, true);
		}

		public CustomDigitsKeyListener(boolean sign, boolean decimal)
		{
			super(sign, decimal);
		}

		@Override
		protected char[] getAcceptedChars()
		{
			// Minus, comma and the ten digits are the only characters this listener accepts; a dot
			// is not among them.
			return new char[] { '-', ',', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		}

		@Override
		public int getInputType()
		{
			// Reports the plain number input class without the signed or decimal variation flags,
			// which decides the kind of soft keyboard requested.
			return InputType.TYPE_CLASS_NUMBER;
		}

	}

}
