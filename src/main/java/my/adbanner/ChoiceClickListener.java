/*
 * Handles a click on one choice row: copies that row's string into the adapter's target TextView,
 * then quietly dismisses the choice dialog.
 */
package my.adbanner;

import android.view.View;

class ChoiceClickListener implements View.OnClickListener{
	final int position; final ChoiceAdapter outer;
	ChoiceClickListener(ChoiceAdapter outer,int position) {
		this.outer=outer;
		this.position=position;
	}
	public void onClick(View arg0){
		outer.textView.setText(outer.items[position]);
		AppUtils.dismissQuietly(outer.dialog);
	}
}
