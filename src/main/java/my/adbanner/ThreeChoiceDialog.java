package my.adbanner;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A message dialog with three answers: the first and second buttons of MessageDialog and a third
 * one added beside the second. The first runs onFirstChoice and the second onSecondChoice; the
 * third sets thirdClicked and, like the back key, ends in onDismissed.
 */
public abstract class ThreeChoiceDialog extends MessageDialog {
	protected boolean thirdClicked;

	public ThreeChoiceDialog(Activity act, CharSequence title, CharSequence msg, CharSequence first,
			CharSequence second, CharSequence third, boolean html, boolean showAgain) {
		super(act, title, msg, first, html, true, showAgain, second, false);
		TextView button = new TextView(act);
		button.setText(third);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		button.setBackgroundResource(AppUtils.getAccentDrawable());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thirdClicked = true;
				dismiss();
			}
		});
		ViewGroup bar = (ViewGroup) secondaryBg.getParent();
		bar.addView(button, bar.indexOfChild(secondaryBg) + 1, new ViewGroup.LayoutParams(secondaryBg.getLayoutParams()));
	}

	public abstract void onFirstChoice();

	public abstract void onSecondChoice();

	@Override
	public void onConfirmed() {
		onFirstChoice();
	}

	@Override
	public void onSecondaryClick() {
		onSecondChoice();
		super.onSecondaryClick();
	}
}
