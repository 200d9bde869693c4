/*
 * Shows level, temperature and pressure trend charts for one controller over a chosen date range.
 * onCreateView sets a default range, reads the controller from the fragment arguments, wires the
 * listeners and calls populateTrends. populateTrends fetches the controller record from Parse,
 * then its related log rows in the range. It converts units when metric is on, fills three entry
 * lists and one shared label list, and draws three line charts. Both date fields share one picker
 * listener, and settingEndDate tells it which bound to write; refresh clears the lists before
 * fetching again, and close removes the fragment.
 */
package com.zalveno.flite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class trendFragment extends Fragment {

    //Public variable declaration
    FliteController fliteController;
    /**
     * Inclusive bounds on createdAt for the row query; set first in onCreateView, then replaced by
     * the date picker.
     */
    Date startDate;
    Date endDate;
    /**
     * Uses the default locale, while the picker listener formats with Locale.US, so the first text
     * and a picked date's text can differ in language.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM dd, yyyy");
    /**
     * One label per reading, 24-hour clock, such as 03/07 14:05.
     */
    SimpleDateFormat xAxisDateFormat = new SimpleDateFormat("MM/dd HH:mm");
    /**
     * Shared by all three chart axis formatters; entry x at index i is labelled with element i, so
     * it must be filled and cleared together with the entry lists.
     */
    ArrayList<String> trendDates = new ArrayList<>();

    //Class variable declaration
    ImageView closeButton;
    EditText startDateText, endDateText;
    Button refreshButton;
    TextView controllerID;
    TextView trendName;
    LineChart levelChart, tempChart, pressureChart;
    /**
     * Shared by both pickers, so each picker opens on the last date picked in either field. Only
     * year, month and day are ever set, so a picked bound keeps the time of day of when this field
     * was created.
     */
    final Calendar myCalendar = Calendar.getInstance();

    /**
     * Set by the two date field click listeners just before openCalendar, so the shared listener
     * knows which bound it is writing.
     */
    Boolean settingEndDate;


    /**
     * Only stores the bound and its text; nothing is fetched again until refresh runs.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);

            if (settingEndDate) {
                endDate = myCalendar.getTime();
                endDateText.setText(sdf.format(myCalendar.getTime()));
            }
            else {
                startDate = myCalendar.getTime();
                startDateText.setText(sdf.format(myCalendar.getTime()));
            }
        }

    };

    /**
     * Returns a fragment with no arguments; the caller must add a controller under the key
     * controller, since onCreateView and populateTrends read its fields.
     */
    public static trendFragment newInstance() {
        return new trendFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with this fragment as lifecycle owner, so back is handled here only while the
        // fragment is started, and the callback goes away when the fragment is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView =  inflater.inflate(R.layout.fragment_trend, container, false);

        //Make the end date one day after the current date and the start date seven days before it
        Date currentDate = Calendar.getInstance().getTime();
        // Worked example: now is day 10 at 09:30, so the end becomes day 11 at 09:30, and the
        // start, eight days back from that, becomes day 3 at 09:30.
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currentDate);
        currentCal.add(Calendar.DATE, 1);
        endDate = currentCal.getTime();
        currentCal.add(Calendar.DATE, -8);
        startDate = currentCal.getTime();

        // The controller's name, GUID, ID and metricEnabled are all read below without a null
        // check, so this bundle must hold it.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fliteController = bundle.getParcelable("controller");
        }

        closeButton = fragmentView.findViewById(R.id.btn_trendClose);
        controllerID = fragmentView.findViewById(R.id.txt_trendID);
        trendName = fragmentView.findViewById(R.id.txt_trendName);
        startDateText = fragmentView.findViewById(R.id.txt_trendStart);
        endDateText = fragmentView.findViewById(R.id.txt_trendEnd);
        refreshButton = fragmentView.findViewById(R.id.btn_trendRefresh);
        levelChart = fragmentView.findViewById(R.id.levelChart);
        tempChart = fragmentView.findViewById(R.id.tempChart);
        pressureChart = fragmentView.findViewById(R.id.pressureChart);

        //Format the start and end date text
        startDateText.setText(formatter.format(startDate));
        endDateText.setText(formatter.format(endDate));
        controllerID.setText("Controller ID: " + fliteController.GUID);
        trendName.setText(fliteController.name);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Each field sets the flag before opening the same picker; without it the listener would
        // write the wrong bound.
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingEndDate = false;
                openCalendar();
            }
        });

        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingEndDate = true;
                openCalendar();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        // Runs on every view creation, so charts are refetched each time the view is rebuilt.
        populateTrends();

        return fragmentView;
    }

    //Method to clear the fragment
    public void close() {
        // The removal is committed as a transaction and happens after this method returns.
        getActivity().getSupportFragmentManager().beginTransaction().remove( this ).commit();
    }

    /**
     * The fetch callback only appends, so the lists are cleared first. Otherwise new rows would
     * follow the old ones while their x values restart at 0, and labels would no longer match
     * points.
     */
    public void refresh() {
        blackLevelEntries.clear();
        blackTempEntries.clear();
        blackPSIEntries.clear();
        trendDates.clear();
        populateTrends();
    }

    //Method to show the calendar dialog
    public void openCalendar() {
        // Opens on today's date the first time, then on whichever date was picked last.
        new DatePickerDialog(getContext(), dateSetListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Kept as fields so refresh can clear them. Each x is the row's position in the result, not
     * its time, so points are evenly spaced whatever the gaps between readings.
     */
    ArrayList<Entry> blackLevelEntries = new ArrayList<>();
    ArrayList<Entry> blackTempEntries = new ArrayList<>();
    ArrayList<Entry> blackPSIEntries = new ArrayList<>();
    public void populateTrends() {
        // The progress dialog opens before the query and is dismissed on every path: after
        // drawing, on a row query error, and on a controller fetch error.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View progressView = inflater.inflate(R.layout.progress, null);
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.myDialog);
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(themeWrapper);
        progressBuilder.setView(progressView);
        AlertDialog progress = progressBuilder.show();

        // Two steps: fetch the controller by its object ID, then query its relation for the log
        // rows.
        ParseQuery query = ParseQuery.getQuery("FliteController");
        query.getInBackground(fliteController.ID, new GetCallback<ParseObject>() {
            public void done(ParseObject controller, ParseException e) {
                if (e == null) {
                    ParseRelation relation = controller.getRelation("blackFliteRelations");

                    ParseQuery parseQuery = relation.getQuery();
                    // Rows are ordered by updatedAt, filtered by createdAt within the inclusive
                    // range, and capped at 500. A range holding more rows shows only the first 500
                    // in that order.
                    parseQuery.addAscendingOrder("updatedAt");
                    parseQuery.whereGreaterThanOrEqualTo("createdAt",startDate);
                    parseQuery.whereLessThanOrEqualTo("createdAt",endDate);
                    parseQuery.setLimit(500);
                    // The rows are fetched in the background. The callback fills the lists and
                    // the charts, and closes the progress dialog.
                    parseQuery.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> objects, ParseException e1) {
                            if (e1 == null) {
                                // On a row query error this loop is skipped, yet the charts below
                                // are still redrawn from whatever the lists hold.
                                for (int x = 0; x < objects.size(); x++) {
                                    Float level, temp, pressure;
                                    if (fliteController.metricEnabled) {
                                        // Float.valueOf of the double's string rounds it to the
                                        // nearest float. Worked example, metric: 2 gallons becomes
                                        // 7.5708 liters.
                                        level = Float.valueOf(String.valueOf(gallonsToLiters(objects.get(x).getDouble("level"))));
                                        // 212 °F gives (212 - 32) / 1.8 = 100 °C.
                                        temp = Float.valueOf(String.valueOf(farenheitToCelsius(objects.get(x).getDouble("temperature"))));
                                        // 10 psi gives 68.95 kPa.
                                        pressure = Float.valueOf(String.valueOf(psiTokPa(objects.get(x).getDouble("pressure"))));
                                    }
                                    else {
                                        level = Float.valueOf(String.valueOf(objects.get(x).getDouble("level")));
                                        temp = Float.valueOf(String.valueOf(objects.get(x).getDouble("temperature")));
                                        pressure = Float.valueOf(String.valueOf(objects.get(x).getDouble("pressure")));
                                    }

                                    blackLevelEntries.add(new Entry(x, level));
                                    blackTempEntries.add(new Entry(x, temp));
                                    blackPSIEntries.add(new Entry(x, pressure));

                                    trendDates.add(xAxisDateFormat.format(objects.get(x).getCreatedAt()));
                                }
                            }
                            else {
                                progress.dismiss();
                                showAlert("Error Getting Black Flite Logs For Controller!", "Error code: " + e1.toString());
                            }

                            levelChart.getXAxis().setValueFormatter(new ValueFormatter() {
                                @Override
                                public String getFormattedValue(float value) {
                                    // Reads trendDates by point index. This only holds while
                                    // trendDates has one label per entry, added in the same loop.
                                    // The axis may also ask for an index with no entry, such as
                                    // one either side of a single reading; it gets no label.
                                    int index = (int) value;
                                    return index >= 0 && index < trendDates.size() ? trendDates.get(index) : "";
                                }
                            });

                            // The legend names the unit chosen by metricEnabled, matching the
                            // conversion done in the loop.
                            LineDataSet blackLevelSet;
                            if (fliteController.metricEnabled)
                                blackLevelSet = new LineDataSet(blackLevelEntries, "Level (Liters)");
                            else
                                blackLevelSet = new LineDataSet(blackLevelEntries, "Level (Gallons)");
                            // Point values are not drawn, so the value text colour and formatter
                            // set below only matter if drawing values is turned back on.
                            blackLevelSet.setDrawValues(false);
                            blackLevelSet.setDrawCircles(false);
                            blackLevelSet.setColor(Color.BLACK);
                            blackLevelSet.setValueTextColor(Color.BLACK);
                            blackLevelSet.setValueFormatter(new MyYAxisValueFormatter());

                            Description descLevel = new Description();
                            descLevel.setText("");
                            levelChart.setDescription(descLevel);
                            levelChart.getAxisRight().setEnabled(false);
                            // The axis range is fixed, not scaled to the data. The metric maximum
                            // of 19 is about 5 gallons converted: 5 × 3.7854 = 18.93 liters.
                            levelChart.getAxisLeft().setAxisMinimum(0);
                            if (fliteController.metricEnabled)
                                levelChart.getAxisLeft().setAxisMaximum(19);
                            else
                                levelChart.getAxisLeft().setAxisMaximum(5);
                            // Steep rotation lets labels such as 03/07 14:05 fit under closely
                            // spaced points.
                            levelChart.getXAxis().setLabelRotationAngle(-70);

                            LineData levelLineData = new LineData();
                            levelLineData.addDataSet(blackLevelSet);
                            levelChart.setData(levelLineData);
                            // invalidate makes the chart redraw with the data just set.
                            levelChart.invalidate(); // refresh

                            // Same index lookup as the level chart, reading the same shared
                            // trendDates.
                            tempChart.getXAxis().setValueFormatter(new ValueFormatter() {
                                @Override
                                public String getFormattedValue(float value) {
                                    int index = (int) value;
                                    return index >= 0 && index < trendDates.size() ? trendDates.get(index) : "";
                                }
                            });

                            LineDataSet blackTempSet;
                            if (fliteController.metricEnabled)
                                blackTempSet = new LineDataSet(blackTempEntries, "Temperature (Deg.C)");
                            else
                                blackTempSet = new LineDataSet(blackTempEntries, "Temperature (Deg.F)");
                            blackTempSet.setDrawValues(false);
                            blackTempSet.setDrawCircles(false);
                            blackTempSet.setColor(Color.BLACK);
                            blackTempSet.setValueTextColor(Color.BLACK);
                            blackTempSet.setValueFormatter(new MyYAxisValueFormatter());

                            Description descTemp = new Description();
                            descTemp.setText("");
                            tempChart.setDescription(descTemp);
                            tempChart.getAxisRight().setEnabled(false);
                            tempChart.getAxisLeft().setAxisMinimum(0);
                            // 40 °C is close to the imperial maximum: 100 °F converts to 37.8 °C.
                            if (fliteController.metricEnabled)
                                tempChart.getAxisLeft().setAxisMaximum(40);
                            else
                                tempChart.getAxisLeft().setAxisMaximum(100);
                            tempChart.getXAxis().setLabelRotationAngle(-70);

                            LineData tempLineData = new LineData();
                            tempLineData.addDataSet(blackTempSet);
                            tempChart.setData(tempLineData);
                            tempChart.invalidate(); // refresh

                            pressureChart.getXAxis().setValueFormatter(new ValueFormatter() {
                                @Override
                                public String getFormattedValue(float value) {
                                    int index = (int) value;
                                    return index >= 0 && index < trendDates.size() ? trendDates.get(index) : "";
                                }
                            });

                            LineDataSet blackPressureSet;
                            if (fliteController.metricEnabled)
                                blackPressureSet = new LineDataSet(blackPSIEntries, "Pressure (kPa)");
                            else
                                blackPressureSet = new LineDataSet(blackPSIEntries, "Pressure (PSI)");
                            blackPressureSet.setDrawValues(false);
                            blackPressureSet.setDrawCircles(false);
                            blackPressureSet.setColor(Color.BLACK);
                            blackPressureSet.setValueTextColor(Color.BLACK);
                            blackPressureSet.setValueFormatter(new MyYAxisValueFormatter());

                            Description descPressure = new Description();
                            descPressure.setText("");
                            pressureChart.setDescription(descPressure);
                            pressureChart.getAxisRight().setEnabled(false);
                            pressureChart.getAxisLeft().setAxisMinimum(0);
                            // 50 psi converts to 344.75 kPa, so 350 is the metric counterpart of
                            // the imperial maximum.
                            if (fliteController.metricEnabled)
                                pressureChart.getAxisLeft().setAxisMaximum(350);
                            else
                                pressureChart.getAxisLeft().setAxisMaximum(50);
                            pressureChart.getXAxis().setLabelRotationAngle(-70);

                            LineData pressureLineData = new LineData();
                            pressureLineData.addDataSet(blackPressureSet);
                            pressureChart.setData(pressureLineData);
                            pressureChart.invalidate(); // refresh

                            // Dismissed only after all three charts have their data, so the dialog
                            // covers the whole redraw.
                            progress.dismiss();
                        }
                    });
                }
                else {
                    // Here the controller record itself could not be fetched, so no rows are
                    // queried and the charts keep their previous data.
                    progress.dismiss();
                    showAlert("Error Getting Trend Data!", "Error code: " + e.toString());
                }
            }
        });
    }

    public void showAlert(String title, String message) {
        // The OK button has no listener, so tapping it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("OK", null);

        builder.create().show();
    }

    //Method to convert Fahrenheit to Celsius
    public double farenheitToCelsius(double degF) {

        // Worked example: 98.6 °F gives (98.6 - 32) / 1.8 = 37 °C.
        return ((degF - 32)/1.8);
    }

    //Method to convert Gallons to Liters
    public double gallonsToLiters(double gallons) {

        // Worked example: 5 gallons gives 18.927 liters.
        return (3.7854 * gallons);
    }

    //Method to convert PSI to kPA
    public double psiTokPa(double psi) {

        // Worked example: 50 psi gives 344.75 kPa.
        return (6.895 * psi);
    }
}
