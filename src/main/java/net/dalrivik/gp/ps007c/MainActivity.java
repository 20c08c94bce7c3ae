/*
 * Activity that passes the saved state to startApp in onCreate, which is final here, and does
 * nothing else.
 */
package net.dalrivik.gp.ps007c;

import android.os.Bundle;

import net.dalrivik.snwbp.snwActivity;

public class MainActivity extends snwActivity {


	@Override/* *Activity.onCreate* */
	public final void
	onCreate(Bundle savedInstanceState) {
		startApp(savedInstanceState);
	}
}
