/*
 * Shows each Element of the given list as a row with its text, a fixed send icon tinted in the
 * primary color, and a round state mark. The mark is checked only when the element's state is 1.
 * Rows are inflated once and reused through a holder kept in the row's tag. Each bind resets the
 * text, icon and mark, so nothing carries over from the previous item.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.iristeachercontrol.R;

import java.util.ArrayList;

public class WebAdapter extends ArrayAdapter<Element> {

    /**
     * Caches the row's child views; lastUrl is set to the bound text on every bind.
     */
    static class WebViewHolder {
        TextView textView;
        ImageView imageView;
        ImageView stateView;
        RelativeLayout container;

        String lastUrl = "";
        int lastType = -1;
        int lastCheck = -1;
        int lastState = -1;
    }

    private final Activity activity;

    public WebAdapter(Activity activity, ArrayList<Element> items) {
        super(activity, R.layout.web_item, items);
        this.activity = activity;
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {

        View rowView = view;
        WebViewHolder viewHolder = null;

        try {
            Element item = getItem(position);

            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.web_item, parent, false);

                viewHolder = new WebViewHolder();
                // Tagging the holder first means a reused row has it even if a lookup below
                // throws.
                rowView.setTag(viewHolder);

                viewHolder.textView = rowView.findViewById(R.id.txt);
                viewHolder.imageView = rowView.findViewById(R.id.img);
                viewHolder.stateView = rowView.findViewById(R.id.state);
                viewHolder.container = rowView.findViewById(R.id.base);
            } else {
                viewHolder = (WebViewHolder) rowView.getTag();
            }
            if(viewHolder != null) {
                viewHolder.textView.setText(item.getText());
                viewHolder.lastUrl = item.getText();

                viewHolder.imageView.setImageResource(R.drawable.send_web);
                Drawable mDrawable = viewHolder.imageView.getDrawable();
                int color = ContextCompat.getColor(parent.getContext(), R.color.colorPrimary);
                DrawableCompat.setTint(mDrawable, color);

                // Any state other than 1, including 0, shows the unchecked mark.
                if (item.getState() == 1) {
                    viewHolder.stateView.setImageResource(R.drawable.round_checked);
                } else {
                    viewHolder.stateView.setImageResource(R.drawable.round_unchecked);
                }
            }
        } catch(Exception ex) {
            // Failures are logged under the same tag StudentAdapter uses, and the row is returned
            // as far as it was bound.
            Log.d("STUDENTADP", ex.toString());
        }

        return rowView;
    }
}
