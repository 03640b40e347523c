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
 * A spinner that, with a hint (app:ms_hint), starts on the hint, so that nothing is chosen until
 * the user picks an item. Its listener hears -1 for the hint and the adapter's own positions for
 * the items, and setSelection takes those positions too.
 */
public class MaterialSpinner extends AppCompatSpinner {
    private CharSequence hint;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MaterialSpinner);
        hint = attributes.getText(R.styleable.MaterialSpinner_ms_hint);
        attributes.recycle();
    }

    private int offset() {
        return hint == null ? 0 : 1;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(hint == null ? adapter : new HintAdapter(adapter, hint));
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position + offset());
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position - offset(), id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    /** The items behind a first row that shows the hint. */
    private static class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter items;
        private final CharSequence hint;

        HintAdapter(SpinnerAdapter items, CharSequence hint) {
            this.items = items;
            this.hint = hint;
        }

        @Override
        public int getCount() {
            return items.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? hint : items.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : items.getItemId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? showHint(items.getView(0, null, parent)) : items.getView(position - 1, null, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? showHint(items.getDropDownView(0, null, parent)) : items.getDropDownView(position - 1, null, parent);
        }

        /** The first item's view, showing the hint instead. */
        private View showHint(View itemView) {
            ((TextView) itemView).setText(hint);
            return itemView;
        }
    }
}
