/*
 * Shows the manager's current portfolio list, either a watchlist or a depot, as a one-group
 * sectioned list with quotes from a web feed. reloadList builds a feed URL from each item's group
 * and ID in list order. The parser callback pairs feed rows with list entries by position and
 * attaches each PortfolioItem to its row. calculatePortfolioItem then fills the EUR totals that
 * the row renderer and refreshBottomRow read. The options and context menus select, add, edit or
 * delete portfolios and positions, and most of these paths end in reloadList or a data-source
 * refresh. _currentGroup is shared by these paths and belongs to the latest reload.
 */
package de.britera.finanzennet.android.Activitys.Portfolio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.Activitys.Portfolio.Dialogs.EditPortfolioItemDialog;
import de.britera.finanzennet.android.Activitys.Portfolio.Dialogs.ListEditDialog;
import de.britera.finanzennet.android.Activitys.Portfolio.Dialogs.SelectPortfolioDialog;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedGroup;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedList;
import de.britera.finanzennet.android.Controls.TitleButton;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;
import de.britera.finanzennet.android.DataProvider.FeedParser;
import de.britera.finanzennet.android.DataProvider.Handler.PortfolioXmlHandler;
import de.britera.finanzennet.android.DetailViewActivity;
import de.britera.finanzennet.android.Helper.FormatHelper;
import de.britera.finanzennet.android.Manager.CurrencyManager;
import de.britera.finanzennet.android.Manager.SettingsManager;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioItem;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList.PortfolioListType;
import de.britera.finanzennet.android.PortfolioProvider.PortfolioManager;
import de.britera.finanzennet.android.R;

import java.util.HashMap;
import java.util.List;

/**
 * Uses helpers inherited from MainActivity (getContentView, getStringFromRessource, getIntent,
 * Log, the progress dialog and _instance) to build its views and start the detail screen.
 */
public class PortfolioActivity extends MainActivity
{

    /**
     * A new adapter is created on every reloadList, so this always refers to the latest load.
     */
    private PortfolioAdapter _adapter;
    private SeparatedList _separatedList;
    /**
     * Summary row for depots, hidden for watchlists or when no list is current; its text views
     * below are looked up once in loadActivity and rewritten by refreshBottomRow.
     */
    private View _bottomRow;
    private TextView _bottomRowPortfolioQuote = null;
    private TextView _bottomRowPortfolioPerformancePercent = null;
    private TextView _bottomRowPortfolioTotalPrice = null;
    private TextView _bottomRowPortfolioQuantity = null;
    private TextView _bottomRowPortfolioTotalPercent = null;
    private TextView _bottomRowPortfolioTotalProfit = null;
    /**
     * Null until onCreateOptionsMenu runs; showEditOptions checks for that before toggling
     * visibility.
     */
    private MenuItem _optionMenuEdit = null;
    private MenuItem _optionMenuDelete = null;
    /**
     * The single group created by the latest reloadList; context-menu deletes remove rows from it,
     * and the edit dialog's dismiss handler renames it.
     */
    private SeparatedGroup _currentGroup;

    /**
     * May return null when no portfolio is current. The renderers call this on every create and
     * update, so the layout follows the list type current at render time.
     */
    public PortfolioList getCurrentPortfolio()
    {
        return PortfolioManager.getInstnace().getCurrentPortfolioList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The whole UI is built, and the first load started, before the one-time notice below is
        // considered.
        loadActivity();
        
        // Any exception from the settings lookup or dialog creation is caught and ignored, so the
        // notice cannot stop the screen from opening.
        try
        {
	        // Shown until the setting equals "1"; it is not cancelable, so only the Okay button
	        // closes it, and that button stores the flag.
	        if (!SettingsManager.getInstance().getSetting("NewOption_Depot2")
	                .equals("1")) {        	
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(getStringFromRessource(R.string.new_options));
	            builder.setMessage(getStringFromRessource(R.string.new_depot_option));
	            builder.setCancelable(false);
	            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int id)
	                {
	                    SettingsManager.getInstance().addSettings("NewOption_Depot2", "1");
	                }
	
	
	            });
	            
