/*
 * Shows and edits one controller's alarm configuration: a name, high and low setpoints for level,
 * temperature and pressure, an on/off switch for each setpoint, and the unit system. onCreateView
 * binds the views and wires the buttons. It then calls getControllerConfig, which fetches the
 * "FliteController" record by the passed controller's ID and fills the form. The record always
 * holds setpoints in gallons, degrees Fahrenheit and PSI. When metricEnabled is set, the form
 * shows liters, degrees Celsius and kPa, converting on load, on each unit switch, and back again
 * in save. The shared fliteController.metricEnabled flag tracks which units the fields hold right
 * now, and every conversion path reads or flips it.
 */
package com.zalveno.flite;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class configFragment extends Fragment {

    /**
     * Rounds to at most one decimal and drops a trailing zero, so 37.854 shows as "37.9" and 10.0
     * as "10". The decimal point is always ".", whatever the device's language, so that
     * Double.valueOf reads the text back.
     */
    DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Comes from the "controller" argument. Its ID picks the record to load and save, GUID is only
     * displayed, and metricEnabled records which units the setpoint fields currently hold.
     */
    FliteController fliteController;
    ImageView closeButton;
    Button saveButton;
    TextView controllerID;
    TextView levelText;
    TextView pressureText;
    TextView temperatureText;
    EditText configName;
    EditText configHiLevel;
    EditText configLoLevel;
    EditText configHiTemp;
    EditText configLoTemp;
    EditText configHiPSI;
    EditText configLoPSI;
    Switch switchHiLevel;
    Switch switchLoLevel;
    Switch switchHiTemp;
    Switch switchLoTemp;
    Switch switchHiPSI;
    Switch switchLoPSI;
    RadioButton radioButtonImperial;
    RadioButton radioButtonMetric;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public configFragment() {
    }

    public static configFragment newInstance() {
        return new configFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this fragment is at least started, a back press removes it the same way the close
        // button does. Passing this as the owner unregisters the callback when the fragment is
        // destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_config, container, false);

        Bundle extras = this.getArguments();
        if (extras != null) {
            // The caller must supply this, since the code below reads fliteController's fields
            // directly.
            fliteController = extras.getParcelable("controller");
        }

        closeButton = view.findViewById(R.id.btn_configClose);
        saveButton = view.findViewById(R.id.btn_configSave);
        controllerID = view.findViewById(R.id.txt_configID);
        levelText = view.findViewById(R.id.levelText);
        temperatureText = view.findViewById(R.id.temperatureText);
        pressureText = view.findViewById(R.id.pressureText);
        configName = view.findViewById(R.id.txt_configName);
        radioButtonImperial = view.findViewById(R.id.imperial);
        radioButtonMetric = view.findViewById(R.id.metric);
        configHiLevel = view.findViewById(R.id.txt_configHiLevel);
        configLoLevel = view.findViewById(R.id.txt_configLoLevel);
        configHiTemp = view.findViewById(R.id.txt_configHiTemp);
        configLoTemp = view.findViewById(R.id.txt_configLoTemp);
        configHiPSI = view.findViewById(R.id.txt_configHiPSI);
        configLoPSI = view.findViewById(R.id.txt_configLoPSI);
        switchHiLevel = view.findViewById(R.id.switch_configHiLevel);
        switchLoLevel = view.findViewById(R.id.switch_configLoLevel);
        switchHiTemp = view.findViewById(R.id.switch_configHiTemp);
        switchLoTemp = view.findViewById(R.id.switch_configLoTemp);
        switchHiPSI = view.findViewById(R.id.switch_configHiPSI);
        switchLoPSI = view.findViewById(R.id.switch_configLoPSI);

        // Converts the text already in the fields only when they hold metric values. If a
        // setpoint isn't a number, nothing is converted and the metric button is checked again.
        radioButtonImperial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when imperial is already active, so a repeated click can't convert
                // the values twice.
                if (fliteController.metricEnabled) {
                    if (setpointsAreNumbers()) {
                        fliteController.metricEnabled = false;
                        convertToImperial();
                    } else {
                        // The click has already checked imperial, so metric is checked again to
                        // match the unchanged values.
                        radioButtonMetric.setChecked(true);
                        showAlert("Error", "Every setpoint must be a number.");
                    }
                }
            }
        });

        radioButtonMetric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fliteController.metricEnabled) {
                    if (setpointsAreNumbers()) {
                        fliteController.metricEnabled = true;
                        convertToMetric();
                    } else {
                        radioButtonImperial.setChecked(true);
                        showAlert("Error", "Every setpoint must be a number.");
                    }
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        controllerID.setText("Controller ID: " + fliteController.GUID);
        // Runs last so that every field it fills is already bound. Until the fetch returns, the
        // fields keep their layout contents.
        getControllerConfig();

        return view;
    }

    public void close() {
        // Removes only this fragment from the activity's support fragment manager. Nothing is
        // saved.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Fetches the record again by ID and overwrites only the fields below before saving. Every
     * branch dismisses the progress dialog. Nothing is fetched while a setpoint isn't a number.
     */
    public void save() {
        if (!setpointsAreNumbers()) {
            showAlert("Error Saving Flite Controller Configuration, ", "Every setpoint must be a number.");
            return;
        }
        View progressView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        dialogBuilder.setView(progressView);
        // show() returns the dialog, which is kept final so the callbacks below can dismiss it.
        final AlertDialog progress = dialogBuilder.show();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("FliteController");
        query.getInBackground(fliteController.ID, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // The name is stored as typed, even when empty.
                    object.put("name", configName.getText().toString());
                    if (fliteController.metricEnabled) {
                        // Converts the displayed metric text back to stored units without
                        // rounding, so 37.9 liters is saved as about 10.012 gallons.
                        object.put("blackFliteHiLevelSP", litersToGallons(Double.valueOf(configHiLevel.getText().toString())));
                        object.put("blackFliteLoLevelSP", litersToGallons(Double.valueOf(configLoLevel.getText().toString())));
                        object.put("blackFliteHiTempSP", celsiusToFarenheit(Double.valueOf(configHiTemp.getText().toString())));
                        object.put("blackFliteLoTempSP", celsiusToFarenheit(Double.valueOf(configLoTemp.getText().toString())));
                        object.put("blackFliteHiPSISP", kPaToPSI(Double.valueOf(configHiPSI.getText().toString())));
                        object.put("blackFliteLoPSISP", kPaToPSI(Double.valueOf(configLoPSI.getText().toString())));
                    } else {
                        // The fields already hold stored units, so the parsed values go up
                        // unchanged.
                        object.put("blackFliteHiLevelSP", Double.valueOf(configHiLevel.getText().toString()));
                        object.put("blackFliteLoLevelSP", Double.valueOf(configLoLevel.getText().toString()));
                        object.put("blackFliteHiTempSP", Double.valueOf(configHiTemp.getText().toString()));
                        object.put("blackFliteLoTempSP", Double.valueOf(configLoTemp.getText().toString()));
                        object.put("blackFliteHiPSISP", Double.valueOf(configHiPSI.getText().toString()));
                        object.put("blackFliteLoPSISP", Double.valueOf(configLoPSI.getText().toString()));
                    }

                    // Switch states are saved the same way in either unit system.
                    object.put("blackFliteHiLevelEnable", switchHiLevel.isChecked());
                    object.put("blackFliteLoLevelEnable", switchLoLevel.isChecked());
                    object.put("blackFliteHiTempEnable", switchHiTemp.isChecked());
                    object.put("blackFliteLoTempEnable", switchLoTemp.isChecked());
                    object.put("blackFliteHiPSIEnable", switchHiPSI.isChecked());
                    object.put("blackFliteLoPSIEnable", switchLoPSI.isChecked());
                    // Stored so that the next load shows the same units and converts the same way.
                    object.put("metricEnabled", fliteController.metricEnabled);
                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                progress.dismiss();
                                showAlert("Success!", "Updated Flite Controller Configuration");
                            } else {
                                progress.dismiss();
                                showAlert("Error Saving Flite Controller Configuration, ", e.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    progress.dismiss();
                    showAlert("Error Saving Flite Controller Configuration, ", e.getLocalizedMessage());
                }
            }
        });
    }

    public void getControllerConfig() {
        View progressView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        dialogBuilder.setView(progressView);
        // The progress dialog covers the form until the fetch finishes, and both branches dismiss
        // it.
        final AlertDialog progress = dialogBuilder.show();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("FliteController");
        query.getInBackground(fliteController.ID, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    configName.setText(object.getString("name"));
                    // The flag is set before any field is filled, so the radio listeners later
                    // convert from the right units. setChecked does not fire the click listeners,
                    // so loading never triggers a conversion.
                    fliteController.metricEnabled = object.getBoolean("metricEnabled");
                    if (fliteController.metricEnabled) {
                        radioButtonMetric.setChecked(true);
                    } else {
                        radioButtonImperial.setChecked(true);
                    }

                    if (fliteController.metricEnabled) {
                        levelText.setText("Level (Liters)");
                        temperatureText.setText("Temperature (Deg.C)");
                        pressureText.setText("Pressure (kPa)");
                    } else {
                        levelText.setText("Level (Gallons)");
                        temperatureText.setText("Temperature (Deg.F)");
                        pressureText.setText("Pressure (PSI)");
                    }

                    if (fliteController.metricEnabled) {
                        // Stored imperial values are converted and rounded for display, so a
                        // stored 10 gallons shows as "37.9".
                        configHiLevel.setText(df.format(gallonsToLiters(object.getDouble("blackFliteHiLevelSP"))));
                        configLoLevel.setText(df.format(gallonsToLiters(object.getDouble("blackFliteLoLevelSP"))));
                        configHiTemp.setText(df.format(farenheitToCelsius(object.getDouble("blackFliteHiTempSP"))));
                        configLoTemp.setText(df.format(farenheitToCelsius(object.getDouble("blackFliteLoTempSP"))));
                        configHiPSI.setText(df.format(psiTokPa(object.getDouble("blackFliteHiPSISP"))));
                        configLoPSI.setText(df.format(psiTokPa(object.getDouble("blackFliteLoPSISP"))));
                    } else {
                        // Shown unrounded through String.valueOf, so a stored 10 appears as
                        // "10.0".
                        configHiLevel.setText(String.valueOf(object.getDouble("blackFliteHiLevelSP")));
                        configLoLevel.setText(String.valueOf(object.getDouble("blackFliteLoLevelSP")));
                        configHiTemp.setText(String.valueOf(object.getDouble("blackFliteHiTempSP")));
                        configLoTemp.setText(String.valueOf(object.getDouble("blackFliteLoTempSP")));
                        configHiPSI.setText(String.valueOf(object.getDouble("blackFliteHiPSISP")));
                        configLoPSI.setText(String.valueOf(object.getDouble("blackFliteLoPSISP")));
                    }

                    switchHiLevel.setChecked(object.getBoolean("blackFliteHiLevelEnable"));
                    switchLoLevel.setChecked(object.getBoolean("blackFliteLoLevelEnable"));
                    switchHiTemp.setChecked(object.getBoolean("blackFliteHiTempEnable"));
                    switchLoTemp.setChecked(object.getBoolean("blackFliteLoTempEnable"));
                    switchHiPSI.setChecked(object.getBoolean("blackFliteHiPSIEnable"));
                    switchLoPSI.setChecked(object.getBoolean("blackFliteLoPSIEnable"));

                    progress.dismiss();

                } else {
                    // On failure the fields keep their layout contents, and
                    // fliteController.metricEnabled keeps whatever value it held before.
                    progress.dismiss();
                    showAlert("Error Getting Flite Controller Configuration, ", e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * True when every setpoint field holds text that Double.valueOf accepts.
     */
    boolean setpointsAreNumbers() {
        try {
            // Stops at the first field that fails. Double.valueOf trims surrounding spaces and
            // also accepts forms such as "1e3" or "NaN".
            for (EditText field : new EditText[]{configHiLevel, configLoLevel, configHiTemp, configLoTemp, configHiPSI, configLoPSI}) {
                // The parsed value is discarded; parsing serves only as the test.
                Double.valueOf(field.getText().toString());
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Every setpoint field must hold text that Double.valueOf accepts, as setpointsAreNumbers
     * checks first. Empty text throws NumberFormatException. Each value is rounded to one decimal
     * after conversion, so repeated toggling can drift.
     */
    void convertToImperial() {
        // Only the labels and field text change here. The caller flips
        // fliteController.metricEnabled.
        levelText.setText("Level (Gallons)");
        temperatureText.setText("Temperature (Deg.F)");
        pressureText.setText("Pressure (PSI)");
        configHiLevel.setText(df.format(litersToGallons(Double.valueOf(configHiLevel.getText().toString()))));
        configLoLevel.setText(df.format(litersToGallons(Double.valueOf(configLoLevel.getText().toString()))));
        configHiTemp.setText(df.format(celsiusToFarenheit(Double.valueOf(configHiTemp.getText().toString()))));
        configLoTemp.setText(df.format(celsiusToFarenheit(Double.valueOf(configLoTemp.getText().toString()))));
        configHiPSI.setText(df.format(kPaToPSI(Double.valueOf(configHiPSI.getText().toString()))));
        configLoPSI.setText(df.format(kPaToPSI(Double.valueOf(configLoPSI.getText().toString()))));
    }

    /**
     * Same precondition and rounding as convertToImperial, in the other direction: 2 PSI becomes
     * "13.8" kPa and 212 °F becomes "100".
     */
    void convertToMetric() {
        levelText.setText("Level (Liters)");
        temperatureText.setText("Temperature (Deg.C)");
        pressureText.setText("Pressure (kPa)");
        configHiLevel.setText(df.format(gallonsToLiters(Double.valueOf(configHiLevel.getText().toString()))));
        configLoLevel.setText(df.format(gallonsToLiters(Double.valueOf(configLoLevel.getText().toString()))));
        configHiTemp.setText(df.format(farenheitToCelsius(Double.valueOf(configHiTemp.getText().toString()))));
        configLoTemp.setText(df.format(farenheitToCelsius(Double.valueOf(configLoTemp.getText().toString()))));
        configHiPSI.setText(df.format(psiTokPa(Double.valueOf(configHiPSI.getText().toString()))));
        configLoPSI.setText(df.format(psiTokPa(Double.valueOf(configLoPSI.getText().toString()))));
    }

    public double gallonsToLiters(double gallons) {
        // The same factor is used in both directions, so this pair are inverses apart from display
        // rounding.
        return gallons * 3.7854;
    }

    public double litersToGallons(double liters) {
        return liters / 3.7854;
    }

    public double celsiusToFarenheit(double celsius) {
        // 100 °C gives 212 °F, and farenheitToCelsius(212) gives back 100.
        return (celsius * 1.8) + 32;
    }

    public double farenheitToCelsius(double farenheit) {
        return ((farenheit - 32) / 1.8);
    }

    public double psiTokPa(double psi) {
        // 2 PSI gives 13.79 kPa, shown as "13.8". kPaToPSI(100) gives about 14.503, shown as
        // "14.5".
        return psi * 6.895;
    }

    public double kPaToPSI(double kPa) {
        return kPa / 6.895;
    }

    // helper functions
    public void showAlert(String title, String message) {
        // Built on the activity context. The OK button has no listener, so it only dismisses the
        // dialog. Each call opens a new dialog, even while another is showing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
