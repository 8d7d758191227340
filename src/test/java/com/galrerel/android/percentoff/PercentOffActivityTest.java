/*
 * Drives the percent-off screen end to end under Robolectric. Each test launches the app's
 * launcher activity, types prices, picks percents, clicks buttons or answers the tax-rate dialog,
 * then compares the shown labels and table rows as text. Helpers that fire UI events idle the main
 * looper afterwards, so that posted work finishes before any assertion. start() sets the shared
 * controller and activity fields, and a recreation replaces the activity.
 */
package com.galrerel.android.percentoff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The shadow is installed for every Activity these tests build, not only the percent-off screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PercentOffActivityTest.ShadowRealShowDialog.class)
public class PercentOffActivityTest {

	/**
	 * Robolectric's showDialog calls onPrepareDialog before the dialog is created, so the dialog's
	 * field is not there yet; this hands showDialog to Android's own implementation.
	 */
	@Implements(Activity.class)
	public static class ShadowRealShowDialog extends ShadowActivity {
		@Implementation
		protected void showDialog(int id) {
			// Forwards to the two-argument form so that both entry points reach the framework's
			// code.
			showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// realActivity is the activity this shadow wraps; the reflector runs Activity's own
			// showDialog on it.
			return reflector(DirectActivity.class, realActivity).showDialog(id, args);
		}
	}

	/**
	 * Declares the framework's showDialog so that it can be called on an Activity without going
	 * through a shadow.
	 */
	@ForType(Activity.class)
	interface DirectActivity {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	/**
	 * Kept after start() so that tests can destroy or recreate the activity.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * Must be read again from controller after a recreation, because the old instance is gone.
	 */
	private Activity activity;

	/** Starts the manifest's launcher activity, as the launcher does. */
	private void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Resolves the launcher class by name; asSubclass throws ClassCastException if it is not
		// an Activity.
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume, so menus and views exist on
		// return.
		controller = Robolectric.buildActivity(launcher, launch).setup();
		activity = controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Subtotal, total with tax and tax-rate label. */
	private String labels() {
		// Example: a price of 10 at the default 20% off gives "$8.00 $8.56 7.0%".
		return text(R.id.ReducedPrice) + " " + text(R.id.ReducedPricePlusTax) + " " + text(R.id.TaxRateLabel);
	}

	private void type(String price) {
		((EditText) activity.findViewById(R.id.PriceEdit)).setText(price);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private Spinner spinner() {
		return activity.findViewById(R.id.WhatPercentSpinner);
	}

	private void pickPercent(int position) {
		spinner().setSelection(position);
		idle();
	}

	private TableLayout table() {
		return activity.findViewById(R.id.MainLayoutLineItemTable);
	}

	private String row(int index) {
		TableRow row = (TableRow) table().getChildAt(index);
		StringBuilder cells = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			// Joins the cell texts with single spaces; every cell in the row must be a TextView.
			cells.append(i == 0 ? "" : " ").append(((TextView) row.getChildAt(i)).getText());
		}
		return cells.toString();
	}

	private AlertDialog openTaxDialog() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Item 1 must be the tax-rate entry, and the check catches a renumbered menu before it is
		// used.
		assertEquals("Set tax rate", menu.findItem(1).getTitle().toString());
		menu.performIdentifierAction(1, 0);
		idle();
		// The dialog comes back non-null only because ShadowRealShowDialog lets Android create and
		// show it.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static EditText rateField(AlertDialog dialog) {
		return dialog.findViewById(R.id.taxRateText);
	}

