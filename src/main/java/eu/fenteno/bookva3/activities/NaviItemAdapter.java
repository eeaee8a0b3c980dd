/*
 * RecyclerView adapter that shows one TextView per title, inflated from navi_item. Each bind
 * attaches a click listener that reports the holder's current position to the supplied
 * OnItemClickListener.
 */
package eu.fenteno.bookva3.activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.fenteno.bookva3.R;

/**
 * The items of the navigation drawer; a click on an item is handed to the listener with the
 * item's position.
 */
public class NaviItemAdapter extends RecyclerView.Adapter<NaviItemAdapter.ViewHolder> {

	/**
	 * The array itself is kept, not copied, and the item count follows its length.
	 */
	private final String[] titles;
	private final OnItemClickListener listener;

	public NaviItemAdapter(String[] titles, OnItemClickListener listener) {
		this.titles = titles;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView view = (TextView) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.navi_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		holder.title.setText(titles[position]);
		holder.title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time because the bound position can go stale; it
				// can be NO_POSITION (-1) while adapter updates are pending.
				listener.onClick(view, holder.getAdapterPosition());
			}
		});
	}

	@Override
	public int getItemCount() {
		return titles.length;
	}

	public interface OnItemClickListener {
		void onClick(View view, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;

		ViewHolder(TextView title) {
			super(title);
			this.title = title;
		}
	}
}
