/*
 * Renders SiteEntry items as menu rows, each with a title and an icon tinted in the app's primary
 * color, and reuses recycled rows.
 */
package com.pelrelio.teacher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.iristeachercontrol.R;

import java.util.ArrayList;

public class MenuItemAdapter extends ArrayAdapter<SiteEntry> {

    private final MainActivity2 activity;
    public MenuItemAdapter(MainActivity2 context, ArrayList<SiteEntry> values) {
        super(context, R.layout.student_item, values);
        this.activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SiteEntry site = getItem(position);

        View rowView = convertView;

        // Rows are inflated once; a recycled convertView is bound again to this position's site.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.menu_item, parent, false);
        }
        // Binding failures are swallowed, and the row is returned even if it is only partly
        // filled.
        try {
            TextView txtTitle = rowView.findViewById(R.id.txt);
            ImageView imageView = rowView.findViewById(R.id.img);

            txtTitle.setText(site.getTitle());

            // getKind is used directly as a drawable resource id. The tint is then applied to
            // whatever drawable the view holds after that call.
            imageView.setImageResource(site.getKind());
            DrawableCompat.setTint(imageView.getDrawable(), ContextCompat.getColor(parent.getContext(), R.color.colorPrimary));
        } catch (Exception ignored) {
        }
        return rowView;
    }
}
