/*
 * A linked list that is itself a Runnable and runs its elements in list order.
 */
package app.utils;

import java.util.LinkedList;

public final class RunnableList extends LinkedList<Runnable> implements Runnable
{
	@Override
	public final void run()
	{
		for (final Runnable runnable : this)
			runnable.run();
	}
}
