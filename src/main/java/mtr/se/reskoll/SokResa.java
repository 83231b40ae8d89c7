/*
 * Trip-planning screen: the user picks departure, destination and an optional via station through
 * SearchCustomDialog, sets date and time, arrival or departure mode, transport types and an
 * alternative flag, and startSearch packs all of it into an intent for TripsScreen. Station
 * choices land in fromStationObj, toStationObj and viaStationObj from three sources: the dialog
 * callback, the launching intent's extras in fillInputs, or a tapped history row. Each search
 * started with valid ids is stored as a tagged JSON string in the reskoll_storage preferences,
 * which readFromSharedPref and populateHistory turn into a deduplicated list of at most five rows.
 * onCreate must inflate the layouts before any view lookup, and setListeners relies on the check
 * boxes, mContext and searchListener being assigned first.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import mtr.se.reskoll.adapters.HistoryAdapter;
import mtr.se.reskoll.utils.GsonSingleton;
import mtr.se.reskoll.utils.HelperMethods;
import mtr.se.reskoll.utils.KeyComparator;
import mtr.se.reskoll.view.models.Station;

public class SokResa extends FragmentActivity{

    /**
     * Bottom-menu tabs (fav, sok, real, storn, mer), the tappable station rows and the transport
     * row; all are looked up in setListeners, so they are null until it runs.
     */
    LinearLayout fav, sok, real, storn, mer, fromField, toField, transportBox;
    private LinearLayout viaField;
	CheckBox departureCheck, arrivalCheck, swap_checkbox, via_checkbox;
    Switch alternative;
	EditText dateTime;
	public SearchCustomDialog.myOnClickListener searchListener;
	/**
	 * The selected stations; the from and to objects must be non-null whenever startSearch runs,
	 * because it reads their ids without a check, while a null via means no via station.
	 */
	Station fromStationObj, toStationObj, viaStationObj = null;
	TextView fromStation, toStation, viaStation;
	public String searchText;
	/**
	 * Most recently opened station dialog, replaced on every field tap; onPause and onResume reach
	 * into its lm and locationListener to stop and restart GPS updates.
	 */
	SearchCustomDialog dialog = null;
	Button startSearch;
	/**
	 * One flag per transport type, indexed like the use_only_list and three_letter_code arrays;
	 * all true means every type is selected.
	 */
	boolean[] fardCheckState;
	/**
	 * Comma-separated codes of the selected transport types; the empty string means no transport
	 * filter is added to the search intent.
	 */
	String fardmedel = "";
	RelativeLayout extraFunctions;
	/**
	 * Original text colors of the search tab label, captured before the tab is tinted and used by
	 * changeFardmedel to restore the default look.
	 */
	ColorStateList defaultColor;
	boolean alternativeState;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The placeholder and header content are inflated into main_layout before
		// initializeImportantViews, because the station inputs and search button live inside the
		// inflated sok_resa layout.
		setContentView(R.layout.main_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 

		setActiveButton();
		setHeader();
		setPlaceholder();

		// Runs checkSearchButton against whatever texts the layout starts with, so the button
		// state is right before any station is chosen.
		initializeImportantViews();
		// Must be assigned before setListeners, which calls readFromSharedPref and builds
		// listeners that use mContext.
		mContext = this;

		dateTime = (EditText) findViewById(R.id.date_time);
				
		dateTime.setText(HelperMethods.getCurrentDateTime());

		departureCheck = (CheckBox) findViewById(R.id.departureCheck);
		arrivalCheck = (CheckBox) findViewById(R.id.arrivalCheck);
		// Six entries, all true: the default is every transport type selected, which
		// changeFardmedel shows as the standard label.
		fardCheckState = new boolean[6];
		Arrays.fill( fardCheckState, true );
        alternativeState = false;
		// Shared callback for all three station dialogs; the int is the id passed when the dialog
		// was created (1 from, 2 to, 3 via, as in setListeners), and it stores the station,
		// updates the row's text and color, re-checks the search button and closes the dialog.
		searchListener = new SearchCustomDialog.myOnClickListener() {

			@Override
			public void onItemClick(Station station, int id) {
				switch(id){
				case 1:
					fromStationObj = station;
					setFromField();
					fromStation.setTextColor(getResources().getColor(R.color.mtr_vinrod));
					break;

				case 2:
					toStationObj = station;
					setToField();
					toStation.setTextColor(getResources().getColor(R.color.mtr_vinrod));
					break;

				case 3:
					viaStationObj = station;
					setViaField();
					viaStation.setTextColor(getResources().getColor(R.color.mtr_vinrod));
					break;
				}

				checkSearchButton();
				// Dismisses the dialog held in the field, which is the one that was shown last,
				// since every field tap replaces it.
				dialog.dismiss();
				hideSoftKeyboard();
			}
		};
		
		setListeners();
        
		// Tar emot extra information som är satt av tex kartpicker
        
        fillInputs();

	}

    public void hideSoftKeyboard() {
        // With no focused view there is no window token to pass, so nothing is done.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void fillInputs () {
        // Stations are put under fromStation, toStation and viaStation by the screens in this file
        // before they finish, and, per the note in onCreate, by the map picker as well.
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            Station fromStat = (Station) extras.getSerializable("fromStation");
            Station toStat = (Station) extras.getSerializable("toStation");
            Station viaStat   = (Station) extras.getSerializable("viaStation");

            // The loop with a switch over ids 1 to 3 works the same as three separate checks; a
            // station missing from the extras leaves the current selection and its text unchanged.
            for(int id = 1; id<4; id++) {

                switch(id){
                    case 1:
                        if(fromStat != null) {
                            fromStationObj = fromStat;
                            setFromField();
                            fromStation.setTextColor(getResources().getColor(R.color.mtr_vinrod));
                        }
                        break;

                    case 2:
                        if(toStat != null) {
                            toStationObj = toStat;
                            setToField();
                            toStation.setTextColor(getResources().getColor(R.color.mtr_vinrod));
                        }
                        break;

                    case 3:
                        if(viaStat != null) {
                            viaStationObj = viaStat;
                            setViaField();
                            viaStation.setTextColor(getResources().getColor(R.color.mtr_vinrod));
                        }
                        break;

                    default:
                        break;
                }
            }
            // Runs only when the intent has extras, so the button is re-evaluated only when
            // stations could have changed.
            checkSearchButton();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w("pause", "OK");

        // GPS updates for the search dialog are stopped while paused and asked for again in
        // onResume (every 500 ms or 10 m) while the dialog is still shown.
        if( dialog != null) {
            dialog.lm.removeUpdates(dialog.locationListener);
            Log.w("location updates stop", "OK");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w("resuming", "OK");

        // The launching intent's stations are applied again on each resume, as well as once in
        // onCreate.
        fillInputs();

        // Updates are requested again only for a dialog still on screen, whereas onPause removes
        // them for any dialog that has been created.
        if( dialog != null && dialog.isShowing()) {
            dialog.lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 10, dialog.locationListener);
            Log.w("location updates", "OK");
        }

        ListView used = (ListView) findViewById(R.id.history_list);
        TextView historyHeader = (TextView) findViewById(R.id.history_sok_header);

        // Same history refresh as at the end of setListeners, so the list also reflects searches
        // saved before TripsScreen was opened.
        Map<String, ?> travels = readFromSharedPref();
        if(!travels.isEmpty()) {
            populateHistory(travels);
            historyHeader.setVisibility(View.VISIBLE);
            used.setVisibility(View.VISIBLE);
        }
        else {
            historyHeader.setVisibility(View.GONE);
            used.setVisibility(View.GONE);
        }

        // Keeps the soft keyboard from opening on its own when the screen returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only delegates, so getIntent, which fillInputs reads, keeps returning the intent that
        // created the activity.
        super.onNewIntent(intent);
    }

	public void initializeImportantViews(){
		fromStation = (TextView) findViewById(R.id.from_input);
		toStation = (TextView) findViewById(R.id.to_input);
        viaStation = (TextView) findViewById(R.id.via_input);
		startSearch = (Button) findViewById(R.id.startSearch);

		checkSearchButton();
	}
	
	public void setViaField() {
		// A null via resets the row to the placeholder text and the dark gray color; for a real
		// station only the text is set here and each caller applies the highlight color itself.
		if(viaStationObj != null) {
    		viaStation.setText(viaStationObj.getName());
    	} else {
    		viaStation.setText(getString(R.string.select_station));
    		viaStation.setTextColor(getResources().getColor(R.color.morkgra));
    	}
	}
	
	public void setFromField() {
		// Requires fromStationObj to be non-null; setToField below has the same requirement for
		// toStationObj.
		fromStation.setText(fromStationObj.getName());
	}

	public void setToField() {
		toStation.setText(toStationObj.getName());
	}
	
	public void checkSearchButton() {
		// Works on the displayed texts, not the station objects: the button is disabled when both
		// rows show the same text or either still shows the select_station placeholder, for
		// example when both read the same stop name after a swap.
		if(fromStation.getText().toString().equals(toStation.getText().toString()) || (fromStation.getText().toString().contentEquals(getString(R.string.select_station)) || (toStation.getText().toString().contentEquals(getString(R.string.select_station))))) {
			startSearch.setBackgroundColor(getResources().getColor(R.color.sok_button_disabled));
			startSearch.setEnabled(false);
		} else {
			startSearch.setBackgroundColor(getResources().getColor(R.color.mtr_vinrod));
			startSearch.setEnabled(true);
		}
	}

    // Sätter aktiv ikon i menyn

    private void setActiveButton() {
        ImageView activeButton = (ImageView) findViewById(R.id.searchtrip);
        // Highlights this screen's tab in the shared bottom menu.
        activeButton.setImageResource(R.drawable.tab_icon_searchtrip_active2x);

        TextView activeT = (TextView) findViewById(R.id.searchtrip_text);
        // Read before the label is tinted; taking it afterwards would store the highlight color as
        // the default.
        defaultColor = activeT.getTextColors();

        activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));

    }

    // Laddar in headern

    private void setHeader() {
        LinearLayout header = (LinearLayout) findViewById(R.id.header_parent);
        View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_sok, null);
        header.addView(mLayout);
    }

    // Laddar in innehåll
    private void setPlaceholder() {
        ViewGroup placeholder = (ViewGroup) findViewById(R.id.placeholder);
        View mLayout = LayoutInflater.from(this).inflate(R.layout.sok_resa, null);
        placeholder.addView(mLayout);
    }

	public void startSearch(View v){
		Intent i = new Intent(mContext, TripsScreen.class);
		Bundle b = new Bundle();
		// The activity's dateTime field holds the same view; this local lookup shadows it.
		EditText dateTime = (EditText) findViewById(R.id.date_time);
		String datetime = dateTime.getText().toString();
		
		// Each putExtras copies the bundle's current entries into the intent, so the last call
		// before startActivity carries every key added up to that point.
		b.putSerializable("fromStation", fromStationObj);
		i.putExtras(b);
		b.putSerializable("toStation", toStationObj);
		i.putExtras(b);

        if(viaStationObj != null) {
            b.putSerializable("viaStation", viaStationObj);
            i.putExtras(b);
            // Sparar till sharedPreferences för latest searches
            if(fromStationObj.getId() != -1 && toStationObj.getId() != -1 && viaStationObj.getId() != -1) {
                saveToLatestTrips(fromStationObj, toStationObj, viaStationObj);
            }
        } else {
            // Sparar till sharedPreferences för latest searches
            if(fromStationObj.getId() != -1 && toStationObj.getId() != -1) {
                saveToLatestTrips(fromStationObj, toStationObj, null);
            }
        }

		b.putString("dateTime", datetime);
		i.putExtras(b);
		
		// arrival is always written, true only when the arrival box is checked; because the two
		// boxes are kept opposite, false means departure time.
		if(arrivalCheck.isChecked()){
			b.putBoolean("arrival", true);
			i.putExtras(b);
		}
		else{
			b.putBoolean("arrival", false);
			i.putExtras(b);
		}
		// Without a transport selection the key is absent rather than empty.
		if (fardmedel.length() > 0) {
			b.putString("fardmedel", fardmedel);
			i.putExtras(b);
		}
		b.putBoolean("alternative", alternativeState);
		i.putExtras(b);
		startActivity(i);
		overridePendingTransition(R.anim.slide_from_right, R.anim.nothing);

	}

    private Boolean saveToLatestTrips(Station from, Station to, Station via) {
        // History lives in the reskoll_storage preferences file, where every entry is assumed to
        // be a trip string; readFromSharedPref returns the whole file.
        SharedPreferences sharedPref = mContext.getSharedPreferences("reskoll_storage", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String fromJson = GsonSingleton.getInstance().toJson(from);
        String toJson = GsonSingleton.getInstance().toJson(to);

        String stationInfo = "";

        // Format is "#from" + JSON + "#to" + JSON, with "#via" + JSON appended when present; the
        // history click handler splits on these markers in the same order.
        stationInfo += "#from"+fromJson+"#to"+toJson;
        if(via != null) {
            String viaJson = GsonSingleton.getInstance().toJson(via);
            stationInfo += "#via"+viaJson;
        }

        // Keys are the entry count plus one as a string: with three stored trips the new one is
        // saved under "4"; identical trips get new keys and are merged only when displayed.
        editor.putString(String.valueOf(readFromSharedPref().size()+1), stationInfo);

        // commit writes synchronously, so the entry is stored before TripsScreen starts.
        editor.commit();

        // Always returns true; callers ignore the result.
        return true;
    }

    private Map<String,?> readFromSharedPref() {

        SharedPreferences sharedPref = mContext.getSharedPreferences("reskoll_storage", MODE_PRIVATE);
        Map<String,?> travels = sharedPref.getAll();

        // Entry order comes from KeyComparator, built from the raw map, and each value is
        // converted to its string form as it is copied into the TreeMap.
        KeyComparator keyComparator = new KeyComparator(travels);
        Map<String, String> sorted_map = new TreeMap<String,String>(keyComparator);

        for (Map.Entry<String, ?> entry : travels.entrySet()){
            // A TreeMap keeps only one of any keys its comparator treats as equal, so the result
            // can hold fewer entries than the file.
            sorted_map.put(entry.getKey(), entry.getValue().toString());
        }

        return sorted_map;
    }

    private void populateHistory(Map<String,?> travels) {
        ArrayList<String> historyListDupes = new ArrayList<>();

        for (Map.Entry<String, ?> entry : travels.entrySet()){
            historyListDupes.add(entry.getValue().toString());
        }

        // removes dupes
        LinkedHashSet hs = new LinkedHashSet<>();
        // LinkedHashSet keeps the first occurrence of each string in map order, so A, B, A, C
        // becomes A, B, C.
        hs.addAll(historyListDupes);
        historyListDupes.clear();
        historyListDupes.addAll(hs);

        ArrayList<String> history = new ArrayList<>();

        // Keeps the first five distinct trips: seven distinct entries A through G give A through
        // E.
        for(int i = 0; i < historyListDupes.size(); i++) {
            if(i < 5) {
                history.add(historyListDupes.get(i));
            }
        }

        // The log shows every distinct trip, including those beyond the first five.
        for (String s : historyListDupes) {
            Log.w("historylist ", s);
        }

        ListView lv         = (ListView) findViewById(R.id.history_list);
        HistoryAdapter adapter;
        String screenSizeName;
        // Masks the configuration down to its size bucket; only small screens get the compact row
        // layout, and large, normal and any other size share the regular one.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSizeName = "Large screen";
                adapter = new HistoryAdapter(this, R.layout.latest_used_list_item, history, "history");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSizeName = "Normal screen";
                adapter = new HistoryAdapter(this, R.layout.latest_used_list_item, history, "history");
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSizeName = "Small screen";
                adapter = new HistoryAdapter(this, R.layout.latest_used_list_item_small, history, "history");
                break;
            default:
                screenSizeName = "Screen size is neither large, normal or small";
                adapter = new HistoryAdapter(this, R.layout.latest_used_list_item, history, "history");

        }
        Log.w("screen size", screenSizeName);
        lv.setAdapter(adapter);
        // Sizes the list to the height of all its rows, so it can sit inside the scrolling content
        // without its own scrolling.
        HelperMethods.setListViewHeightBasedOnChildren(lv);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String data = (String) parent.getAdapter().getItem(position);
                String departJson;
                String arriveJson;
                String viaJson;
                Station viaStat = null;

                // Offsets 5, 3 and 4 are the lengths of "#from", "#to" and "#via"; for
                // "#from{a}#to{b}#via{c}" this yields {a}, {b} and {c}, and with no "#via" the
                // destination runs to the end of the string.
                departJson = data.substring(data.indexOf("#from") + 5, data.indexOf("#to"));
                if (data.indexOf("#via") != -1) {
                    arriveJson = data.substring(data.indexOf("#to") + 3, data.indexOf("#via"));
                    viaJson = data.substring(data.indexOf("#via") + 4);
                    viaStat = GsonSingleton.getInstance().fromJson(viaJson, Station.class);
                } else {
                    arriveJson = data.substring(data.indexOf("#to") + 3);
                }

                fromStationObj = GsonSingleton.getInstance().fromJson(departJson, Station.class);
                toStationObj = GsonSingleton.getInstance().fromJson(arriveJson, Station.class);
                // A history row without a via marker clears any via chosen on screen, so the
                // search repeats the stored trip exactly.
                viaStationObj = viaStat;

                // Searches directly with the restored stations; the row texts are not updated and
                // the button check is skipped, and startSearch ignores its view argument.
                startSearch(null);
            }
        });
    }

	/**
	 * Returns the displayed text of the from (1), to (2) or via (3) row, or null for any other id.
	 */
	public String getStationName(int id){
		String s = null;
		switch(id){
		case 1:
			s = fromStation.getText().toString();
			break;
		case 2:
			s = toStation.getText().toString();
			break;
        case 3:
            s = viaStation.getText().toString();
            break;
		}
		return s;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; returning true still lets the empty options menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Consumes every item selection without acting on it.
		return true;
	}

	/**
	 * Requires departureCheck, arrivalCheck and searchListener to be set already; it resets all
	 * optional controls to their defaults, wires every listener, and ends by filling the history
	 * list.
	 */
	private void setListeners() {
		fav = (LinearLayout) findViewById(R.id.fav);
		sok = (LinearLayout) findViewById(R.id.sok);
		real = (LinearLayout) findViewById(R.id.real);
		storn = (LinearLayout) findViewById(R.id.storn);
		mer = (LinearLayout) findViewById(R.id.mer);
		fromField = (LinearLayout) findViewById(R.id.from_field);
		toField = (LinearLayout) findViewById(R.id.to_field);
        viaField = (LinearLayout) findViewById(R.id.via_field);
        RelativeLayout map_picker = (RelativeLayout) findViewById(R.id.map_picker_field);
		
		map_picker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, MapPicker.class);
				mContext.startActivity(i);
				// The search screen closes itself after opening the map picker; fillInputs handles
				// the new search screen started with the picked station.
				finish();
			}
		});
		
		// Gör off alla optionella saker
		// Börjar här med via
		final View viaBoxDivider = findViewById(R.id.boxdivider_via);
		// Via and map rows start hidden; only the via row can be shown again, through the via
		// check box.
		viaBoxDivider.setVisibility(View.GONE);
        final View via = findViewById(R.id.via_field);
        via.setVisibility(View.GONE);
        
        // och sedan kartan
        View mapBoxDivider = findViewById(R.id.boxdivider_map);
        mapBoxDivider.setVisibility(View.GONE);
        View map_picker_field = findViewById(R.id.map_picker_field);
        map_picker_field.setVisibility(View.GONE);

        via_checkbox = (CheckBox) findViewById(R.id.checkbox_via);
        extraFunctions = (RelativeLayout) findViewById(R.id.extra_functions_box);
        transportBox = (LinearLayout) findViewById(R.id.fard_box);
		
		// Set before the two boxes get listeners, so these initial values trigger no
		// cross-updates.
		departureCheck.setChecked(true);
		arrivalCheck.setChecked(false);
		
		dateTime = (EditText) findViewById(R.id.date_time);
		final Switch justNow = (Switch) findViewById(R.id.switchJustNu);
		// Checked before its listeners are attached, so the current time written in onCreate stays
		// as it is.
		justNow.setChecked(true);

		swap_checkbox = (CheckBox) findViewById(R.id.checkbox_swap);
		swap_checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both branches swap, so every toggle of the box exchanges the row texts and the
				// from and to stations, and two toggles restore the original order.
				if (isChecked) {
					TextView from = (TextView) findViewById(R.id.from_input);
					TextView to = (TextView) findViewById(R.id.to_input);
					String temp = from.getText().toString();
					from.setText(to.getText());
					to.setText(temp);
					Station tempStat = fromStationObj;
					fromStationObj = toStationObj;
					toStationObj = tempStat;
				} else {
					TextView from = (TextView) findViewById(R.id.from_input);
					TextView to = (TextView) findViewById(R.id.to_input);
					String temp = from.getText().toString();
					from.setText(to.getText());
					to.setText(temp);
					Station tempStat = fromStationObj;
					fromStationObj = toStationObj;
					toStationObj = tempStat;
				}
			}
		});
		
		via_checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking hides the via row and the extra-functions box and resets what they
				// held: no via station, all six transport types, an empty filter and the
				// alternative switch off.
				if (isChecked) {
					via.setVisibility(View.VISIBLE);
					viaBoxDivider.setVisibility(View.VISIBLE);
                    extraFunctions.setVisibility(View.VISIBLE);
				} else {
					via.setVisibility(View.GONE);
					viaBoxDivider.setVisibility(View.GONE);
					viaStationObj = null;
                    extraFunctions.setVisibility(View.GONE);
                    setViaField();
					Arrays.fill( fardCheckState, true );
					fardmedel = "";
					// Passing the array length, six, makes changeFardmedel show the standard label
					// in the default color.
					changeFardmedel(fardCheckState.length);
                    alternativeState = false;
                    // alternative is assigned later in this method, but this listener runs only on
                    // a user toggle, by which time it is set.
                    alternative.setChecked(false);
				}
			}
		});
		
		arrivalCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The two boxes stay opposite; setChecked notifies only on a real change, so when
				// the departure listener sets this box back to its current value, the exchange
				// stops.
				if(isChecked){
					departureCheck.setChecked(false);					
				}
				else{
					departureCheck.setChecked(true);	
				}
			}
		});
		
		departureCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					arrivalCheck.setChecked(false);
				}
				else{
					arrivalCheck.setChecked(true);
				}
			}
			
		});
		
		justNow.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both this and the click listener write the current time whenever the switch ends
				// up checked.
				if(justNow.isChecked())
				{
					dateTime.setText(HelperMethods.getCurrentDateTime());
				}
			}
		});
		
		justNow.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(justNow.isChecked())
				{
					dateTime.setText(HelperMethods.getCurrentDateTime());
				}
			}
		});
		
		dateTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Editing the time turns off the now switch; the time picker is shown before the
				// date picker.
				justNow.setChecked(false);
				showTimePickerDialog(v);
				showDatePickerDialog(v);	
			}
		});

        transportBox.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                // Type names and codes are indexed together, and both are assumed to have at most
                // six entries, the length of fardCheckState.
                final String[] transportTypes = mContext.getResources().getStringArray(R.array.use_only_list);
                final String[] transportCodes = mContext.getResources().getStringArray(R.array.three_letter_code);
                final boolean[] selectedItems = new boolean[transportTypes.length];

                for(int i = 0; i < transportTypes.length; i++)
                {
                    // Works on a copy, so the saved selection changes only when the Done button is
                    // pressed.
                    selectedItems[i] = fardCheckState[i];
                }

                // The dialog updates selectedItems in place as the user ticks boxes, so this
                // callback has nothing to do.
                alertBuilder.setMultiChoiceItems(transportTypes, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i,
                                        boolean b) {

                    }
                }).setPositiveButton("Färdig", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int ii) {

                        StringBuilder sb = new StringBuilder();
                        int transportNum = 0;
                        for(int i = 0; i < selectedItems.length; i++)
                        {
                            if(selectedItems[i] == true) {
                                // Collects the code of every ticked type with a trailing comma,
                                // then cuts the last one: ticking types 0 and 2 with codes c0 and
                                // c2 gives "c0,c2" and a count of 2.
                                sb.append(transportCodes[i] + ",");
                                transportNum++;
                                fardCheckState[i] = true;
                            } else {
                                fardCheckState[i] = false;
                            }
                        }
                        if(sb.length() > 0) {
                            fardmedel = sb.toString().substring(0, sb.length()-1);
                        } else {
                            fardmedel = "";
                        }
                        changeFardmedel(transportNum);
                    }
                }).setCancelable(false).setTitle(R.string.transport);

                AlertDialog alert = alertBuilder.create();
                alert.getWindow().getAttributes().windowAnimations = R.style.DialogUpDownAnimation;
                alert.show();
            }
        });

        alternative = (Switch) findViewById(R.id.switchAlternative);
        alternative.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // alternativeState mirrors the switch; startSearch sends it, and unchecking the
                // via box resets both.
                if(buttonView.isChecked()) {
                    alternativeState = true;
                } else {
                    alternativeState = false;
                }
            }

        });
		
        viaField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog id 3 routes the chosen station to the via slot in searchListener; the
                // from and to rows below use 1 and 2.
                dialog = new SearchCustomDialog(mContext, searchListener, 3, "viaStation");
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogUpDownAnimation;
                dialog.show();
            }
        });
		
		fromField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = new SearchCustomDialog(mContext, searchListener, 1, "fromStation");
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogUpDownAnimation;
				dialog.show();	
			}
		});
		
		toField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = new SearchCustomDialog(mContext, searchListener, 2, "toStation");
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogUpDownAnimation;
				dialog.show();	
			}
		});
		
		// Each tab carries the non-null stations to the next screen and then finishes this one, so
		// switching tabs keeps the selection; the search tab has no handler here.
		fav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Favoriter.class);
				Bundle b = new Bundle();
				if(fromStationObj != null) {
					b.putSerializable("fromStation", fromStationObj);
					intent.putExtras(b);
				}
				if(toStationObj != null) {
					b.putSerializable("toStation", toStationObj);
					intent.putExtras(b);
				}

                if(viaStationObj != null) {
                    b.putSerializable("viaStation", viaStationObj);
                    intent.putExtras(b);
                }

                startActivity(intent);

				finish();
			}

		});
		
		real.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Realtid.class);
				Bundle b = new Bundle();
				if(fromStationObj != null) {
					b.putSerializable("fromStation", fromStationObj);
					intent.putExtras(b);
				}
				if(toStationObj != null) {
					b.putSerializable("toStation", toStationObj);
					intent.putExtras(b);
				}

                if(viaStationObj != null) {
                    b.putSerializable("viaStation", viaStationObj);
                    intent.putExtras(b);
                }
				startActivity(intent);
				finish();
			}
		});

		storn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Intent intent = new Intent(mContext, Storningar.class);
                Bundle b = new Bundle();
                if(fromStationObj != null) {
                    b.putSerializable("fromStation", fromStationObj);
                    intent.putExtras(b);
                }
                if(toStationObj != null) {
                    b.putSerializable("toStation", toStationObj);
                    intent.putExtras(b);
                }

                if(viaStationObj != null) {
                    b.putSerializable("viaStation", viaStationObj);
                    intent.putExtras(b);
                }
                startActivity(intent);
				finish();
			}

		});

		mer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Intent intent = new Intent(mContext, Mer.class);
                Bundle b = new Bundle();
                if(fromStationObj != null) {
                    b.putSerializable("fromStation", fromStationObj);
                    intent.putExtras(b);
                }
                if(toStationObj != null) {
                    b.putSerializable("toStation", toStationObj);
                    intent.putExtras(b);
                }

                if(viaStationObj != null) {
                    b.putSerializable("viaStation", viaStationObj);
                    intent.putExtras(b);
                }
                startActivity(intent);
				finish();
			}

		});

        // Shows the history block only when something is stored; otherwise the header and list are
        // removed from the layout.
        ListView used = (ListView) findViewById(R.id.history_list);
        TextView historyHeader = (TextView) findViewById(R.id.history_sok_header);

        Map<String, ?> travels = readFromSharedPref();
        if(!travels.isEmpty()) {
            populateHistory(travels);
            historyHeader.setVisibility(View.VISIBLE);
            used.setVisibility(View.VISIBLE);
        }
        else {
            historyHeader.setVisibility(View.GONE);
            used.setVisibility(View.GONE);
        }

	}
	
    public void showTimePickerDialog(View v) {
        // The view must be an EditText, because the picker writes its result into it;
        // showDatePickerDialog has the same requirement.
        DialogFragment newFragment = new TimePickerFragment((EditText) v);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }
    
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment((EditText) v, false);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void changeFardmedel(int num) {
    	TextView fard = (TextView) findViewById(R.id.fard_input);
    	
    	// Fewer than six selected types show a count such as "3 valda" in the highlight color,
    	// zero included; six show the standard label in the tab's original color.
    	if(num < 6) {
    		fard.setText(num + " valda");
            fard.setTextColor(mContext.getResources().getColor(R.color.mtr_vinrod));
    	} else {
    		fard.setText(mContext.getString(R.string.standard));
            fard.setTextColor(defaultColor);
    	}
    }

}
