/*
 * Base holder for ARecyclerAdapter: one instance acts as a prototype that names its layout and
 * creates, wires and fills real holders.
 */
package net.garnetor.garnetor_android.model.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RecyclerHolder<T> extends RecyclerView.ViewHolder
{
	public RecyclerHolder(View v)
	{
		super(v);
	}

	public abstract void setupViews(View view);

	public abstract RecyclerHolder<T> newInstance(View view);

	public abstract void fill(T item);

	public abstract int resource();
}
