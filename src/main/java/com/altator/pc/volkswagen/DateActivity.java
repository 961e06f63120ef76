/*
 * Builds the date dialog from one yyyy-MM-dd formatter, which parses the incoming text, seeds the
 * dialog's year, month and day, and formats the picked day, so the caller gets text in the same
 * form it sent. Only the two dialog listeners end the activity: the date listener sets a result
 * first, the cancel listener does not.
 */
package com.altator.pc.volkswagen;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date, starting from the VALUE extra (yyyy-MM-dd) or today, and returns it in the DATE
 * extra with result code Finals.DATE. Cancelling returns nothing.
 */
public class DateActivity extends AppCompatActivity {

    /**
     * The same pattern serves parsing and formatting. The formatter is used only from onCreate and
     * the dialog callbacks, which all run on the main thread.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts from the current time, so a null or unparsable VALUE leaves the dialog on today.
        Calendar calendar = Calendar.getInstance();
        String value = getIntent().getStringExtra("VALUE");
        try {
            if (value != null)
                calendar.setTime(format.parse(value));
        } catch (ParseException e) {
            // A VALUE that does not parse as yyyy-MM-dd is only logged, and the calendar keeps
            // today's date.
            e.printStackTrace();
        }

        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar picked = Calendar.getInstance();
                // The picker's month is zero-based, as Calendar expects, so month 11 is written as
                // 12 in the MM field. The time of day stays at now, and the format drops it.
                picked.set(year, month, day);
                ReturnInputValue(format.format(picked.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Without this finish the activity would stay open behind no UI. No setResult is called,
        // so the caller gets the default cancelled result.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Callers must match the Finals.DATE code, not RESULT_OK.
     */
    private void ReturnInputValue(String value) {
        Intent intent = new Intent();
        intent.putExtra("DATE", value);
        setResult(Finals.DATE, intent);
        finish();
    }
}
