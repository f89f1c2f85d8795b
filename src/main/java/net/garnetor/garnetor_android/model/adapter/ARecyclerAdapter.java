/*
 * Generic RecyclerView adapter that shows one list of items using a single prototype
 * RecyclerHolder. The prototype supplies the row layout through resource() and builds real holders
 * through newInstance(). onCreateViewHolder inflates that layout, wraps it in a new holder and
 * calls setupViews() on it. onBindViewHolder calls fill() and then the
 * processHolderAndItemAtIndex() hook that subclasses override. The items list is stored as passed
 * in, not copied.
 */
package net.garnetor.garnetor_android.model.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ARecyclerAdapter<ITEM> extends RecyclerView.Adapter<RecyclerHolder<ITEM>>
{
	public static final String TAG = "net.garnetor.garnetor_android.model.adapter.ARecyclerAdapter";

	protected Context mContext;
	protected List<ITEM> items;
	protected LayoutInflater inflater;
	protected RecyclerHolder<ITEM> holder;
	protected int resource;
	protected int selectedIndex = -1;
	protected int hoverColor;
	protected int normalColor;

	protected LayoutInflater mInflater;

	public ARecyclerAdapter(Context context, List<ITEM> items, RecyclerHolder<ITEM> holder)
	{
		mContext = context;
		// The layout id is read once here, so every row of this adapter uses the same layout.
		resource = holder.resource();
		this.items = items;
		this.holder = holder;
		inflater = LayoutInflater.from(context);
		hoverColor = context.getResources().getColor(android.R.color.darker_gray);
		normalColor = context.getResources().getColor(android.R.color.primary_text_dark);

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public RecyclerHolder<ITEM> onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Passing parent with attachToRoot false lets the layout params resolve against the
		// RecyclerView while leaving it to attach the view itself.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(resource, parent, false);

		RecyclerHolder<ITEM> holder = this.holder.newInstance(view);
		holder.setupViews(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerHolder<ITEM> holder, final int position)
	{
		final ITEM item = items.get(position);

		// A null entry is skipped, so neither fill() nor the hook runs for that position.
		if (item == null) return;

		holder.fill(item);

		processHolderAndItemAtIndex(holder, item, holder.itemView, position);
	}

	/**
	 * Extension point run after fill() for every non-null item; the base version does nothing.
	 */
	public void processHolderAndItemAtIndex(final RecyclerHolder<ITEM> holder, ITEM item, View rowView,
											int position)
	{}

	@Override
	public int getItemCount()
	{
		return items.size();
	}
}
