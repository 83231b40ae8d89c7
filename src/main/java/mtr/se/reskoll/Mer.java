/*
 * Shows the "more" screen: it marks its own tab as active, inflates a header and a body into the
 * layout, and lists four menu rows that each open another screen. Tab clicks carry up to three
 * stations, under the extra keys fromStation, toStation and viaStation, from the Intent that
 * started this screen on to the next tab, so a half-filled trip search survives moving between
 * tabs. Each tab and menu row finishes this activity after starting the next one. The menu rows
 * and the position switch in showListView depend on the same fixed order.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mtr.se.reskoll.adapters.MerAdapter;
import mtr.se.reskoll.view.models.MerObjects;
import mtr.se.reskoll.view.models.Station;

public class Mer extends Activity {

	/**
	 * The inflated body placed into placeholder; setHeader uses a local with the same name, so
	 * this field only ever holds the body.
	 */
	View mLayout;
	LinearLayout fav, sok, storn, real, mer;
	Context mContext;
	ViewGroup placeholder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout_mer);
		// setPlaceholder must run after setContentView, because the body it inflates holds the
		// merlist view that showListView looks up.
		setActiveButton();
		setHeader();
		setPlaceholder();
		// Set before setListeners; the tab handlers read it only when clicked.
		mContext = this;
		setListeners();
	}

	private void setActiveButton() {
		ImageView menu = (ImageView) findViewById(R.id.menu);
		// Marks this tab as the selected one in the shared tab bar.
		menu.setImageResource(R.drawable.tab_icon_menu_active2x);
		TextView activeT = (TextView) findViewById(R.id.menu_text);
		activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
	}

	private void setHeader(){
		LinearLayout header = (LinearLayout) findViewById(R.id.header_parent);
		View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_mer, null);
		header.addView(mLayout);
	}

	private void setPlaceholder(){
		placeholder = (ViewGroup) findViewById(R.id.placeholder);
		mLayout = LayoutInflater.from(this).inflate(R.layout.mer, null);
		placeholder.addView(mLayout);
		showListView();
	}

	private void setListeners() {
		fav = (LinearLayout) findViewById(R.id.fav);
		sok = (LinearLayout) findViewById(R.id.sok);
		real = (LinearLayout) findViewById(R.id.real);
		storn = (LinearLayout) findViewById(R.id.storn);
		mer = (LinearLayout) findViewById(R.id.mer);

		fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Favoriter.class);
				Station fromStat = null;
				Station toStat  = null;
				Station viaStat = null;
				// Extras are null when this screen was started without any, as Maps does when back
				// is pressed, and then nothing is forwarded.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					fromStat = (Station) extras.getSerializable("fromStation");
					toStat = (Station) extras.getSerializable("toStation");
					viaStat = (Station) extras.getSerializable("viaStation");
				}
				// One Bundle collects every non-null station, and putExtras copies it into the
				// intent each time, so the last call carries all of them; with only fromStation
				// and toStation present the next screen gets those two keys and no viaStation key.
				Bundle b = new Bundle();
				if(fromStat != null){
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
				if(toStat != null){
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
				if(viaStat != null){
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}
				startActivity(intent);
				// Finishing keeps this screen off the back stack behind the tab just opened.
				finish();
			}
		});
		sok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Station fromStat = null;
				Station toStat  = null;
				Station viaStat = null;
				// Same forwarding as the favourites tab, here towards SokResa.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					fromStat = (Station) extras.getSerializable("fromStation");
					toStat = (Station) extras.getSerializable("toStation");
					viaStat = (Station) extras.getSerializable("viaStation");
				}
				Intent intent = new Intent(mContext, SokResa.class);
				Bundle b = new Bundle();
				if(fromStat != null){
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
				if(toStat != null){
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
				if(viaStat != null){
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}
				startActivity(intent);
				finish();
			}
		});
		real.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mContext,Realtid.class);
				Station fromStat = null;
				Station toStat  = null;
				Station viaStat = null;
				// Same forwarding of stations, here towards Realtid.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					fromStat = (Station) extras.getSerializable("fromStation");
					toStat = (Station) extras.getSerializable("toStation");
					viaStat = (Station) extras.getSerializable("viaStation");
				}
				Bundle b = new Bundle();
				if(fromStat != null){
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
				if(toStat != null){
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
				if(viaStat != null){
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}
				startActivity(intent);
				finish();
			}
		});
		storn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mContext,Storningar.class);
				Station fromStat = null;
				Station toStat  = null;
				Station viaStat = null;
				// Same forwarding of stations, here towards Storningar.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					fromStat = (Station) extras.getSerializable("fromStation");
					toStat = (Station) extras.getSerializable("toStation");
					viaStat = (Station) extras.getSerializable("viaStation");
				}
				Bundle b = new Bundle();
				if(fromStat != null){
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
				if(toStat != null){
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
				if(viaStat != null){
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}
				startActivity(intent);
				finish();
			}
		});
	}

	private void showListView() {
		ListView lv = (ListView) findViewById(R.id.merlist);
		// The row order from generateList decides which position opens which screen in the switch
		// below.
		ArrayList<MerObjects> al = generateList();
		MerAdapter adapter = new MerAdapter(this, R.layout.mer_list_items, al);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				// The list has four rows, so positions 0 to 3 are the only ones produced; for
				// example position 1, "Kartor", opens Maps.
				switch (position) {
				case 0:
					i.setClass(Mer.this, LostAndFound.class);
					break;
				case 1:
					i.setClass(Mer.this, Maps.class);
					break;
				case 2:
					i.setClass(Mer.this, AboutMtr.class);
					break;
				case 3:
					i.setClass(Mer.this, Trygg.class);
					break;
				default:
					break;
				}
				// The new screen slides in from the right while this one, already finished, shows
				// no exit animation.
				Mer.this.finish();
				Mer.this.startActivity(i);
				Mer.this.overridePendingTransition(R.anim.slide_from_right, R.anim.nothing);
			}
		});
	}

	private ArrayList<MerObjects> generateList() {
		// Rows must stay in this order to match the switch in showListView.
		ArrayList<MerObjects> al = new ArrayList<MerObjects>();

		al.add(new MerObjects("Hittegods", getResources().getDrawable(R.drawable.lost_found_icon2x)));
		al.add(new MerObjects("Kartor", getResources().getDrawable(R.drawable.station_maps_icon2x)));
		al.add(new MerObjects("Om MTR", getResources().getDrawable(R.drawable.icon_info2x)));
		al.add(new MerObjects("Trygghetscentralen", getResources().getDrawable(R.drawable.icon_phone2x)));

		return al;
	}
}
