/*
 * Shows a station's overview map and, when one exists, its evacuation map, in zoomable views. The
 * station comes from the "station" extra. Each image is downloaded from its URL by a
 * DownloadImageTask, which shows a spinner dialog while it loads. The overview is visible by
 * default, and the two buttons switch which view is visible and which icon is marked active. If
 * the evac URL contains "null", no evac download starts and its button is hidden.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import mtr.se.reskoll.utils.TouchImageView;
import mtr.se.reskoll.view.models.Station;

public class StationMapScreen extends Activity {

	Context mContext;
	Station station;

	/**
	 * Activity to view images of stations with allows zoom and pinch. 
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_map);

		mContext = this;

		Bundle extras = getIntent().getExtras();

		TouchImageView mapImageEvac = (TouchImageView) findViewById(R.id.map_image_evac);
		TouchImageView mapImageOverview = (TouchImageView) findViewById(R.id.map_image_overview);

		
		station = (Station)extras.getSerializable("station");

		// The overview download starts before any listener is attached. With an evac map present,
		// two tasks run at once, and each shows its own progress dialog.
		new DownloadImageTask(mapImageOverview).execute(station.getOverviewMapUrl());

		final ImageView overViewButton = (ImageView) findViewById(R.id.overview_button);
		final ImageView evacButton = (ImageView) findViewById(R.id.evac_button);

		//show overview images for default
		mapImageEvac.setVisibility(View.GONE);

		overViewButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				overViewButton.setImageResource(R.drawable.icon_map_standard_map2x_active);
				evacButton.setImageResource(R.drawable.icon_map_evacuation_map_2x);
				mapImageEvac.setVisibility(View.GONE);
				mapImageOverview.setVisibility(View.VISIBLE);
			}
		});

		Log.w("evac map for station " +station.getName()+ " is", station.getEvacMapUrl());

		// This is a substring test, so any URL with "null" anywhere in it counts as having no
		// evacuation map.
		if(!(station.getEvacMapUrl().contains("null"))) {

			new DownloadImageTask(mapImageEvac).execute(station.getEvacMapUrl());

			evacButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					overViewButton.setImageResource(R.drawable.icon_map_standard_map_2x);
					evacButton.setImageResource(R.drawable.icon_map_evacuation_map2xactive);
					evacButton.setVisibility(View.VISIBLE);
					mapImageOverview.setVisibility(View.GONE);
					mapImageEvac.setVisibility(View.VISIBLE);
				}
			});
		} else {
			//if no evac map then just hide the button and you will get just one map. 
			evacButton.setVisibility(View.GONE);
		}

	}


	/**
	 * Downloads an image into the given view, showing a progress dialog meanwhile.
	 */
	
	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Each task keeps its own target view and dialog, so concurrent downloads do not interfere
		 * with each other.
		 */
		ImageView bmImage;
		ProgressDialog progDialog;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is built and shown on the UI thread before doInBackground runs, and
			// onPostExecute dismisses it.
			progDialog = new ProgressDialog(StationMapScreen.this);
			progDialog.setMessage("Loading...");
			progDialog.setIndeterminate(false);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setCancelable(true);
			progDialog.show();

		}	

		/**
		 * Only the first URL is used. Any exception while opening or decoding is logged, and the
		 * method returns a null bitmap.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			progDialog.dismiss();
			// If the download failed, result is null and the view gets no map image.
			bmImage.setImageBitmap(result);
		}
	}
}
