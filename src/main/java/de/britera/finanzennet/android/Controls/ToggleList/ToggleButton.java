/*
 * A tab-like button: a RelativeLayout holding one centered TextView, plus a string key/value map
 * for caller data. Its state lives in _state, and setActive keeps the text colour and the view's
 * selected flag in line with that state. On its own, a click flips the state. When a ToggleList
 * adds the button, it replaces that click listener, so a click can then only make the button
 * active.
 */
package de.britera.finanzennet.android.Controls.ToggleList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.britera.finanzennet.android.R;

import java.util.HashMap;

@SuppressWarnings("unused")
public class ToggleButton extends RelativeLayout {

    private HashMap<String, String> _data;
    private TextView _textView;
    private boolean _state;

    public ToggleButton(Context context) {
        super(context);
        init();
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        _data = new HashMap<String, String>();
        setPadding(0, 0, 0, 0);
        // Weight 1 in LinearLayout params lets the buttons share the parent row's free width
        // equally.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.tab_item);

        // View keeps a single click listener, so ToggleList.addButton replaces this toggle
        // behaviour.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActive(!getActive());
            }
        });

        // The label's colour matches the inactive colour used in setActive, so a new button looks
        // inactive.
        _textView = new TextView(getContext());
        _textView.setPadding(0, 0, 0, 0);
        _textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _textView.setGravity(Gravity.CENTER);
        _textView.setTextSize(18);
        _textView.setTextColor(0xFF5E4C4C);
        addView(_textView);
    }

    public void setText(String value) {
        _textView.setText(value);
    }

    /**
     * The selected flag lets a state-aware background show the active look, while the text
     * switches between white and the inactive colour.
     */
    public void setActive(boolean value) {
        _state = value;
        setSelected(_state);
        if (_state) {
            _textView.setTextColor(0xFFFFFFFF);
        } else {
            _textView.setTextColor(0xFF5E4C4C);
        }
    }

    public boolean getActive() {
        return _state;
    }

    /**
     * Returns null for a missing key, so callers must check for null.
     */
    public String getData(String key) {
        if (_data.containsKey(key)) {
            return _data.get(key);
        }
        return null;
    }

    public void setData(String key, String value) {
        _data.put(key, value);
    }

    public CharSequence getText() {
        return _textView.getText();
    }
}
