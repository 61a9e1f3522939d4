/*
 * Builds settings rows from three parallel lists read at the same position: title, info text and
 * checkbox state. The main settings screen adds extra per-position rules.
 */
package net.cylavio.chip.pdu.robotrack.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import net.cylavio.chip.pdu.robotrack.R;

public class SettingsAdapter extends ArrayAdapter<String> {
    private Context context;
    private final ArrayList<String> mContent;
    private final ArrayList<String> info;
    private final ArrayList<Boolean> isChecked;
    private boolean isMainSettingsScreen;

    public SettingsAdapter(Context context, ArrayList<String> mContent, ArrayList<String> info, ArrayList<Boolean> isChecked, boolean isMainSettingsScreen) {
        super(context, R.layout.settings_item, mContent);
        this.context = context;
        this.mContent = mContent;
        this.info = info;
        this.isChecked = isChecked;
        this.isMainSettingsScreen = isMainSettingsScreen;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.settings_item, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.textViewTitle);
        textView.setText(mContent.get(position));
        // The literal string none hides the info line instead of showing it.
        if (info.get(position).equals("none")) {
            rowView.findViewById(R.id.textViewInfo).setVisibility(View.GONE);
        } else {
            textView = (TextView) rowView.findViewById(R.id.textViewInfo);
            textView.setText(info.get(position));
        }
        if (isMainSettingsScreen) {
            // Example with six rows: positions 1 and 5 show text without a checkbox, while 3 and 4
            // show one.
            if (position == 0 || position == 1 || position == info.size() - 1) {
                rowView.findViewById(R.id.checkBoxSetting).setVisibility(View.GONE);
            }
            // Positions 0 and 2 return an empty white TextView in place of the inflated row, so
            // their title and info never appear.
            if (position == 0 || position == 2) {
                TextView mTextView = new TextView(context);
                mTextView.setBackgroundColor(Color.WHITE);
                return mTextView;
            }
        }
        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBoxSetting);
        // Reached by every other position, so isChecked needs an entry for each of them, including
        // rows whose checkbox is hidden.
        checkBox.setChecked(isChecked.get(position));
        return rowView;
    }
}
