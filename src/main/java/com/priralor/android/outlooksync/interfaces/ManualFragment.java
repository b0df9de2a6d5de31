/*
 * Lets the user type a server address and port and connect to them. onCreateView keeps the
 * activity reference and sets up the connect button. onStart, which runs after it and depends on
 * that reference, fills the fields again each time from the "last_ip" preference stored as
 * "host:port". The click handler checks the input and passes the host and a parsed port to
 * MainActivity.connectPressed, or shows a toast when the input is missing or not valid.
 */
package com.priralor.android.outlooksync.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.priralor.android.outlooksync.R;

public class ManualFragment extends Fragment {

    protected View fragmentView;
    /**
     * Assigned in onCreateView and used in onStart and the click handler, which both run later.
     */
    private MainActivity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences settings = mainActivity.getSharedPreferences("AndroidClient", android.content.Context.MODE_PRIVATE);
        // The stored value is expected as "host:port". Only a value that splits into exactly two
        // parts fills both fields; any other value, such as an empty string, clears the address
        // and puts 21114 in the port field.
        String lastip = settings.getString("last_ip", "");
        final AppCompatEditText addr = fragmentView.findViewById(R.id.manual_fragment_ip);
        final AppCompatEditText port = fragmentView.findViewById(R.id.manual_fragment_port);
        if ((lastip.trim().length() != 0) && (lastip.split("\\:").length == 2)) {
            addr.setText(lastip.split("\\:")[0]);
            port.setText(lastip.split("\\:")[1]);
        } else {
            addr.setText("");
            port.setText("21114");
        }
        mainActivity.updateLastSync();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity)getActivity();
        fragmentView = inflater.inflate(R.layout.manual_fragment_layout, container, false);
        final Button button = fragmentView.findViewById(R.id.manual_fragment_connect_button);
        // On phones the connect button width is the shorter screen side minus 32sp converted to
        // pixels, the same in both orientations.
        if (!mainActivity.isTablet()) {
            Display display = mainActivity.getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(displaySize);
            } else {
                displaySize.x = display.getWidth();
                displaySize.y = display.getHeight();
            }
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            layoutParams.width = Math.min(displaySize.x, displaySize.y) - padding;
            button.setLayoutParams(layoutParams);
        }
        final AppCompatEditText addr = fragmentView.findViewById(R.id.manual_fragment_ip);
        final AppCompatEditText port = fragmentView.findViewById(R.id.manual_fragment_port);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both fields must be non-empty; otherwise a "can not be empty" toast is shown.
                if (addr.getText().toString().length() != 0 && port.getText().toString().length() != 0) {
                    String[] split = (addr.getText().toString() + ':' + port.getText().toString()).split("\\:");
                    if (split.length != 2) {
                        Toast.makeText(mainActivity, R.string.not_valid_address, Toast.LENGTH_LONG).show();
                    } else {
                        // The keyboard is hidden for both fields before connecting.
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(addr.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(port.getWindowToken(), 0);
                        String server = split[0];
                        int numport;
                        try {
                            // A port that is not a number, such as "abc", throws
                            // NumberFormatException and shows the not-valid toast without
                            // connecting.
                            numport = Integer.valueOf(split[1]);
                        } catch (NumberFormatException e) {
                            Toast.makeText(mainActivity, R.string.not_valid_address, Toast.LENGTH_LONG).show();
                            return;
                        }
                        mainActivity.connectPressed(server, numport);
                    }
                } else {
                    Toast.makeText(mainActivity, R.string.can_not_be_empty, Toast.LENGTH_LONG).show();
                }
            }
        });
        return fragmentView;
    }
}
