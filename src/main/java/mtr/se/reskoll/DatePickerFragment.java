package mtr.se.reskoll;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The platform's date picker for a date field. The picked date is written as "yyyy-MM-dd".
 * dateOnly false: the field holds "yyyy-MM-dd HH:mm" (SokResa) and its time part is kept.
 * dateOnly true: the field holds the date and the space before a time (LostAndFound appends
 * "00:00" to it when it sends).
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	EditText field;
	boolean dateOnly;

	public DatePickerFragment(EditText field, boolean dateOnly) {
		this.field = field;
		this.dateOnly = dateOnly;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Opens at the field's date, or today while the field has none
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(field.getText().toString()));
		} catch (ParseException e) {
		}
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		String text = field.getText().toString();
		String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
		// Everything from the space on is the time part
		field.setText(date + (dateOnly || text.indexOf(" ") == -1 ? " " : text.substring(text.indexOf(" "))));
	}
}
