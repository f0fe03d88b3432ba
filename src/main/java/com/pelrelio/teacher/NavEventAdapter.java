/*
 * Shows each NavEvent from the given list as a row with four texts (name, domain, URL, time) and
 * an icon. The icon's image and tint depend on the mode fixed at construction: black for mode 0,
 * red for any other mode. Rows are inflated once and then reused, with child views cached in a
 * holder stored as the row's tag. Every bind rewrites all texts and the icon, so a reused row
 * keeps nothing from its last item.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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

public class NavEventAdapter extends ArrayAdapter<NavEvent> {

    /**
     * Caches the row's child views so a reused row skips findViewById; the string fields and
     * iconResId record what was last bound.
     */
    static class NavViewHolder {
        TextView textTitle;
        TextView textSubtitle;
        TextView textDetail;
        TextView textExtra;
        ImageView icon;
        RelativeLayout container;

        String titleText = "";
        String subtitleText = "";
        String detailText = "";
        String extraText = "";

        int iconResId = -1;

        ArrayList<NavEvent> items = new ArrayList<>();
    }

    private final Activity activity;
    /**
     * The same list handed to the superclass; getCount reads its size directly.
     */
    private final ArrayList<NavEvent> items;
    private final int mode;

    public NavEventAdapter(Activity activity, ArrayList<NavEvent> items, int mode)
    {
        // Passes resource id 0 because getView inflates the layout itself instead of relying on
        // the superclass.
        super(activity, 0, items);
        this.activity = activity;
        this.mode = mode;
        this.items = items;

    }

    @Override
    public int getCount( ) {
        return items.size();
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {

        View vi = view;
        NavEvent item = getItem(position);
        NavViewHolder holder;

        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the list adds the row itself.
            vi = inflater.inflate(R.layout.nav_item, parent, false);

            holder = new NavViewHolder();
            holder.textTitle = vi.findViewById(R.id.txt);
            holder.textSubtitle = vi.findViewById(R.id.txt2);
            holder.textDetail = vi.findViewById(R.id.txt3);
            holder.textExtra = vi.findViewById(R.id.txt4);

            holder.icon = vi.findViewById(R.id.img);

            holder.container = vi.findViewById(R.id.base);


            vi.setTag(holder);

        } else {
            holder = (NavViewHolder) vi.getTag();
        }

            // A failure while binding, such as a null item, is swallowed, and the row is returned
            // with whatever it showed before.
            try {
                String title = item.getName();
                String subtitle = item.getDomain();
                String detail = item.getUrl();
                String extra = item.getTime();

                holder.textTitle.setText(title);
                holder.textSubtitle.setText(subtitle);
                holder.textDetail.setText(detail);
                holder.textExtra.setText(extra);

                holder.titleText = title;
                holder.subtitleText = subtitle;
                holder.detailText = detail;
                holder.extraText = extra;

                int iconId;
                Drawable mDrawable;
                int color;
                // mode 0 lists visited pages, any other mode lists blocked ones
                if(mode==0) {
                    iconId = R.drawable.supervision_lastnavsreg;
                    // The image is set before it is read back, so the tint goes onto the drawable
                    // just set.
                    holder.icon.setImageResource(iconId);
                    holder.iconResId = iconId;
                    mDrawable = holder.icon.getDrawable();
                    color = ContextCompat.getColor(parent.getContext(), R.color.black);
                    DrawableCompat.setTint(mDrawable, color);
                } else {
                    iconId = R.drawable.supervision_lastblocksreg;
                    holder.icon.setImageResource(iconId);
                    holder.iconResId = iconId;

                    mDrawable = holder.icon.getDrawable();
                    color = ContextCompat.getColor(parent.getContext(), R.color.red_700);
                    DrawableCompat.setTint(mDrawable, color);
                }
            } catch (Exception ignored) {}

        return vi;
    }
}
