/*
 * Binds a list of FliteController objects to controller cards in a RecyclerView. Each card shows
 * the name, GUID and last update, plus the black readings in either metric or imperial units, and
 * its fill bar is sized from the level. The card's buttons open the config or trend fragment over
 * frame_layout, carrying a copy of the controller in a Bundle, or ask whether to delete it. A
 * deletion drops the entry from the local list at once, while the server calls run as an
 * asynchronous chain of Parse calls. Each call starts only if the one before it succeeded.
 */
package com.zalveno.flite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class RVAdapterController extends RecyclerView.Adapter<RVAdapterController.ActivityViewHolder>{

    /**
     * Used to build dialogs and cast to FragmentActivity for fragment transactions, so it has to
     * be a FragmentActivity.
     */
    Context context;
    /**
     * Stored by reference, so deleteSelected also removes entries from the caller's list.
     */
    List<FliteController> controllerList;

    RVAdapterController(List<FliteController> controllerList, Context context){
        this.controllerList = controllerList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return controllerList.size();
    }

    @Override
    public ActivityViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.controller, viewGroup, false);
        return new ActivityViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ActivityViewHolder controllerViewHolder, int i) {
        // The click listeners below capture i as it was at bind time. After a deletion,
        // deleteSelected calls notifyDataSetChanged, which rebinds every card so that the captured
        // positions match the shorter list.
        controllerViewHolder.name.setText(controllerList.get(i).name);
        controllerViewHolder.controllerID.setText("Controller ID: "+controllerList.get(i).GUID);

        String datetime = "Last Update: ";
        // Pattern gives the weekday, abbreviated month, day, year and a 24-hour time, with names
        // in the default locale; blackLastUpdate must not be null.
        SimpleDateFormat formatDate = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
        datetime += formatDate.format(controllerList.get(i).blackLastUpdate);
        controllerViewHolder.date.setText(datetime);

        String levelText = "Level: ";
        String tempText = "Temperature: ";
        String psiText = "Pressure: ";
        // Rounds to at most one decimal and drops a trailing zero, so 12.0 shows as "12" and 3.14
        // as "3.1".
        DecimalFormat df = new DecimalFormat("#.#");

        // The Boolean is unboxed here, so metricEnabled and the three readings must be non-null.
        // In metric mode, 5 gallons becomes "18.9 Liters", 50 becomes "10 Deg.C" and 12 psi
        // becomes "82.7 kPa".
        if(controllerList.get(i).metricEnabled){
            levelText += df.format(gallonsToLiters(controllerList.get(i).blackLastLevel)) + " Liters";
            tempText += df.format(farenheitToCelsius(controllerList.get(i).blackLastTemp)) + " Deg.C";
            psiText += df.format(psiTokPa(controllerList.get(i).blackLastPSI)) + " kPa";
        }else{
            levelText += df.format(controllerList.get(i).blackLastLevel) + " Gallons";
            tempText += df.format(controllerList.get(i).blackLastTemp) + " Deg.F";
            psiText += df.format(controllerList.get(i).blackLastPSI) + " PSI";
        }

        controllerViewHolder.lastBlackLevel.setText(levelText);
        controllerViewHolder.lastBlackTemp.setText(tempText);
        controllerViewHolder.lastBlackPSI.setText(psiText);

        // Keg fill indicator scales the level (out of 5) to a height of up to 170 dp
        Double percent = controllerList.get(i).blackLastLevel/5;

        // The cast truncates: a level of 2.4 gives 0.48 × 170 = 81.6, so 81 dp, while a level of
        // 2.5 gives 85 dp. Levels above 5 exceed 170 dp.
        int height = (int) (percent * 170);
        controllerViewHolder.kegLevel.getLayoutParams().height = dpToPx(height);

        controllerViewHolder.configBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                configSelected(i, view);
            }
        });

        controllerViewHolder.trendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trendSelected(i, view);
            }
        });

        controllerViewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected(i);
            }
        });
    }

    /**
     * Scales by the display density: at density 2, 170 dp -> 340 px. Resources come from Parse's
     * application context.
     */
    public int dpToPx(int dp){
        float screenDensity = Parse.getApplicationContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, so 85 dp at density 1.5 (127.5) becomes 128 px.
        return Math.round(dp*screenDensity);
    }

    /**
     * Looks up each child view of R.layout.controller once per holder, so binding a recycled card
     * needs no further view searches.
     */
    public static class ActivityViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        CardView kegLevel;
        TextView name;
        TextView controllerID;
        TextView date;
        TextView lastBlackLevel;
        TextView lastBlackTemp;
        TextView lastBlackPSI;
        Button configBtn;
        Button trendBtn;
        Button deleteBtn;

        ActivityViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv_controller);
            kegLevel = itemView.findViewById(R.id.cv_kegFillLevel);
            name = itemView.findViewById(R.id.txt_controllerListName);
            controllerID = itemView.findViewById(R.id.txt_controllerListID);
            date = itemView.findViewById(R.id.txt_controllerDate);
            lastBlackLevel = itemView.findViewById(R.id.txt_controllerBlackLevel);
            lastBlackTemp = itemView.findViewById(R.id.txt_controllerBlackTemp);
            lastBlackPSI = itemView.findViewById(R.id.txt_controllerBlackPSI);
            configBtn = itemView.findViewById(R.id.btn_configController);
            trendBtn = itemView.findViewById(R.id.btn_trendController);
            deleteBtn = itemView.findViewById(R.id.btn_deleteController);
        }
    }

    public void configSelected(final Integer position, View v){
        showControllerConfig(position, v);
    }

    public void trendSelected(final Integer position, View v){
        showControllerTrend(position, v);
    }

    /**
     * Copies the scalar fields into a new controller with the first constructor, so the copy's
     * reading lists are empty. If the Bundle is ever written to a parcel, for example when
     * fragment state is saved, only the name and ID come back.
     */
    public void showControllerConfig(Integer position, View view){
        FliteController individualController = new FliteController(controllerList.get(position).name, controllerList.get(position).ID,
                controllerList.get(position).GUID, controllerList.get(position).blackLastUpdate, controllerList.get(position).hasBlack,
                controllerList.get(position).hasBlue, controllerList.get(position).hasRed, controllerList.get(position).hasGreen,
                controllerList.get(position).blackLastLevel, controllerList.get(position).blackLastTemp, controllerList.get(position).blackLastPSI,
                controllerList.get(position).metricEnabled);

        configFragment configFragment = new configFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("controller", individualController);
        configFragment.setArguments(bundle);
        // The cast throws ClassCastException unless the adapter was given a FragmentActivity as
        // its context.
        FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        // Using add instead of replace stacks the fragment over whatever is already in
        // frame_layout, and no back-stack entry is recorded.
        transaction.add(R.id.frame_layout, configFragment);
        transaction.commit();
    }

    /**
     * Builds the same one-controller copy as showControllerConfig, with the same parcel limits,
     * and stacks the trend fragment over frame_layout.
     */
    public void showControllerTrend(Integer position, View view){
        FliteController individualController = new FliteController(controllerList.get(position).name, controllerList.get(position).ID,
                controllerList.get(position).GUID, controllerList.get(position).blackLastUpdate, controllerList.get(position).hasBlack,
                controllerList.get(position).hasBlue, controllerList.get(position).hasRed, controllerList.get(position).hasGreen,
                controllerList.get(position).blackLastLevel, controllerList.get(position).blackLastTemp, controllerList.get(position).blackLastPSI,
                controllerList.get(position).metricEnabled);

        trendFragment trendFragment = new trendFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("controller", individualController);
        trendFragment.setArguments(bundle);
        FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_layout, trendFragment);
        transaction.commit();
    }

    public void deleteSelected(final Integer position){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Remove this Flite controller from your controllers?");

        dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The ID is read before the removal because the list shifts afterwards.
                // deleteController returns at once, so the card goes away locally even if the
                // server calls later fail.
                String controllerID = controllerList.get(position).ID;
                deleteController(controllerID);
                // FliteController does not override equals, so remove(Object) takes out this exact
                // entry.
                controllerList.remove(controllerList.get(position));
                notifyItemRemoved(position);
                // A full rebind follows so that every card's listeners capture its new position.
                notifyDataSetChanged();
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Looks up the "FliteController" object by its objectId and removes the current user from its
     * userRelations, saving the controller first. Only after that save succeeds does it remove the
     * controller from the user's controllerRelations and save the user. Any failure stops the
     * chain and shows the error in a toast. A logged-in user is required.
     */
    public void deleteController(String controllerID){
        ParseQuery<ParseObject> removeController = ParseQuery.getQuery("FliteController");
        removeController.getInBackground(controllerID, new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject removed, ParseException e) {
                if (e == null){
                    ParseRelation<ParseUser> relation = removed.getRelation("userRelations");
                    relation.remove(ParseUser.getCurrentUser());
                    removed.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                ParseUser.getCurrentUser().getRelation("controllerRelations").remove(removed);
                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // Toasts use Parse's application context rather than
                                            // the adapter's context.
                                            Toast.makeText(Parse.getApplicationContext(), "Removed Flite controller from your controllers.", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(Parse.getApplicationContext(), "Error removing controller from server, " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(Parse.getApplicationContext(), "Error removing controller from server, " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }else{
                    Toast.makeText(Parse.getApplicationContext(), "Error retrieving controller from server, "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public double farenheitToCelsius(double farenheit){
        // For example, 212 gives (212 − 32) / 1.8 = 100.
        double celsius = (farenheit - 32)/1.8;
        return celsius;
    }

    public double gallonsToLiters(double gals){
        // The factor is liters per US gallon, so 2 gallons gives 7.5708.
        double liters = gals * 3.7854;
        return liters;
    }

    public double psiTokPa(double psi){
        // For example, 30 psi gives 206.85 kPa.
        double kPa = psi * 6.895;
        return kPa;
    }
}
