/*
 * Runs a lost-property report form. The user fills in two dates, a description, phone, name and
 * email, and picks a transport type from a dialog; the form is then posted to the server as
 * request parameters. Every text change and every transport pick calls validate, which turns the
 * send label on or greys it out, then re-runs setListeners so the send handler is attached once
 * the form is complete. A reply with status 1 clears the form and validates it again, while a
 * failure shows a toast. Two pages in the layout swap with a crossfade on a horizontal swipe, and
 * the tab bar and the back key leave for other screens.
 */
package mtr.se.reskoll;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.TextValidator;
import mtr.se.reskoll.utils.Token;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LostAndFound extends FragmentActivity {

	/**
	 * Tab bar entries; each one opens its screen and finishes this one.
	 */
	LinearLayout sok, real,  mer;
	LinearLayout storn, fav;
	TextView sendMail;
	/**
	 * Transport names shown in the picker dialog; their positions must line up with the
	 * three_letter_code array that sendMail indexes with transportPos.
	 */
	String[] fard;
	EditText dateFrom;
	EditText dateTill;
	EditText message;
	EditText phone;
	EditText name;
	EditText email;
	/**
	 * Position of the picked transport, 0 until one is chosen; validate keeps sending blocked
	 * until then because the label still holds the hint.
	 */
	int transportPos;
	Context mContext;
	TextView transport;
	LinearLayout transportBox;
	ViewGroup placeholder;
	View mLayout;
	ArrayAdapter<String> adapter;


	/**
	 * Order matters here: validationListeners and setListeners run last because they use every
	 * view looked up above.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		mContext = this;

		setActiveButton();
		setHeader();
		setPlaceholder();    

		page1 = findViewById(R.id.page1);
		page2 = findViewById(R.id.page2);


		mShortAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		sendMail = (TextView) findViewById(R.id.send_mail);

		// Sending starts disabled; validate turns it on once every field passes.
		sendMail.setClickable(false);

		fard = getResources().getStringArray(R.array.fardmedel);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				fard
				);

		dateFrom = (EditText)findViewById(R.id.date_time);
		dateTill = (EditText)findViewById(R.id.date_time_till);
		message = (EditText)findViewById(R.id.message);
		phone = (EditText)findViewById(R.id.phoneNumber);
		name = (EditText)findViewById(R.id.name);
		email = (EditText)findViewById(R.id.email);
		transport = (TextView)findViewById(R.id.transport_type);
		transportBox = (LinearLayout) findViewById(R.id.transportBox);


		validationListeners();
		setListeners();
	}



	private void setActiveButton() {
		((ImageView) findViewById(R.id.menu)).setImageResource(R.drawable.tab_icon_menu_active2x);
		TextView activeT = (TextView) findViewById(R.id.menu_text);
		activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
	}

	private void setHeader()
	{
		LinearLayout header = (LinearLayout) findViewById(R.id.header_parent);
		View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_lost, null);
		header.addView(mLayout);
	}

	private void setPlaceholder() {
		placeholder = (ViewGroup) findViewById(R.id.placeholder);

		mLayout = LayoutInflater.from(this).inflate(
				R.layout.lost_and_found, null);
		placeholder.addView(mLayout);
	}

	/**
	 * Back opens Mer with a slide-out animation and finishes this screen, in place of the default
	 * back behaviour.
	 */
	public void onBackPressed() {
        Intent intent = new Intent(mContext, Mer.class);
        startActivity(intent);
        overridePendingTransition(R.anim.appear_instantly, R.anim.slide_out_to_right);
        finish();
    }

	/**
	 * Touch coordinates shared by both page listeners; only the x values decide whether a swipe
	 * happened.
	 */
	private float downX, downY, upX,
	upY;

	private int mShortAnimationDuration;

	private View page1, page2;

	/**
	 * Runs from onCreate and again on every validate, so each call replaces the listeners on the
	 * same views. The send handler is attached only on a call made while sendMail is clickable.
	 */
	private void setListeners() {


		page1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {


				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					downX = event.getX();
					downY = event.getY();
					
				case MotionEvent.ACTION_UP: 
					upX = event.getX();
					upY = event.getY();
					// Positive when the finger moved left and negative when it moved right; only
					// the size counts. For example, down at x 320 and up at x 180 gives 140, which
					// is above 100 pixels, so the pages swap.
					float deltaX = downX - upX;



					// swipe horizontal?
					if (Math.abs(deltaX) > 100) {
						crossfade(page1, page2);

					}

					break;
				}
				
				// Keeps the parent from taking over the gesture; returning false leaves the event
				// unconsumed, so the view still handles it itself.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		page2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {


				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					downX = event.getX();
					downY = event.getY();
					
				case MotionEvent.ACTION_UP: 
					upX = event.getX();
					upY = event.getY();
					float deltaX = downX - upX;



					// swipe horizontal?
					if (Math.abs(deltaX) > 100) {
						// The same swipe test in either direction brings page1 back.
						crossfade(page2, page1);

					}

					break;
				}
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		fav =  (LinearLayout) findViewById(R.id.fav);
		sok =  (LinearLayout) findViewById(R.id.sok);
		real = (LinearLayout) findViewById(R.id.real);
		storn = (LinearLayout) findViewById(R.id.storn);
		mer = (LinearLayout) findViewById(R.id.mer);

		mer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent(mContext, Mer.class);
				startActivity(intent);
				finish();
			}
		});

		fav.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent(mContext, Favoriter.class);
				startActivity(intent);
				finish();
			}
		});
		sok.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View view) {

				Intent intent = new Intent(mContext, SokResa.class);
				startActivity(intent);
				finish();
			}
		});
		real.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				Intent intent = new Intent(mContext, Realtid.class);
				startActivity(intent);
				finish();
			}
		});
		storn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				Intent intent = new Intent(mContext, Storningar.class);
				startActivity(intent);
				finish();
			}
		});

		// Checked on each call, so no click handler is set here before the form has been valid
		// once.
		if(sendMail.isClickable())
		{
			sendMail.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					sendMail();

				}
			});
		}

		dateFrom.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Create a new DatePickerFragment and show the DatePickerDialog

				showDatePickerDialog(view);
			}
		});

		dateTill.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Create a new DatePickerFragment and show the DatePickerDialog

				showDatePickerDialog(view);
			}
		});

		transportBox.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Picking an item shows it in the transport label in the highlight colour, stores
				// its position and validates again. setCancelable(false) means the dialog can be
				// left only by picking an item.
				AlertDialog.Builder builder = new AlertDialog.Builder(LostAndFound.this);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						transport.setText(fard[which]);
						transport.setTextColor(mContext.getResources().getColorStateList(R.color.mtr_vinrod));
						transportPos = which;
						validate();
					}
				})
				.setTitle(mContext.getString(R.string.transport))
				.setCancelable(false);
				AlertDialog alert = builder.create();
				// The left-right animation style goes on the dialog window before it is shown.
				alert.getWindow().getAttributes().windowAnimations = R.style.DialogLeftRightAnimation;
				alert.show();
			}
		});



	}		

	/**
	 * Shared by both date fields; the tapped EditText is handed to DatePickerFragment, so v must
	 * be an EditText or the cast throws.
	 */
	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment((EditText) v, true);
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * v1 is hidden at once while v2 fades from fully transparent to opaque over the system short
	 * animation time.
	 */
	private void crossfade(View v1, View v2) {

		// Set the content view to 0% opacity but visible, so that it is
		// visible
		// (but fully transparent) during the animation.
		v2.setAlpha(0f);
		v2.setVisibility(View.VISIBLE);
		// Animate the content view to 100% opacity.
		v2.animate().alpha(1f).setDuration(mShortAnimationDuration);
		v1.setVisibility(View.GONE);

	}
	/**
	 * Builds the POST to lostandfound/post from the current field values. The text "00:00" is
	 * appended straight onto each date, the transport goes as the code at transportPos in
	 * three_letter_code, and the shared Token is added.
	 */
	public void sendMail()
	{
		RequestParams params = new RequestParams();
		params.put("dateFrom", dateFrom.getText().toString() + "00:00");
		params.put("dateTo", dateTill.getText().toString() + "00:00");
		params.put("name", name.getText().toString());
		params.put("email", email.getText().toString()); 
		params.put("phone",phone.getText().toString());
		params.put("description",message.getText().toString());
		params.put("transport",this.getResources().getStringArray(R.array.three_letter_code)[transportPos]);
		params.put("token", Token.getInstance().TOKEN);


		// A JSON object reply goes to mailSent, and a JSONException from it is only printed; a
		// JSON array reply is ignored.
		MTRClient.post("lostandfound/post", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {

				try {
					mailSent(res);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// if no network is available networkInfo will be null, otherwise check if we are connected

				String errStat;
				// When online with a JSON error body, the server's status and errorMsg are shown.
				// Otherwise (offline, or no body: no reply, a timeout) a generic no-connection
				// message is shown.
				if (networkInfo != null && networkInfo.isConnected() && errorResponse != null) {
					try {
						errStat = errorResponse.getString("status");
						// If either key is missing, the JSONException is printed and no toast
						// appears.
						Toast.makeText(mContext, errStat + " -- " + errorResponse.getString("errorMsg"), Toast.LENGTH_LONG).show();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				} else {
					Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				}


			}

		}, mContext);



	}
	/**
	 * Status 1 confirms, clears every EditText under landfParent and validates again, which turns
	 * sending off because the fields are now empty. Status 0 only logs and any other value does
	 * nothing; a missing status throws to the caller.
	 */
	public void mailSent(JSONObject res)throws JSONException
	{

		switch (res.getInt("status"))
		{
		case 1: 
			Toast.makeText(mContext, mContext.getString(R.string.mail_sent_text), Toast.LENGTH_LONG).show();
			clearForm((ViewGroup) findViewById(R.id.landfParent));
			validate();
			break;
		case 0:
			Log.w("case 0", "case 0");
		}

	}

	/**
	 * Each field's watcher re-runs validate, so the send state follows every keystroke.
	 */
	public  void validationListeners()
	{

		dateFrom.addTextChangedListener(new TextValidator(dateFrom) {
			@Override public void textChanged(EditText textView, String text) {
				validate();
			}
		});
		dateTill.addTextChangedListener(new TextValidator(dateTill) {
			@Override public void textChanged(EditText textView, String text) {
				validate();
			}
		});

		message.addTextChangedListener(new TextValidator(message) {
			@Override public void textChanged(EditText textView, String text) {
				validate();
			}
		});

		phone.addTextChangedListener(new TextValidator(phone) {
			@Override public void textChanged(EditText textView, String text) {
				validate();
			}
		});

		name.addTextChangedListener(new TextValidator(name) {
			@Override public void textChanged(EditText textView, String text) {
				validate();
			}
		});

		email.addTextChangedListener(new TextValidator(email) {
			@Override public void textChanged(EditText textView, String text) {
				validate();
			}
		});

	}
	public static final boolean isValidEmail(CharSequence target)
	{
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}	

	/**
	 * Every text field must be non-empty, the email address valid, and the transport text must no
	 * longer contain the hint.
	 */
	public void validate()
	{
		// The transport check compares against the hint string resource, so the label passes only
		// after a pick has replaced the hint.
		if(dateFrom.getText().toString().length() > 0 && dateTill.getText().toString().length() > 0 
				&& message.getText().toString().length() > 0  && phone.getText().toString().length() > 0 
				&& name.getText().toString().length() > 0 && isValidEmail(email.getText()) && !transport.getText().toString().contains(mContext.getString(R.string.transport_hint)))
		{
			sendMail.setClickable(true);
			sendMail.setTextColor(getResources().getColor(R.color.mtr_vinrod));
			// Both branches re-run setListeners, so the send handler gets attached on the first
			// valid state.
			setListeners();
		}
		else
		{
			sendMail.setClickable(false);
			sendMail.setTextColor(getResources().getColor(R.color.black));
			setListeners();
		}
	}
	/**
	 * Walks the view tree depth first and empties each EditText. The transport label is reset to
	 * its hint whenever an EditText is met, so after a clear, validate also fails on the transport
	 * check. Groups with no children are not entered.
	 */
	private void clearForm(ViewGroup group)
	{

		for (int i = 0, count = group.getChildCount(); i < count; ++i) {
			View view = group.getChildAt(i);
			if (view instanceof EditText) {
				((EditText)view).setText("");
				transport.setText(mContext.getString(R.string.transport_hint));
			}

			if(view instanceof ViewGroup && (((ViewGroup)view).getChildCount() > 0))
				clearForm((ViewGroup)view);
		}

	}
}
