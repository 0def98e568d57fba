package widgets;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import hu.miraria.infoathand_csit.R;

/**
 * The two-option switch of a screen (switch_panel with the left switch_bal_text and the right
 * switch_jobb_text): shows it and marks the chosen option.
 */
public class OptionPanel {

	private final View panel;
	private final TextView left;
	private final TextView right;

	public OptionPanel(View root) {
		panel = root.findViewById(R.id.switch_panel);
		left = (TextView) root.findViewById(R.id.switch_bal_text);
		right = (TextView) root.findViewById(R.id.switch_jobb_text);
	}

	public void show() {
		panel.setVisibility(View.VISIBLE);
	}

	public void selectLeft() {
		select(left, right);
	}

	public void selectRight() {
		select(right, left);
	}

	/** The reminder screen's left option: the phone's calendar. */
	public void selectCalendar() {
		selectLeft();
	}

	/** The reminder screen's right option: the app's own alarm. */
	public void selectInApp() {
		selectRight();
	}

	private void select(TextView chosen, TextView other) {
		chosen.setSelected(true);
		chosen.setBackgroundColor(Color.WHITE);
		chosen.setTextColor(chosen.getResources().getColor(R.color.switchText));
		other.setSelected(false);
		other.setBackgroundColor(Color.TRANSPARENT);
		other.setTextColor(Color.WHITE);
	}
}
