/*
 * Declares the contract for a component that holds a list of items, reports readiness and running
 * state, and reacts to lifecycle and dialog-finished events.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.util.List;

public interface DialogCallback {

	void start();
	void refresh();
	void stop();
	void pause();
	void close();
	void clear();
	void setItems(List items);
	void setVisible(boolean show);
	List getItems();
	boolean isReady();
	void add(Object item);
	void onFinished(boolean addAction, DialogInterface dialog);


	void setRunning(boolean result);
}
