package app.link.source;

import com.google.android.gms.tasks.Task;

/**
 * Supplies a string, either directly or as a task, and accepts listeners for it.
 */
public interface AsyncStringSource
{
	/**
	 * Receives the string once the source delivers it to listeners.
	 */
	interface Listener
	{
		public void onString(final String str);
	}
	
    String getString();
    Task<String> getStringTask();
	void addListener(AsyncStringSource.Listener listener);
}
