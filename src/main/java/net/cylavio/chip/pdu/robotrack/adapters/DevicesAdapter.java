/*
 * Shows one row per title, with a title and an info line taken from two parallel lists at the same
 * position. On the favorites screen each row also gets a delete button. Pressing it reads a
 * semicolon-separated string from the given SharedPreferences, removes the entry at that row's
 * position and writes the string back. It then invalidates the list and posts a message to the
 * caller's handler.
 */
package net.cylavio.chip.pdu.robotrack.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.cylavio.chip.pdu.robotrack.R;

public class DevicesAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * Backs the ArrayAdapter, so its size is the row count; info is read at the same positions and
     * must hold at least as many entries.
     */
    private final ArrayList<String> content;
    private final ArrayList<String> info;
    private final Handler handler;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private boolean isFavoriteDevicesScreen;

    /**
     * Splits the stored string on ';' and drops every space and newline wherever they occur, so
     * AA; BB; followed by a newline gives AA and BB. Text after the last ';' is not added, and a
     * missing key gives an empty list.
     */
    private ArrayList<String> getMyFavoritesAddressesList() {
        String data = preferences.getString("myFavorites", ""); //Получаем предпочтения пользователя
        ArrayList<String> myFavoritesList = new ArrayList<>();
        if (!data.equals("")) {
            String buffer;
            String value = "";
            for (int i = 0; i < data.length(); i++) {
                buffer = data.substring(i, i + 1);
                if (!buffer.equals(" ") && !buffer.equals("\n")) {
                    if (!buffer.equals(";")) {
                        value += buffer;
                    } else {
                        myFavoritesList.add(value);
                        value = "";
                    }
                }
            }
        }
        return myFavoritesList;
    }

    /**
     * Writes each entry followed by ';', so AA and BB become AA;BB;, the form the reader above
     * parses back; an empty list stores an empty string, and apply() saves in the background.
     */
    private void setMyFavoritesAddressesList(ArrayList<String> myFavoritesAddressesList) {
        String data = "";
        for (int i = 0; i < myFavoritesAddressesList.size(); i++) {
            data = data + myFavoritesAddressesList.get(i) + ";";
        }
        editor.putString("myFavorites", data); //Сохраняем предпочтения пользователя
        editor.apply();
    }

    public DevicesAdapter(Context context, ArrayList<String> content, ArrayList<String> info, boolean isFavoriteDevicesScreen, SharedPreferences preferences, Handler handler) {
        super(context, R.layout.devices_item, content);
        this.context = context;
        this.content = content;
        this.info = info;
        this.preferences = preferences;
        this.handler = handler;
        this.editor = preferences.edit();
        this.isFavoriteDevicesScreen = isFavoriteDevicesScreen;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.devices_item, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.textViewTitle);
        textView.setText(content.get(position));
        textView = (TextView) rowView.findViewById(R.id.textViewInfo);
        textView.setText(info.get(position));
        if (isFavoriteDevicesScreen) {
            ImageButton imageButton = (ImageButton) rowView.findViewById(R.id.imageButtonDelete);
            imageButton.setVisibility(View.VISIBLE);
            // Keeping the button unfocusable lets the ListView still deliver item clicks for the
            // row.
            imageButton.setFocusable(false);
            imageButton.setFocusableInTouchMode(false);
            rowView.findViewById(R.id.imageButtonDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rereads the stored list at click time instead of using content, and does
                    // nothing when it is empty.
                    ArrayList<String> myFavoriteDevices = getMyFavoritesAddressesList();
                    if (myFavoriteDevices.size() != 0) {
                        // The row position is the index into the stored list, so rows must appear
                        // in the same order as the stored entries.
                        myFavoriteDevices.remove(position);
                        setMyFavoritesAddressesList(myFavoriteDevices);
                        notifyDataSetInvalidated();
                        // Sends what 0, arg1 0 and arg2 -1 to the handler given to the
                        // constructor, after the new string has been queued for saving.
                        handler.obtainMessage(0, 0, -1).sendToTarget();
                    }
                }
            });
        }

        return rowView;
    }
}
