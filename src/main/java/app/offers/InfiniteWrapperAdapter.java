/*
 * Makes a RecyclerView appear to loop over another adapter's items by reporting a fixed count of
 * 500 and mapping every position onto the wrapped adapter with a modulo. Creation, binding, ids,
 * view types and lifecycle callbacks are all delegated to the wrapped adapter. Observer
 * registrations from outside go straight to the wrapped adapter. The internal observer, registered
 * on this adapter itself, forwards this adapter's own change notifications to the wrapped one with
 * mapped start positions.
 */
package app.offers;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class InfiniteWrapperAdapter extends RecyclerView.Adapter {
    /**
     * Forwards range notifications raised on this adapter to the wrapped adapter, reducing each
     * start position with the modulo. Counts are passed unchanged and moves are dropped.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            wrapped.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            wrapped.notifyItemRangeChanged(toWrappedPosition(positionStart), itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            wrapped.notifyItemRangeChanged(toWrappedPosition(positionStart), itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            wrapped.notifyItemRangeInserted(toWrappedPosition(positionStart), itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            wrapped.notifyItemRangeRemoved(toWrappedPosition(positionStart), itemCount);
        }
    };
    private final RecyclerView.Adapter wrapped;

    public InfiniteWrapperAdapter(RecyclerView.Adapter wrapped) {
        this.wrapped = wrapped;
        // Copies the wrapped adapter's stable-id setting before any observer exists, because
        // setHasStableIds throws IllegalStateException once the adapter has observers.
        super.setHasStableIds(wrapped.hasStableIds());
        // super is used because the override below redirects registrations to the wrapped adapter.
        super.registerAdapterDataObserver(observer);
    }

    // Positions repeat over the items of the wrapped adapter
    private int toWrappedPosition(int position) {
        // Requires a nonzero wrapped count, otherwise the modulo throws ArithmeticException. With
        // 3 items, position 7 maps to 7 % 3 = 1.
        return position % getWrappedItemCount();
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Unregistration goes to the wrapped adapter, pairing with the registerAdapterDataObserver
        // override.
        wrapped.unregisterAdapterDataObserver(observer);
    }

    public int getWrappedItemCount() {
        return wrapped.getItemCount();
    }

    @Override
    public int getItemCount() {
        // Fixed while the wrapped adapter has items, and 0 while it has none. With 3 items, items 0
        // and 1 appear 167 times and item 2 appears 166 times.
        return getWrappedItemCount() == 0 ? 0 : 500;
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(toWrappedPosition(position));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        wrapped.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        wrapped.onBindViewHolder(holder, toWrappedPosition(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        wrapped.onBindViewHolder(holder, toWrappedPosition(position), payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types already come from the wrapped adapter, so its own factory receives them
        // unchanged.
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        wrapped.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return wrapped.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        wrapped.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        wrapped.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        wrapped.onViewRecycled(holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        wrapped.registerAdapterDataObserver(observer);
    }
}
