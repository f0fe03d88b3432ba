/*
 * Shows the menu screen from menu_fragment: a title, a list whose adapter the host sets, and two
 * image buttons that start hidden. The host context must implement OnFragmentInteractionListener
 * or onAttach throws. The setters work only once onCreateView has filled the view fields.
 */
package com.pelrelio.teacher.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.MenuItemAdapter;

public class MenuFragment extends Fragment {
    private OnFragmentInteractionListener listener;

    private TextView titleView;
    private ListView listView;
    private ImageButton udpButton;
    private ImageButton cloudButton;

    /**
     * Declares no methods, so it serves only as the type onAttach checks the host against.
     */
    public interface OnFragmentInteractionListener {
    }

    public static MenuFragment newInstance() {
        // The arguments Bundle is empty, and nothing in this class reads it.
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ListView getListView() {
        return this.listView;
    }

    public void setGroupAdapter(MenuItemAdapter adapter) {
        this.listView.setAdapter(adapter);
    }

    /**
     * Gives one button a white background and the other the btn_inicio drawable: 0 whitens the UDP
     * button, 1 the cloud button, and any other index changes nothing. The buttons stay hidden
     * either way.
     */
    public void highlightButton(int index) {
        switch (index) {
            case 0:
                this.udpButton.setBackgroundColor(getResources().getColor(R.color.white));
                this.cloudButton.setBackgroundResource(R.drawable.btn_inicio);
                return;
            case 1:
                this.cloudButton.setBackgroundColor(getResources().getColor(R.color.white));
                this.udpButton.setBackgroundResource(R.drawable.btn_inicio);
                return;
            default:
                return;
        }
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
            return;
        }
        // Throwing here aborts the attach, so a host without the interface cannot show this
        // fragment.
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment, container, false);
        this.listView = view.findViewById(R.id.list);
        this.titleView = view.findViewById(R.id.title);
        this.udpButton = view.findViewById(R.id.buttonUdp);
        this.cloudButton = view.findViewById(R.id.buttonCloud);
        // Both buttons start hidden and take no space. highlightButton changes only their
        // backgrounds.
        this.udpButton.setVisibility(View.GONE);
        this.cloudButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        this.listener = null;
    }
}