	private static void answer(AlertDialog dialog, String rate, int button) {
		rateField(dialog).setText(rate);
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void startShowsTheMainScreen() throws Exception {
		start();
		assertEquals(PercentOffActivity.class, activity.getClass());
		// The list holds 20 values ending at 95, and position 10 is 50, as later tests rely on.
		assertEquals(20, spinner().getCount());
		assertEquals(95, spinner().getItemAtPosition(19));
		assertEquals(20, spinner().getSelectedItem());
		assertEquals("Add", text(R.id.AddLineButton));
		assertEquals("Clear", text(R.id.ClearButton));
		assertEquals(0, table().getChildCount());
		assertEquals("$0.00 $0.00 7.0%", labels());
	}

	@Test
	public void typingAPriceOrPickingAPercentRecomputesTheTotals() throws Exception {
		start();
		type("10");
		// 10 at 20% off is 8.00, and 8.00 × 1.07 is 8.56.
		assertEquals("$8.00 $8.56 7.0%", labels());
		pickPercent(10);
		// At 50% off, 10 gives 5.00, and 5.00 × 1.07 is 5.35.
		assertEquals("$5.00 $5.35 7.0%", labels());
		type("abc");
		assertEquals("$0.00 $0.00 7.0%", labels());
	}

	@Test
	public void addPutsARowAndEmptiesTheField() throws Exception {
		start();
		type("20");
		click(R.id.AddLineButton);
		assertEquals(1, table().getChildCount());
		// Each row shows the price, the percent, the reduced price and a "-" button.
		assertEquals("$20.00 20% $16.00 -", row(0));
		assertEquals("", text(R.id.PriceEdit));
		type("10");
		// The row's 16.00 plus 8.00 for the typed 10 makes 24.00, and 24.00 × 1.07 is 25.68.
		assertEquals("$24.00 $25.68 7.0%", labels());
	}

	@Test
	public void zeroOrUnparseablePriceAddsNoRow() throws Exception {
		start();
		for (String price : new String[] {"0", "x"}) {
			type(price);
			click(R.id.AddLineButton);
		}
		assertEquals(0, table().getChildCount());
	}

	@Test
	public void minusRemovesItsOwnRowAlone() throws Exception {
		start();
		for (String price : new String[] {"10", "20", "30"}) {
			type(price);
			click(R.id.AddLineButton);
		}
		((TableRow) table().getChildAt(1)).getChildAt(3).performClick();
		idle();
		assertEquals(2, table().getChildCount());
		assertEquals("$10.00 20% $8.00 -", row(0));
		assertEquals("$30.00 20% $24.00 -", row(1));
		// The remaining rows are 8 + 24 = 32, and 32 × 1.07 is 34.24.
		assertEquals("$32.00 $34.24 7.0%", labels());
	}

	@Test
	public void clearEmptiesTheFieldAndEveryRow() throws Exception {
		start();
		type("10");
		click(R.id.AddLineButton);
		type("5");
		click(R.id.ClearButton);
		assertEquals(0, table().getChildCount());
		assertEquals("", text(R.id.PriceEdit));
		assertEquals("$0.00 $0.00 7.0%", labels());
	}

	@Test
	public void taxRateDialogSetsTheRate() throws Exception {
		start();
		type("10");
		AlertDialog dialog = openTaxDialog();
		// The dialog is filled in with the current rate.
		assertEquals("7.0", rateField(dialog).getText().toString());
		answer(dialog, "8.25", DialogInterface.BUTTON_POSITIVE);
		// 8.00 × 1.0825 = 8.66 after rounding.
		assertEquals("$8.00 $8.66 8.25%", labels());
	}

	@Test
	public void unparseableRateOrCancelKeepsTheRate() throws Exception {
		start();
		type("10");
		answer(openTaxDialog(), "abc", DialogInterface.BUTTON_POSITIVE);
		assertEquals("$8.00 $8.56 7.0%", labels());
		AlertDialog dialog = openTaxDialog();
		assertEquals("7.0", rateField(dialog).getText().toString());
		// The negative button discards the typed 9, so the rate stays at 7.0.
		answer(dialog, "9", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("$8.00 $8.56 7.0%", labels());
	}

	@Test
	public void percentAndTaxRateLastAcrossSessions() throws Exception {
		start();
		pickPercent(10);
		answer(openTaxDialog(), "8.25", DialogInterface.BUTTON_POSITIVE);
		// A full teardown followed by a fresh start shows that the values come from stored
		// settings, not from saved instance state.
		controller.pause().stop().destroy();
		start();
		assertEquals(50, spinner().getSelectedItem());
		assertEquals("8.25%", text(R.id.TaxRateLabel));
	}

	@Test
	public void screenSurvivesRecreation() throws Exception {
		start();
		type("10");
		click(R.id.AddLineButton);
		pickPercent(10);
		type("4");
		// The row keeps its own 20% (8.00), while the typed 4 at 50% adds 2.00: 10.00, and 10.00 ×
		// 1.07 is 10.70.
		assertEquals("$10.00 $10.70 7.0%", labels());
		controller.recreate();
		activity = controller.get();
		// Lets the restored views' posted callbacks run before the screen is read.
		idle();
		assertEquals("4", text(R.id.PriceEdit));
		assertEquals(50, spinner().getSelectedItem());
		assertEquals("$10.00 20% $8.00 -", row(0));
		assertEquals("$10.00 $10.70 7.0%", labels());
	}
}