	            AlertDialog alert = builder.create();
	            alert.show();
	        }
        } catch (Exception ex)
        {}
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // With no current list, the manager is prepared again and the list reloaded. Otherwise a
        // reload happens only when rows are shown and the list reports a change; an empty display
        // is left as it is.
        if (PortfolioManager.getInstnace().getCurrentPortfolioList() == null)
        {
            prepareActivity();
            reloadList();
        } else if (_separatedList.getCount() > 0)
        {
            if (PortfolioManager.getInstnace().getCurrentPortfolioList().isChanged())
            {
                reloadList();
            }
        }
    }

    private void prepareActivity()
    {
        // The manager is initialised with the activity instance before it is started; both calls
        // run from loadActivity and again from onResume when no list is current.
        PortfolioManager.getInstnace().initManager(_instance);
        PortfolioManager.getInstnace().startPortfolioManager();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Persists which portfolio is current each time the screen leaves the foreground.
        PortfolioManager.getInstnace().SaveCurrentPortfolioInSettings();
    }

    private void loadActivity()
    {
        setTitle(R.string.favorites_overview_title);

        prepareActivity();

        // The title button repeats the full reload, which fetches fresh quotes.
        TitleButton refreshButton = new TitleButton(this);
        refreshButton.setText(R.string.portfolio_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                reloadList();
            }
        });

        setTitleRightButton(refreshButton);

        // Vertical root: the list gets weight 1 and fills the space left by the bottom row added
        // after it, so the summary stays at the bottom.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(linearLayout);

        _adapter = new PortfolioAdapter();

        _separatedList = new SeparatedList(this, _adapter);
        _separatedList
                .setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        linearLayout.addView(_separatedList);

        // Header views keep their TextView in a map stored as the view tag under "HeaderName",
        // which UpdateHeaderView reads back.
        _separatedList.SetViewRendererHeader(new SeparatedList.ViewRendererHeader()
        {
            public void UpdateHeaderView(HashMap<String, View> controls, SeparatedGroup item)
            {
                TextView header = (TextView) controls.get("HeaderName");
                SpannableStringBuilder stext = new SpannableStringBuilder(item.getName());
                stext.setSpan(new StyleSpan(Typeface.BOLD), 0, stext.length(), 0);
                header.setText(stext);
                header.setTextColor(Color.WHITE);
            }

            // Only depots get a header layout; for a watchlist this returns null.
            public View CreateHeaderView(Context context, String headerText)
            {
            	View view = null;

                if (getCurrentPortfolio().getPortfolioListType() == PortfolioListType.Depot)
                {
	                view = getContentView(R.layout.depot_header_item);
	                TextView nameView = (TextView) view.findViewById(R.id.PortfolioName);
	                HashMap<String, View> controls = new HashMap<String, View>();
	                controls.put("HeaderName", nameView);
	                view.setTag(controls);
                }

                return view;
            }
        });

        _separatedList.SetViewRendererItem(new SeparatedList.ViewRendererItem()
        {
            public View CreateItemView(Context context, SeparatedItem item)
            {
                // Both layouts must inflate to a PortfolioView, because the result is cast and
                // given the list type.
                PortfolioView view = null;

                // Controls are keyed by name and stored as the view tag. The four total fields
                // exist only for depots, so for a watchlist their lookups in UpdateItemView yield
                // null.
                HashMap<String, View> controls = new HashMap<String, View>();
                if (getCurrentPortfolio().getPortfolioListType() == PortfolioListType.Watchlist)
                {
                    view = (PortfolioView) getContentView(R.layout.watchlist_item);
                    view.setListType(PortfolioListType.Watchlist);
                    Log("Create WatchlistItem: " + item.get("PortfolioItemName"));
                } else
                {
                    view = (PortfolioView) getContentView(R.layout.depot_item);
                    view.setListType(PortfolioListType.Depot);
                    Log("Create DepotItem: " + item.get("PortfolioItemName"));
                }

                controls.put("PortfolioItemName", view.findViewById(R.id.PortfolioItemName));
                controls.put("PortfolioDate", view.findViewById(R.id.PortfolioDate));
                controls.put("PortfolioQuote", view.findViewById(R.id.PortfolioQuote));
                controls.put("PortfolioPerformancePercent", view.findViewById(R.id.PortfolioPerformancePercent));

                if (getCurrentPortfolio().getPortfolioListType() == PortfolioListType.Depot)
                {
                    controls.put("PortfolioTotalPrice", view.findViewById(R.id.PortfolioTotalPrice));
                    controls.put("PortfolioQuantity", view.findViewById(R.id.PortfolioQuantity));
                    controls.put("PortfolioTotalPercent", view.findViewById(R.id.PortfolioTotalPercent));
                    controls.put("PortfolioTotalProfit", view.findViewById(R.id.PortfolioTotalProfit));
                }

                view.setTag(controls);

                return view;
            }

            public void UpdateItemView(HashMap<String, View> controls, SeparatedItem item)
            {
                TextView PortfolioItemName = (TextView) controls.get("PortfolioItemName");
                TextView PortfolioDate = (TextView) controls.get("PortfolioDate");
                TextView PortfolioQuote = (TextView) controls.get("PortfolioQuote");
                TextView PortfolioPerformancePercent = (TextView) controls.get("PortfolioPerformancePercent");

                TextView PortfolioTotalPrice = (TextView) controls.get("PortfolioTotalPrice");
                TextView PortfolioQuantity = (TextView) controls.get("PortfolioQuantity");
                TextView PortfolioTotalPercent = (TextView) controls.get("PortfolioTotalPercent");
                TextView PortfolioTotalProfit = (TextView) controls.get("PortfolioTotalProfit");

                // Names over 13 characters use 16sp instead of 20sp. Names over 22 characters are
                // cut to 19 plus "...", so a 25-character name shows as 22 characters, and one of
                // exactly 22 is kept whole.
                String itemName = item.getValue("n");
                if (itemName.length() > 13)
                {
                    PortfolioItemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else
                {
                    PortfolioItemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }

                if (itemName.length() > 22)
                {
                    itemName = itemName.substring(0, 19) + "...";
                }

                PortfolioItemName.setText(itemName);
                // The "d" and "t" values are joined with a space into one date line.
                PortfolioDate.setText(item.getValue("d") + " " + item.getValue("t"));

                String currency = item.get("w");

                // Depot rows append the "w" currency to the "k" quote; watchlist rows show the
                // quote alone.
                if (getCurrentPortfolio().getPortfolioListType() == PortfolioListType.Depot)
                {
                    PortfolioQuote.setText(item.getValue("k") + " " + currency);
                } else
                {
                    PortfolioQuote.setText(item.getValue("k"));
                }

                // A negative "r" value is shown red; zero or positive is green.
                Float floatValue = item.getFloat("r");
                if (floatValue < 0)
                {
                    PortfolioPerformancePercent.setTextColor(getResources().getColor(R.color.Red));
                } else
                {
                    PortfolioPerformancePercent.setTextColor(getResources().getColor(R.color.Green));
                }

                PortfolioPerformancePercent.setText(item.getValue("r") + "%");

                if (getCurrentPortfolio().getPortfolioListType() == PortfolioListType.Depot)
                {
                    // Runs only when the depot layout supplied the quantity view and reloadList
                    // attached a PortfolioItem under "object".
                    if (PortfolioQuantity != null && item.getObject("object") != null)
                    {
                        PortfolioItem portfolioItem = (PortfolioItem)item.getObject("object");
                        PortfolioQuantity.setText(portfolioItem.getQuantityFormatted() + " Stk.");

                        // With zero or negative quantity, the price times quantity in
                        // calculatePortfolioItem is 0, and its percentage becomes 0/0 (NaN). Fixed
                        // zero values in white are shown instead.
                        if (portfolioItem.getQuantity() <= 0) {
                        	PortfolioTotalPrice.setText(FormatHelper.getFloatToString(0) + " " + "EUR");
                        	
                        	PortfolioTotalPercent.setTextColor(Color.WHITE);
                        	PortfolioTotalPercent.setText(FormatHelper.getFloatToString(0) + "%");

                        	PortfolioTotalProfit.setTextColor(Color.WHITE);
                        	PortfolioTotalProfit.setText(FormatHelper.getFloatToString(0) + " " + "EUR");
                        }
                        else
                        {
	                        // Price and profit text use the EUR fields; the colours follow the
	                        // sign of the total percent and of the profit in the position's
	                        // currency.
	                        PortfolioTotalPrice.setText(FormatHelper.getStringFromFloat(portfolioItem.getTotalPriceInEUR()) + " " + "EUR");
	                        
	                        if (portfolioItem.getTotalPercent() < 0)
	                    	{
	                        	PortfolioTotalPercent.setTextColor(getResources().getColor(R.color.Red));
	                    	}
	                    	else 
	                    	{
	                    		PortfolioTotalPercent.setTextColor(getResources().getColor(R.color.Green));
	                    	}
	                        PortfolioTotalPercent.setText(FormatHelper.getStringFromFloat(portfolioItem.getTotalPercent()) + "%");

	                        if (portfolioItem.getTotalProfit() < 0)
	                    	{
	                        	PortfolioTotalProfit.setTextColor(getResources().getColor(R.color.Red));
	                    	}
	                    	else 
	                    	{
	                    		PortfolioTotalProfit.setTextColor(getResources().getColor(R.color.Green));
	                    	}	                                                
	                        PortfolioTotalProfit.setText(FormatHelper.getStringFromFloat(portfolioItem.getTotalProfitInEUR()) + " " + "EUR");
                        }
                    }
                }
            }
        });


        _separatedList.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> separatedAdapter, View view, int position, long id)
            {
                // The "id" and "mt" values of the tapped row open the detail screen.
                SeparatedItem listValue = (SeparatedItem) separatedAdapter.getItemAtPosition(position);
                showDetails(listValue.getValue("id"), listValue.getValue("mt"));
            }
        });

        _separatedList.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
        {

            // Editing is offered only for depots; deleting is offered for both list types.
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
            {
                menu.setHeaderTitle(R.string.portfolio_action_instrument);


                if (getCurrentPortfolio().getPortfolioListType() == PortfolioListType.Depot)
                {
                    MenuItem edit = menu.add(R.string.portfolio_edit_instrument);
                    edit.setOnMenuItemClickListener(new OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Resolves the row the menu was opened on; declared final so the
                            // dialog callback below can use it.
                            final SeparatedItem separatedItem = _separatedList.getSeparatedItemFromContextMenu(item);                                                       

                            if (separatedItem != null && separatedItem.getObject("object") != null) {                        	
                                EditPortfolioItemDialog dialog = new EditPortfolioItemDialog(_separatedList.getContext());
                                dialog.show((PortfolioItem)separatedItem.getObject("object"));
                                // onFinish runs whether or not the dialog was cancelled. Totals
                                // are recalculated before updateDataSource so the row shows them,
                                // the bottom row reads the updated PortfolioItem, and then all
                                // portfolios are saved.
                                dialog.setDialogAction(new EditPortfolioItemDialog.DialogAction() {									
									@Override
									public void onFinish(boolean canceld) 
									{
										calculatePortfolioItem(separatedItem);
										_separatedList.updateDataSource();
										refreshBottomRow();
										PortfolioManager.getInstnace().savePortfolios();
									}
								});
                            }

                            // Returning false does not consume the click, so normal menu
                            // processing can still run.
                            return false;
                        }
                    });
                }

                MenuItem delete = menu.add(R.string.portfolio_delete_instrument);
                delete.setOnMenuItemClickListener(new OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        SeparatedItem separatedItem = _separatedList.getSeparatedItemFromContextMenu(item);

                        if (separatedItem != null && separatedItem.getObject("object") != null) {     

                        	PortfolioItem portfolioItem = (PortfolioItem)separatedItem.getObject("object");
                        	// The position is removed from the model list and from the displayed
                        	// group; both are needed, because the group holds its own rows rather
                        	// than reading the list.
                        	PortfolioManager.getInstnace().getCurrentPortfolioList().delete(portfolioItem);
                        	_currentGroup.getItems().remove(separatedItem);

                            _separatedList.updateDataSource();
                            refreshBottomRow();
                        }

                        return false;
                    }
                });
            }
        });

        // The summary reuses the depot header layout and stays hidden until refreshBottomRow shows
        // it for a depot.
        _bottomRow = getContentView(R.layout.depot_header_item);
        _bottomRow.setVisibility(View.GONE);
        linearLayout.addView(_bottomRow);

        TextView nameView = ((TextView) _bottomRow.findViewById(R.id.PortfolioName));
        nameView.setText(R.string.portfolio_depot_value);
        _bottomRowPortfolioQuote = (TextView) _bottomRow.findViewById(R.id.PortfolioQuote);
        _bottomRowPortfolioPerformancePercent = (TextView) _bottomRow.findViewById(R.id.PortfolioPerformancePercent);
        _bottomRowPortfolioTotalPrice = (TextView) _bottomRow.findViewById(R.id.PortfolioTotalPrice);
        _bottomRowPortfolioQuantity = (TextView) _bottomRow.findViewById(R.id.PortfolioQuantity);
        _bottomRowPortfolioTotalPercent = (TextView) _bottomRow.findViewById(R.id.PortfolioTotalPercent);
        _bottomRowPortfolioTotalProfit = (TextView) _bottomRow.findViewById(R.id.PortfolioTotalProfit);

        // First load; it needs the adapter, renderers and bottom-row fields set up above.
        reloadList();
    }

    /**
     * Example with getPrice 50, quantity 10, "k" 60 and a non-EUR currency with exchange 1.25:
     * totalValue 500, currentquote 600, percent 20, profit 100, EUR price 480, EUR profit 80. Rows
     * without an attached PortfolioItem are skipped.
     */
    private void calculatePortfolioItem(SeparatedItem item) 
    {
    	if (item.getObject("object") != null)
    	{
    		PortfolioItem portfolioItem = (PortfolioItem)item.getObject("object");
    		
    		float totalValue = portfolioItem.getPrice() * portfolioItem.getQuantity();    		    		
    		float currentquote = (item.getFloat("k") * portfolioItem.getQuantity());            
    		float currentpercent = (currentquote * 100.0f) / totalValue - 100.0f;
    		float profit = currentquote - totalValue;
    		
    		String currency = item.get("w");
    		// The comparison ignores case, so "EUR" and "eur" both skip conversion; other
    		// currencies are divided by the manager's rate.
    		if (!currency.equalsIgnoreCase("eur"))
    		{
    			Float exchange = CurrencyManager.getInstance().getCurrencyExchange(currency);    			
    			portfolioItem.setTotalPriceInEUR(currentquote / exchange);
    			portfolioItem.setTotalProfitInEUR(profit / exchange);
    		}
    		else
    		{
    			portfolioItem.setTotalPriceInEUR(currentquote);
    			portfolioItem.setTotalProfitInEUR(profit);    			
    		}
    		
            portfolioItem.setOldTotalPrice(totalValue);
            portfolioItem.setTotalPrice(currentquote);
            portfolioItem.setTotalPercent(currentpercent);
            portfolioItem.setTotalProfit(profit);        		
    	}    	
	}

	private void showDetails(String identifier, String mt)
    {
        Intent in = getIntent(DetailViewActivity.class);
        in.putExtra("Identifier", identifier);
        // "mt" must be a decimal integer string, because parseInt throws otherwise; the detail
        // screen is started with request code 0.
        in.putExtra("Type", Integer.parseInt(mt));
        startActivityForResult(in, 0);        
    }

    private void reloadList()
    {

        // The adapter is replaced and the summary hidden before the one group for the current
        // portfolio is added.
        _adapter = new PortfolioAdapter();
        _separatedList.setSeparatedAdapter(_adapter);

        _bottomRow.setVisibility(View.GONE);

        PortfolioList portfolio = PortfolioManager.getInstnace().getCurrentPortfolioList();

        // The edit and delete menu items are visible only when a portfolio is current.
        showEditOptions(portfolio != null);

        if (portfolio != null)
        {
        	_currentGroup = _separatedList.addGroup(portfolio.getName());

            // An empty portfolio skips the feed and refreshes at once, so a depot shows an
            // all-zero summary.
            if (portfolio.size() > 0)
            {
            	showProgressDialog();
            	
                String url = createPortfolioUrl(portfolio);
                Log(url);

                FeedParser parser = new FeedParser(this, url);
                // A final copy so the parser callback can look up PortfolioItems by index.
                final PortfolioList list = portfolio;
                parser.setDataObjectsParserListener(new FeedParser.DataObjectsParserListener()
                {                	
					@Override
					public void onFinish(List<DataGroup> groups) 
					{
						// Only the first returned group is used. Its rows are matched to list
						// entries by position, so the feed must return them in the same order as
						// the IDs in the URL. With no groups, no rows are added, but the list is
						// still refreshed and the progress dialog hidden.
						if (groups != null && groups.size() > 0)
						{
							int index = 0;
							for(DataItem dataItem : groups.get(0).getItems())
							{								
				                SeparatedItem separatedItem = _currentGroup.addItem();
				                
				                @SuppressWarnings("unchecked")
								HashMap<String, Object> tmp_values = (HashMap<String, Object>)dataItem.getData();
				                
				                PortfolioItem portfolioitem = list.get(index);
				                
				                if (portfolioitem != null)
				                {
				                	tmp_values.put("object", portfolioitem);
				                }
				                separatedItem.setValues(tmp_values);   	
				                
				                // Quote, day change and currency are copied into the PortfolioItem
				                // for refreshBottomRow, then calculatePortfolioItem fills the
				                // totals from the same row.
				                if (portfolioitem != null)
				                {
				                	portfolioitem.setLastQuote(separatedItem.getFloat("k"));
				                	portfolioitem.setChangeAbs(separatedItem.getFloat("a"));
				                	portfolioitem.setCurrency(separatedItem.get("w"));
				                	
				                	calculatePortfolioItem(separatedItem);				                		
				                }
				                
				                index++;
							}
						}
						
						// Runs for empty and filled results alike; hideProgressDialog pairs with
						// the showProgressDialog before the parse.
						_separatedList.updateDataSource();
						refreshBottomRow();	
						hideProgressDialog();
					}
				});
                parser.parseDataObjects(new PortfolioXmlHandler());
            } else
            {
                _separatedList.updateDataSource();
                refreshBottomRow();
            }

        }

    }

    /**
     * Sums the PortfolioItems of the current depot, not the displayed rows, so it depends on
     * values set in reloadList and calculatePortfolioItem.
     */
    private void refreshBottomRow()
    {
        if (PortfolioManager.getInstnace().getCurrentPortfolioList() == null
                || PortfolioManager.getInstnace().getCurrentPortfolioList().getPortfolioListType() != PortfolioListType.Depot)
        {
            _bottomRow.setVisibility(View.GONE);
            return;
        }

        _bottomRow.setVisibility(View.VISIBLE);
        
        // Both percentages stay 0 unless the guard below computes them.
        float sum_currentPrice = 0;
        float sum_totalPrice = 0;        
        float sum_quantity = 0;
        float sum_currentPercent = 0;
        float sum_totalPercent = 0;
        float sum_totalProfit = 0;
        float sum_changeAbs = 0;
        float sum_currentProfit = 0;
                                
        for (PortfolioItem portfolioItem : PortfolioManager.getInstnace().getCurrentPortfolioList()) 
        {
        	// Quote and day change are in the position's currency and are converted to EUR like
        	// the totals in calculatePortfolioItem.
        	float exchange = "eur".equalsIgnoreCase(portfolioItem.getCurrency()) ? 1f
        			: CurrencyManager.getInstance().getCurrencyExchange(portfolioItem.getCurrency());
        	// This adds each position's per-unit quote in EUR, not multiplied by quantity.
        	sum_currentPrice += portfolioItem.getLastQuote() / exchange;
        	sum_totalPrice += portfolioItem.getTotalPriceInEUR();  
        	
        	sum_quantity += portfolioItem.getQuantity();
        	
        	float changeAbs = portfolioItem.getChangeAbs();
        	sum_changeAbs += changeAbs;
        	sum_totalProfit += portfolioItem.getTotalProfitInEUR();  
        	
        	// The day's change times the quantity, in EUR.
        	sum_currentProfit += changeAbs * portfolioItem.getQuantity() / exchange;             	
		}
        
        // Requiring a non-zero sum_totalPrice avoids dividing by zero in the day percentage; when
        // total profit is exactly 0, both percentages stay 0.
        if (sum_totalProfit != 0 && sum_totalPrice != 0)
        {
        	// EUR price minus EUR profit gives the EUR value of price times quantity: with the
        	// numbers in calculatePortfolioItem, 480 - 80 = 400, which is 500 / 1.25.
        	float se = sum_totalPrice - sum_totalProfit;  
        	
        	float gchange = sum_totalPrice - sum_currentProfit;
        	// This equals the day's profit as a share of the current total: with a total of 480
        	// and a day profit of 24, gchange is 456 and the result is 100 - 95 = 5%.
        	sum_currentPercent = 100.0f - (gchange * 100) / sum_totalPrice;
        	        	        	
        	// With profit 80 over a base of 400, this gives 20%.
        	sum_totalPercent = (sum_totalProfit * 100f) / se;
        }         
        
    	_bottomRowPortfolioQuote.setText(FormatHelper.getStringFromFloat(sum_currentPrice) + " "  + "EUR");
    	_bottomRowPortfolioPerformancePercent.setText(FormatHelper.getStringFromFloat(sum_currentPercent) + "%");
    	
    	_bottomRowPortfolioTotalPrice.setText(FormatHelper.getStringFromFloat(sum_totalPrice) + " "  + "EUR");
    	_bottomRowPortfolioQuantity.setText(FormatHelper.getStringFromFloat(sum_quantity) + " Stk.");
    	_bottomRowPortfolioTotalPercent.setText(FormatHelper.getStringFromFloat(sum_totalPercent) + "%");
    	_bottomRowPortfolioTotalProfit.setText(FormatHelper.getStringFromFloat(sum_totalProfit) + " "  + "EUR");

        // Red only for a negative total profit; zero counts as green.
        if (sum_totalProfit < 0)
        {
        	_bottomRow.setBackgroundResource(R.drawable.depot_bar_red);
        }
        else 
        {
        	_bottomRow.setBackgroundResource(R.drawable.depot_bar_green);
        }
    }

    /**
     * Joins the groups and IDs in list order with commas, e.g. groups 1, 2 and IDs 100, 200 give
     * stMT=1,2&stID=100,200. This order is what the feed callback relies on to pair rows with list
     * entries.
     */
    private String createPortfolioUrl(PortfolioList portfolio)
    {
        String groupString = "";
        String idString = "";
        int index = 0;
        for(PortfolioItem item : portfolio)
        {
            // The index only suppresses the comma before the first entry.
            if (index != 0)
            {
                groupString += ",";
                idString += ",";
            }

            groupString += item.getGroup();
            idString += item.getID();

            index++;
        }

        return getStringFromRessource(R.string.script_data_url) + "?intype=10&stMT=" + groupString + "&stID="
                + idString;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Opens the portfolio picker; the chosen list becomes current, is saved as the current
        // choice and is reloaded.
        MenuItem select = menu.add(Menu.FIRST, 2, 3, "Portfolio");
        final PortfolioActivity activity = this;
        select.setOnMenuItemClickListener(new OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                SelectPortfolioDialog selectPortfolioDialog = new SelectPortfolioDialog(activity);
                selectPortfolioDialog.show();
                selectPortfolioDialog.setDialogAction(new SelectPortfolioDialog.DialogAction()
                {
                    public void onFinish(PortfolioList portfolio)
                    {
                        PortfolioManager.getInstnace().setCurrentPortfolioList(portfolio);
                        PortfolioManager.getInstnace().SaveCurrentPortfolioInSettings();
                        reloadList();
                    }
                });
                return false;
            }
        });
        select.setIcon(android.R.drawable.ic_menu_view);

        // Submenu for adding, editing and deleting portfolios; the edit and delete items are kept
        // in fields so showEditOptions can hide them.
        SubMenu subMenu = menu.addSubMenu(Menu.FIRST + 1, 1, 4, "Portfolios bearbeiten");
        subMenu.setIcon(android.R.drawable.ic_menu_manage);

        MenuItem add = subMenu.add(R.string.portfolio_add_instrument);
        add.setIcon(android.R.drawable.ic_menu_add);
        add.setOnMenuItemClickListener(new OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                // A null portfolio asks the dialog to create a new list.
                openEditListDialog(null);
                return false;
            }
        });

        _optionMenuEdit = subMenu.add(R.string.portfolio_edit_instrument);
        _optionMenuEdit.setIcon(android.R.drawable.ic_menu_edit);
        _optionMenuEdit.setOnMenuItemClickListener(new OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                // Besides the reload that openEditListDialog attaches, dismissing the dialog
                // copies the list's name onto the shown group.
                final PortfolioList portfolio = PortfolioManager.getInstnace().getCurrentPortfolioList();
                ListEditDialog dialog = openEditListDialog(portfolio);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        _currentGroup.setName(portfolio.getName());
                        _separatedList.updateDataSource();
                    }
                });
                return false;
            }
        });

        _optionMenuDelete = subMenu.add(R.string.portfolio_delete_instrument);
        _optionMenuDelete.setIcon(android.R.drawable.ic_menu_delete);
        _optionMenuDelete.setOnMenuItemClickListener(new OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                deleteCurrentPortfolio();
                return false;
            }
        });

        // The menu is created after reloadList may have run, so visibility is set again here from
        // the current state.
        showEditOptions(PortfolioManager.getInstnace().getCurrentPortfolioList() != null);

        // Returning true shows the menu after the base class has added its own items.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Has no effect until onCreateOptionsMenu has created both items, so early calls from
     * reloadList are ignored.
     */
    private void showEditOptions(boolean value)
    {
        if (_optionMenuEdit != null && _optionMenuDelete != null)
        {
            _optionMenuEdit.setVisible(value);
            _optionMenuDelete.setVisible(value);
        }
    }

    /**
     * Asks for confirmation in a non-cancelable dialog before deleting the current portfolio.
     */
    private void deleteCurrentPortfolio()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.portfolio_delete_portfolio).setCancelable(false)
                .setPositiveButton(R.string.portfolio_delete_portfolio_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        PortfolioManager.getInstnace().deleteCurrentPortfolio();

                        // If lists remain, the first one becomes current and is saved and
                        // reloaded. Otherwise the display is cleared, and refreshBottomRow hides
                        // the summary if the manager no longer reports a current list.
                        if (PortfolioManager.getInstnace().getPortfolioLists().size() > 0)
                        {
                            PortfolioList portfolio = PortfolioManager.getInstnace().getPortfolioLists().getFirst();
                            PortfolioManager.getInstnace().setCurrentPortfolioList(portfolio);
                            PortfolioManager.getInstnace().SaveCurrentPortfolioInSettings();

                            reloadList();
                        }
                        else
                        {
                        	_separatedList.clearGroupList();
                        	_separatedList.updateDataSource();
                        	
                        	refreshBottomRow();
                        }

                        // Runs after either branch, so the edit and delete items match whether a
                        // list is still current.
                        showEditOptions(PortfolioManager.getInstnace().getCurrentPortfolioList() != null);
                    }
                }).setNegativeButton(R.string.portfolio_delete_portfolio_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Returns the dialog so a caller can add a dismiss listener. On finish, the returned list
     * becomes current, is saved as the current choice and is reloaded.
     */
    private ListEditDialog openEditListDialog(PortfolioList portfolio)
    {
        ListEditDialog dialog = new ListEditDialog(this, portfolio);
        dialog.show();
        dialog.setDialogAction(new ListEditDialog.DialogAction()
        {
            public void onFinish(PortfolioList portfolio)
            {
                PortfolioManager.getInstnace().setCurrentPortfolioList(portfolio);
                PortfolioManager.getInstnace().SaveCurrentPortfolioInSettings();
                reloadList();
            }
        });

        return dialog;
    }
}
