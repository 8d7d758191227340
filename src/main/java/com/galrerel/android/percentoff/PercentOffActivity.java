/*
 * Discount calculator screen: the user enters a price, picks a percent off from a spinner, and
 * sees the discounted subtotal and the total with tax. Pressing the add-line button freezes the
 * current entry as a row in a table. refreshPrice recomputes both labels from every row plus the
 * live entry, and it runs on each text change, spinner change, row add or remove, clear, and tax
 * change. The tax rate and spinner position are saved to activity preferences on pause and read
 * back on resume. The price text and rows go into the instance-state bundle by parsing the rows'
 * formatted text back into numbers.
 */
package com.galrerel.android.percentoff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that is also the click listener for the clear and add-line buttons; onClick tells them
 * apart by view id.
 */
public class PercentOffActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Both constants are 1, but one is a dialog id and the other a menu item id, so they do not
	 * clash.
	 */
	private static final int DIALOG_TAX_RATE = 1;
	private static final int MENU_TAX_RATE = 1;
	private static final String LOG_TAG = "PercentOff";
		
	private EditText priceEdit;
	private TextView subtotalLabel;
	private TextView totalLabel;
	private Button clearButton;
	private Spinner whatPercent;
	private TextView taxRateLabel;
	private Button addLineButton;
	private NumberFormat currencyFormat;
	private TableLayout lineItemTable;
	/**
	 * A fraction, not a percent: 0.0772 means 7.72%. onResume replaces it with the stored value,
	 * or 0.07 if none is stored, before the screen is shown.
	 */
	private Float taxRate = 0.0772F;

	
	private void clearLineItems() 
	{
		
		// Removing the rows alone would leave stale labels, so the totals are recomputed right
		// after.
		lineItemTable.removeAllViews();
		
		refreshPrice();
	}
	
	/**
	 * Create a line item showing original price, percent off, discount price, and 
	 * a remove line button.
	 */
	private void createLineItem(Double originalPrice, Double percent) 
	{
		// For example, 20.00 at 0.25 off gives 20.00 × 0.75 = 15.00.
		Double discountPrice = originalPrice * (1.0 - percent);
		NumberFormat currencyNF = NumberFormat.getCurrencyInstance();
		NumberFormat percentNF = NumberFormat.getPercentInstance();
		
		// Cell order matters: 0 is the original price, 1 is the percent, 2 is the discounted price
		// and 3 is the remove button. getLineItemsSubtotal and onSaveInstanceState read cells by
		// these indexes.
		TableRow newRow = new TableRow(this);
		newRow.setLayoutParams(
				new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT
				));
		
		TextView originalPriceText = new TextView(this);
		originalPriceText.setText(currencyNF.format(originalPrice));
		originalPriceText.setLayoutParams(
				new TableRow.LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT
				));
		newRow.addView(originalPriceText);
		
		TextView percentOffText = new TextView(this);
		percentOffText.setText(percentNF.format(percent));
		percentOffText.setLayoutParams(
				new TableRow.LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT
				));
		newRow.addView(percentOffText);
		
		TextView discountPriceText = new TextView(this);
		discountPriceText.setText(currencyNF.format(discountPrice));
		discountPriceText.setLayoutParams(
				new TableRow.LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT
				));
		newRow.addView(discountPriceText);
				
		// 40 dip is converted to pixels so the square remove button keeps the same physical size
		// across screen densities.
		final int px = this.dipToPx(40);
        Button button = new Button(this);
        button.setText("-");
        button.setLayoutParams(new TableRow.LayoutParams(px, px));
        
        button.setOnClickListener(
		    new View.OnClickListener() {
		        public void onClick(View v) {
		    		// The listener removes exactly this row, then recomputes so the row's amount
		    		// leaves the subtotal.
		    		lineItemTable.removeView(newRow);
		    		refreshPrice();
		        }
		    }
		);
        
        newRow.addView(button);		
        	       
		lineItemTable.addView(newRow
				, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT)
		);
	}
	
	private void createLineItemFromGUI() 
	{
		Double originalPrice = priceEditValue();
		Double percent = percentSpinnerValue();
		// An empty or unparseable price reads as 0, so no row is added for it; a typed 0 is also
		// skipped.
		if (originalPrice != 0) 
		{
			createLineItem(originalPrice, percent);
			refreshPrice();
		} 
	}
	
	private int dipToPx(int dip) 
	{
		Resources r = getResources();
        // The value is rounded up, so a fractional pixel size such as 52.5 becomes 53 instead of
        // shrinking.
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics()));
	}
	
	/**
	 * Calculate the subtotal from the line items 
	 **/
	private Double getLineItemsSubtotal() 
	{
		Double retval = 0.0;
		int lineItemCount = lineItemTable.getChildCount();
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		for (int i = 0; i < lineItemCount; i++) {
			// Every child of the table is assumed to be a row built by createLineItem.
			TableRow tr = (TableRow)lineItemTable.getChildAt(i);
			TextView discountPriceText = (TextView)tr.getChildAt(2);
			Double discountPrice = 0.0;
			try {
				// The amount is read back from the displayed text, so it is already rounded to the
				// currency's digits. For example, 19.99 at 15% is 16.9915 but shown and summed as
				// 16.99. A row whose text fails to parse adds 0.
				discountPrice = nf.parse(discountPriceText.getText().toString()).doubleValue();
			} catch (ParseException e) {
				Log.e(LOG_TAG, "Problem parsing price from line item", e);
			}
			retval += discountPrice;
		}
		return retval;
	}
	
	private TextWatcher getPriceEditListener() 
	{
		/* Recalculate prices when text changes */
		return new TextWatcher() 
		{
			public void afterTextChanged(Editable s) {
				// Only the finished text matters, so the other two callbacks do nothing.
				refreshPrice();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				// Nothing to do here
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// Nothing to do here
			}		
		};
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.ClearButton:
			Log.d(LOG_TAG, "Clear button clicked");
            // Emptying the field fires the text watcher, which recomputes once; clearLineItems
            // recomputes again after the rows are gone.
            priceEdit.setText("");
            clearLineItems();
            break;
		
		case R.id.AddLineButton:
			Log.d(LOG_TAG, "Add Line button clicked");
            // The row is built from the field's current value before the field is emptied.
            // Emptying it triggers a recompute that now counts the new row instead of the live
            // entry.
            createLineItemFromGUI();
            priceEdit.setText("");
            break;
		}
		
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Log.d(LOG_TAG, "Creating activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        this.priceEdit = this.findViewById(R.id.PriceEdit);
        this.subtotalLabel = this.findViewById(R.id.ReducedPrice);
        this.totalLabel = this.findViewById(R.id.ReducedPricePlusTax);
        this.clearButton = this.findViewById(R.id.ClearButton);
        this.whatPercent = this.findViewById(R.id.WhatPercentSpinner);
        this.taxRateLabel = this.findViewById(R.id.TaxRateLabel);
        this.addLineButton = this.findViewById(R.id.AddLineButton);
        // Every view must be found before the spinner is filled and the listeners are attached,
        // because those steps and clearLineItems all use these fields.
        this.lineItemTable = this.findViewById(R.id.MainLayoutLineItemTable);
                
        this.currencyFormat = NumberFormat.getCurrencyInstance();
        
        populateWhatPercentSpinner();
        
        whatPercent.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() 
        		{
        			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        				refreshPrice();
        			}
        			public void onNothingSelected(AdapterView<?> parent) {
        				// Nothing to do here
        			}
        		}
        );
        
        priceEdit.addTextChangedListener(getPriceEditListener());
                        
        // Initialize the clear button, making it clear all fields
        clearButton.setOnClickListener(this);
        
        addLineButton.setOnClickListener(this);
        
        // Called with an empty table, this fills the subtotal and total labels with zero amounts
        // at startup.
        clearLineItems();
                
    }
      
    @Override 
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog result;
        switch(id) 
        {
        // Managed dialogs are built here only once; onPrepareDialog refills the text field each
        // time the dialog is shown.
        case DIALOG_TAX_RATE:
            Log.d(LOG_TAG, "Creating Tax Rate dialog");
            final View taxRateView = LayoutInflater.from(this).inflate(R.layout.tax_dialog, null);
            AlertDialog.Builder taxDialog = new AlertDialog.Builder(this);
            taxDialog.setTitle(R.string.enterTaxRate);
            taxDialog.setView(taxRateView);
            taxDialog.setPositiveButton
            (
            	R.string.ok,
            	new DialogInterface.OnClickListener() 
				{
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
						Log.d(LOG_TAG, "Tax rate dialog got OK");
						EditText taxRateText = taxRateView.findViewById(R.id.taxRateText);
						try {
							// The user types a percent, so 7.5 is stored as 0.075. On a parse
							// failure the old rate stays, but the label and totals are still
							// refreshed.
							taxRate = Float.parseFloat(taxRateText.getText().toString()) / 100;
						} catch (NumberFormatException nfe) {
							// Keep the previous tax rate
							Log.e(LOG_TAG, "Problem parsing tax rate", nfe);
						}
						dialog.dismiss();
						refreshTaxRateLabel();
						refreshPrice();
					}
				}
            );
            
            taxDialog.setNegativeButton
            (
            		R.string.cancel,
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							Log.d(LOG_TAG, "Tax rate dialog got Cancel");
							dialog.cancel();
						}
					}        	
            );
            result = taxDialog.create();
            break;
        	default:
                result = super.onCreateDialog(id);
            	break;
        }
        return result;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.d(LOG_TAG,"Creating options menu");
		// One item, reachable by the numeric shortcut 1 or the letter t.
		menu.add(Menu.NONE, MENU_TAX_RATE, Menu.NONE, R.string.setTaxRate).setShortcut('1', 't');
				
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_TAX_RATE:
			Log.d(LOG_TAG, "Menu item for tax rate selected");
			showDialog(DIALOG_TAX_RATE);
			break;
		default:
			// Reporting false for unknown items lets other handlers process them.
			result = false;
			break;
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "Pausing activity");
		SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = activityPrefs.edit();
		
		// Only the spinner position and tax rate go to persistent preferences; the price text and
		// rows are kept in the instance-state bundle instead.
		editor.putInt("whatPercentIndex", whatPercent.getSelectedItemPosition());
		editor.putFloat("taxRate", taxRate);
		editor.commit();
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		switch (id) 
        {
        case DIALOG_TAX_RATE:
            prepareTaxRateDialog(dialog);
        	break;
        default:
            super.onPrepareDialog(id, dialog);
        	break;
        }
	}
	
	/*
	 * Restores the price field, the selected percentage and the line items.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(LOG_TAG, "Restoring instance state");
		
		String price = savedInstanceState.getString("price");
        priceEdit.setText(price);
        
        // 4 is the 20% entry, matching the default set in populateWhatPercentSpinner.
        int whatPercentIndex = savedInstanceState.getInt("whatPercentIndex", 4);
        whatPercent.setSelection(whatPercentIndex);
        
        // Existing rows are dropped first so the saved rows are not appended to them. The two
        // arrays are parallel: entry i of each makes up row i.
        clearLineItems();
        double[] originalPriceLines = savedInstanceState.getDoubleArray("priceLines");
        double[] percentOffLines = savedInstanceState.getDoubleArray("percentOffLines");
        for (int i = 0; i < originalPriceLines.length; i++) {
        	createLineItem(originalPriceLines[i], percentOffLines[i]);
        }
        
        refreshPrice();
	}
	
	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "Resuming activity");
		SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);

		int whatPercentIndex = activityPrefs.getInt("whatPercentIndex", 4);
		// Android calls onResume after onRestoreInstanceState, so the stored preference sets the
		// final spinner position.
		whatPercent.setSelection(whatPercentIndex);
		
		// The 0.07 default applies only when no rate has ever been saved.
		taxRate = activityPrefs.getFloat("taxRate", 0.07F);
		refreshTaxRateLabel();
		
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(LOG_TAG, "Saving instance state");
		String price = priceEdit.getText().toString();
		outState.putString("price", price);
		
		int whatPercentIndex = whatPercent.getSelectedItemPosition();
		outState.putInt("whatPercentIndex", whatPercentIndex);
		
		NumberFormat currencyNF = NumberFormat.getCurrencyInstance();
		NumberFormat percentNF = NumberFormat.getPercentInstance(); 
		// Both arrays are sized to the row count so they stay parallel for onRestoreInstanceState.
		double[] originalPriceLines = new double[lineItemTable.getChildCount()];
		double[] percentOffLines = new double[lineItemTable.getChildCount()];
		for (int i = 0; i < lineItemTable.getChildCount(); i++) {
			TableRow tr = (TableRow)lineItemTable.getChildAt(i);
			TextView originalPriceText = (TextView)tr.getChildAt(0);
			TextView percentOffText = (TextView)tr.getChildAt(1);
			try {
				originalPriceLines[i] = currencyNF.parse(originalPriceText.getText().toString()).doubleValue();
				// The percent text parses back to a fraction, for example "25%" becomes 0.25. If
				// either parse fails, that row's entries stay 0.
				percentOffLines[i] = percentNF.parse(percentOffText.getText().toString()).doubleValue();
			} catch (ParseException e) {
				Log.e(LOG_TAG, "Problem parsing price from line item", e);
			}
		}
		
		outState.putDoubleArray("priceLines", originalPriceLines);
		outState.putDoubleArray("percentOffLines", percentOffLines);
		
		super.onSaveInstanceState(outState);
	}
	
	private double percentSpinnerValue()
	{
		// The spinner holds whole percents as Integers, so a choice of 20 becomes 0.2.
		return 
		((Integer)whatPercent.getSelectedItem())
		.intValue() 
		/ 100d;
	}
	
	/** 
	 * Fill the percentages for the whatPercent Spinner
	 */
	private void populateWhatPercentSpinner() 
	{
		Log.d(LOG_TAG, "Populating percent spinner");
		List<Integer> spinnerValues = new ArrayList<Integer>();
        // Twenty entries: 0, 5, …, 95. 100 is not offered.
        for (int i = 0; i <= 95; i+=5) 
        {
        	spinnerValues.add(i);
        }
        ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter<Integer>(
        	this, 
        	android.R.layout.simple_spinner_item,
        	spinnerValues
        );
        	
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        whatPercent.setAdapter(arrayAdapter);
        
        // Index 4 selects 20.
        whatPercent.setSelection(4);
	}
	/**
	 * Prepare the tax rate dialog by filling in the tax rate in the text field.
	 */
	private void prepareTaxRateDialog(Dialog dialog)
	{
		Log.d(LOG_TAG, "Preparing tax rate dialog");
		EditText taxRateText = dialog.findViewById(R.id.taxRateText);
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(2);
		
		// The field shows the rate as a percent, the same unit the OK handler divides by 100. For
		// example, 0.0725 shows as 7.25 and 0.07 as 7.0.
		taxRateText.setText(nf.format(taxRate * 100.0));
	}
	
	/**
	 * 	
	 * @return Double value of the price EditText
	 */
	private double priceEditValue()
	{
		double value = 0;
		try 
		{
			// An empty or non-numeric field leaves the value at 0, which callers treat as "no
			// price entered".
			value = Double.parseDouble(priceEdit.getText().toString());
		} 
		catch (NumberFormatException nfe) 
		{
			// That's OK, just don't use it.
		}
		return value;
	}

	private void refreshPrice() 
	{
		Log.d(LOG_TAG, "Refreshing price");
		
		/* Add line items */
		Double subtotal = getLineItemsSubtotal();
				
		/* Add value of edit field */
		double priceEditValue = priceEditValue();
		// The live entry, which is not yet a row, is added on top of the rows. For example, rows
		// summing to 15.00 plus 10.00 at 20% off give 15.00 + 8.00 = 23.00.
		if (priceEditValue != 0) 
		{
			Double percentOff = percentSpinnerValue();
			subtotal += (1 - percentOff) * priceEditValue; 
		}
		subtotalLabel.setText
		(
			currencyFormat.format(subtotal)
		);
	
		// Tax applies to the whole subtotal: 23.00 × 1.07 = 24.61.
		totalLabel.setText
		(
			currencyFormat.format(
				subtotal * (1.0 + taxRate)
			)
		);
	}
	
	private void refreshTaxRateLabel() 
	{
		// With one to two fraction digits, 0.0772 shows as 7.72% and 0.07 as 7.0%.
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(2);
		 
		this.taxRateLabel.setText
		(
			nf.format(taxRate)
		);
	}

}
