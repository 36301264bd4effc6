package com.velnenor.home.permissions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.home.R;

import java.util.ArrayList;

/**
 * Adapter class that provides the data for each view listed in the {@link PersonalizeSearchFragment}.
 *
 * The implementation of the {@link View.OnClickListener} will handle clicks of individual rows
 * to toggle the data behind them. If the dataset changes, this should be followed by a call to
 * {@link PersonalizeSearchModuleAdapter#notifyDataSetChanged()} to update the view.
 */
public final class PersonalizeSearchModuleAdapter
        extends ArrayAdapter<PersonalizeSearchModule>
        implements View.OnClickListener {

    /** @param modules an {@link ArrayList} containing initial data */
    public PersonalizeSearchModuleAdapter(
            Context context,
            ArrayList<PersonalizeSearchModule> modules
    ) {
        // Resource id 0 because getView inflates its own row layout. The adapter works on the
        // fragment's mModules list, so notifyDataSetChanged shows items added to it.
        super(context, 0, modules);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled. Every field is rebound below, so a reused row shows no stale module.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.search_personalize_screen_item, parent, false);
        }

        PersonalizeSearchModule module = getItem(position);
        if (module != null) {
            Switch aSwitch = convertView.findViewById(R.id.search_personalize_screen_item_switch);
            aSwitch.setChecked(module.mEnabled);

            ImageView imageView = convertView.findViewById(R.id.search_personalize_screen_item_icon);
            imageView.setImageResource(module.mIcon);

            TextView headerText =
                    convertView.findViewById(R.id.search_personalize_screen_item_title);
            headerText.setText(module.mTitle);

            TextView descriptionText =
                    convertView.findViewById(R.id.search_personalize_screen_item_description);
            descriptionText.setText(module.mDescription);
        }

        // The position tag tells onClick which module a recycled row currently holds.
        convertView.setTag(position);
        convertView.setOnClickListener(this);

        return convertView;
    }

    @Override
    public final void onClick(View v) {
        // The toggle starts from the switch's displayed state and is written to both the module
        // and the switch. The fragment reads mEnabled when Continue is pressed.
        int position = (Integer)v.getTag();
        PersonalizeSearchModule module = getItem(position);
        if (module != null) {
            Switch aSwitch = v.findViewById(R.id.search_personalize_screen_item_switch);
            module.mEnabled = !aSwitch.isChecked();
            aSwitch.setChecked(module.mEnabled);
        }
    }
}
