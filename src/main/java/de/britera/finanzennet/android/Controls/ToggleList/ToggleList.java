/*
 * A horizontal row of ToggleButtons with single selection. addButton creates each button and links
 * its click to setActiveButton. setActiveButton deactivates the previous button, activates the new
 * one and notifies the IToggleChangeListener if one is set. The list keeps the buttons in
 * insertion order alongside the views.
 */
package de.britera.finanzennet.android.Controls.ToggleList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;

@SuppressWarnings("unused")
public class ToggleList extends LinearLayout {

    private LinkedList<ToggleButton> _buttonList;
    private ToggleButton _selectedButton;
    private IToggleChangeListener _changeListener = null;

    public ToggleList(Context context) {
        super(context);
        init();
    }

    public ToggleList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        _buttonList = new LinkedList<ToggleButton>();
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setChangeListener(IToggleChangeListener listener) {
        _changeListener = listener;
    }

    public ToggleButton addButton(String text) {
        ToggleButton button = new ToggleButton(getContext());
        button.setText(text);

        _buttonList.add(button);
        addView(button);

        // This listener replaces the button's own toggle, so clicking an active button keeps it
        // active and never leaves the row with nothing selected.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton button = (ToggleButton) v;
                setActiveButton(button);
            }
        });

        return button;
    }

    /**
     * Clicking the already selected button runs this too: it is set inactive, then active again,
     * and the listener fires again.
     */
    public void setActiveButton(ToggleButton button) {
        if (_selectedButton != null) {
            _selectedButton.setActive(false);
        }

        button.setActive(true);
        _selectedButton = button;

        if (_changeListener != null) {
            _changeListener.activeChanged(_selectedButton);
        }
    }

    public void removeButton(ToggleButton button) {
        _buttonList.remove(button);
        removeView(button);
    }

    public void setHeight(int value) {
        // This changes, in place, the params object set in init, so getLayoutParams is not null
        // here.
        getLayoutParams().height = value;
    }
}
