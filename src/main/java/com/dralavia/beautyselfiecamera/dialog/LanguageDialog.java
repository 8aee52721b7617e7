/*
 * Builds a dialog whose only content is a single-choice ListView over the given language names,
 * with the row at checked marked. Each row tap calls the listener with this dialog and the row's
 * position. The dialog never dismisses itself, so closing it is up to the listener.
 */
package com.dralavia.beautyselfiecamera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A single-choice list of the languages with the current one checked; a tap reports its index to
 * the listener.
 */
public class LanguageDialog extends Dialog {

    public LanguageDialog(Context context, String[] languages, int checked,
                          final DialogInterface.OnClickListener listener) {
        super(context);
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, languages));
        list.setItemChecked(checked, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into languages, because the adapter lists the array in
                // order.
                listener.onClick(LanguageDialog.this, position);
            }
        });
        setContentView(list);
    }
}
