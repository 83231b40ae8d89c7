/*
 * Shows a fixed information page under the menu tab. It marks the menu tab as active, puts a title
 * in the header and fills the page with text from a string resource read as HTML. Tapping the
 * phone number opens the dialer with that number. Back and the menu tab both return to Mer with a
 * slide-out animation, and the other tabs open their screen and finish this one.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Trygg extends Activity {

	Context mContext;
	View mLayout;
	ViewGroup placeholder;
	LinearLayout storn, mer, fav, real, sok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_layout);

		setActiveButton();
		setHeader();
		setPlaceholder();

		// mContext is set after the layout setup because only the click handlers and onBackPressed
		// use it, and none of them run before onCreate returns.
		mContext = this;

		setListeners();
	}

	private void setActiveButton() {
		ImageView imgMenu = (ImageView) findViewById(R.id.menu);
		imgMenu.setImageResource(R.drawable.tab_icon_menu_active2x);
		TextView activeT = (TextView) findViewById(R.id.menu_text);
		activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
	}

	private void setHeader() {
		LinearLayout header = (LinearLayout) findViewById(R.id.header_parent);
		View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_mer, null);
		header.addView(mLayout);
		TextView title = (TextView) findViewById(R.id.page_title);
		// page_title is only found after the header layout has been added to header_parent.
		title.setText(getString(R.string.trygg_title));
	}

	private void setPlaceholder() {
		placeholder = (ViewGroup) findViewById(R.id.placeholder);
		mLayout = LayoutInflater.from(this).inflate(R.layout.trygg, null);
		placeholder.addView(mLayout);

		TextView tryggFinal = (TextView) findViewById(R.id.trygg_final);
		// The resource text is parsed as HTML, so its markup appears as formatting.
		tryggFinal.setText(Html.fromHtml(getResources().getString(R.string.trygg)));
	}

	@Override
	public void onBackPressed() {
		// Back always opens Mer with the same slide animation as the menu tab, instead of
		// returning to the previous activity.
		Intent intent = new Intent(mContext, Mer.class);
		startActivity(intent);
		overridePendingTransition(R.anim.appear_instantly,
				R.anim.slide_out_to_right);
		finish();
	}

	private void setListeners() {
		fav = (LinearLayout) findViewById(R.id.fav);
		sok = (LinearLayout) findViewById(R.id.sok);
		real = (LinearLayout) findViewById(R.id.real);
		storn = (LinearLayout) findViewById(R.id.storn);
		mer = (LinearLayout) findViewById(R.id.mer);

		mer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Mer.class);
				startActivity(intent);
				overridePendingTransition(R.anim.appear_instantly,
						R.anim.slide_out_to_right);
				finish();
			}
		});

		final TextView phone = (TextView) findViewById(R.id.mtr_phone);
		phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number is read from the view's text at tap time, trimmed and given a tel:
				// scheme; ACTION_DIAL opens the dialer with the number filled in and does not
				// place the call.
				Uri number = Uri.parse("tel:" + phone.getText().toString().trim());
				Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
				startActivity(callIntent);
			}
		});

		fav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Favoriter.class);
				startActivity(intent);

				finish();
			}
		});

		sok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SokResa.class);
				startActivity(intent);
				finish();
			}
		});

		real.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Realtid.class);
				startActivity(intent);
				finish();
			}
		});

		storn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Storningar.class);
				startActivity(intent);
				finish();
			}
		});
	}

}
