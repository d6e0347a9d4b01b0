// A stand-in for android-spinnerwheel's OnWheelChangedListener (not served by Maven Central).
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
