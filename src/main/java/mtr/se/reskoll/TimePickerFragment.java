package mtr.se.reskoll;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The platform's time picker (24 hours) for a "yyyy-MM-dd HH:mm" field. The picked time replaces
 * the part after the space; the date part is kept.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	EditText field;

	public TimePickerFragment(EditText field) {
		this.field = field;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Opens at the field's time, or now while the field has none
		Calendar c = Calendar.getInstance();
		String text = field.getText().toString();
		try {
			c.setTime(new SimpleDateFormat("HH:mm", Locale.US).parse(text.substring(text.indexOf(" ") + 1)));
		} catch (ParseException e) {
		}
		return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		String text = field.getText().toString();
		field.setText(text.substring(0, text.indexOf(" ") + 1) + String.format(Locale.US, "%02d:%02d", hour, minute));
	}
}
