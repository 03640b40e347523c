// Stand-in for the unserved library material-spinner (fr.ganfra.materialspinner): written from this app's calls.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import tech.quadatec.travelmatechina.R;

/**
 * A spinner that, with a hint (app:ms_hint), shows the hint in place of its first item until an
 * item is chosen, by the user in its list or by setSelection. Its listener hears -1 while the hint
 * shows and the adapter's own positions for the items; the list holds the items alone.
 */
public class MaterialSpinner extends AppCompatSpinner {
    private CharSequence hint;
    private boolean hintShown;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MaterialSpinner);
        hint = attributes.getText(R.styleable.MaterialSpinner_ms_hint);
        attributes.recycle();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        hintShown = hint != null;
        super.setAdapter(hint == null ? adapter : new HintAdapter(adapter));
    }

    @Override
    public void setSelection(int position) {
        if (hintShown) {
            hintShown = false;
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
        super.setSelection(position);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, hintShown ? -1 : position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    /**
     * The items, the chosen one showing the hint while it shows. Ids are -1 then, so that the
     * listener hears when the item under the hint is chosen.
     */
    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter items;

        HintAdapter(SpinnerAdapter items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.getCount();
        }

        @Override
        public Object getItem(int position) {
            return items.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return hintShown ? -1 : items.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = items.getView(position, null, parent);
            if (hintShown) {
                ((TextView) itemView).setText(hint);
            }
            return itemView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return items.getDropDownView(position, null, parent);
        }
    }
}
