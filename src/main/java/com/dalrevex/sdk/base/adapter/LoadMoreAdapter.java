/*
 * A RecyclerView adapter base that keeps its items in its own list and passes every List operation
 * to that list. While load-more is enabled, it adds one footer row at the end, whose view type is
 * the layout resource id "union_adapter_loading". Binding the footer starts a spinner in the
 * footer's image view. It also asks the LoadMoreImpl listener for more data 500 ms later, on the
 * current thread's looper. The caller reports the outcome through onFinishLoadMore, which stops
 * the spinner and then removes or restores the footer. In a grid, the footer spans the full row.
 * LoadingView owns the spinner drawable and its image view.
 */
package com.dalrevex.sdk.base.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrevex.sdk.base.api.LoadMoreImpl;
import com.dalrevex.sdk.common.utils.Resource;
import com.dalrevex.sdk.ucenter.widget.MaterialProgressDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class LoadMoreAdapter<T> extends BaseAdapter<T> {

    private LoadMoreImpl loadMoreImpl;
    /**
     * One LoadingView serves the footer. It is replaced whenever a footer holder is created, and
     * set to null by disableLoadMore.
     */
    private LoadingView loadingView;
    /**
     * Starts as true, so an empty list still shows the footer as its only row. Binding that row
     * triggers a load at once.
     */
    private boolean enableLoadMore = true;
    /**
     * The List methods below change only this list and never call notify. Callers must notify the
     * adapter themselves.
     */
    private List<T> data = new ArrayList<T>();

    public LoadMoreAdapter(Context context) {
        super(context);
    }

    public void setLoadMoreListener(LoadMoreImpl mLoadMoreListener) {
        this.loadMoreImpl = mLoadMoreListener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view type is the layout id itself, so it can be inflated directly.
        if (viewType == Resource.getLayout(getContext(), "union_adapter_loading")) {
            View view = getInflater().inflate(viewType, viewGroup, false);
            this.loadingView = new LoadingView(getContext(), view);
            return new BaseViewHolder(view);
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    /**
     * The method is final, so subclasses bind their own rows through BaseAdapter's path. Only the
     * footer is handled here.
     */
    public final void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        if (viewHolder.getItemViewType() == Resource.getLayout(getContext(), "union_adapter_loading")) {
            if (this.enableLoadMore) {
                viewHolder.getView(Resource.getId(getContext(), "iv_image_view")).setVisibility(View.VISIBLE);
                // loadingView can be null here after disableLoadMore, when onFinishLoadMore(false)
                // brings the footer back onto an existing holder.
                if (this.loadingView == null) {
                    this.loadingView = new LoadingView(getContext(), viewHolder.getItemView());
                }
                this.loadingView.start();
                // Every bind of the footer schedules another request. Scrolling the footer back
                // into view therefore asks for more again.
                loadMore();
            }
        } else {
            super.onBindViewHolder(viewHolder, position);
        }
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                public int getSpanSize(int position) {
                    // The footer takes every column. With a span count of 3, the footer reports 3
                    // and every other row reports 1.
                    if (getItemViewType(position) == Resource.getLayout(getContext(), "union_adapter_loading")) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
            gridLayoutManager.setSpanCount(gridLayoutManager.getSpanCount());
        }
        super.onAttachedToRecyclerView(recyclerView);
    }

    public int getItemCount() {
        int itemCount = this.size();
        // With 10 items and load-more on, this gives 11. With load-more off, it gives 10.
        return this.enableLoadMore ? itemCount + 1 : itemCount;
    }

    public int getItemViewType(int position) {
        // The footer is only ever the last position. With 10 items, that is position 10.
        if (position == getItemCount() - 1 && this.enableLoadMore) {
            return Resource.getLayout(getContext(), "union_adapter_loading");
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Stops the spinner but keeps the footer and the enabled flag.
     */
    public void hideLoadMore() {
        if (this.loadingView != null) {
            this.loadingView.stop();
        }
    }

    /**
     * last=true stops the spinner and removes the footer for good. false keeps the footer, or
     * re-adds it if it was removed, so the next bind loads again.
     */
    public void onFinishLoadMore(boolean last) {
        if (this.loadingView != null) {
            this.loadingView.stop();
        }
        if (last) {
            if (this.enableLoadMore) {
                // The position is taken before disabling, while the count still includes the
                // footer. With 10 items, position 10 is removed.
                this.notifyItemRemoved(this.getItemCount() - 1);
                this.disableLoadMore();
            }
        } else if (!this.enableLoadMore) {
            // Enabling first makes getItemCount() - 1 point at the new footer. With 10 items,
            // position 10 is inserted.
            this.enableLoadMore();
            this.notifyItemInserted(this.getItemCount() - 1);
        }
    }

    /**
     * Only sets the flag. Any needed notify is up to the caller, as onFinishLoadMore does.
     */
    public void enableLoadMore() {
        this.enableLoadMore = true;
    }

    public void disableLoadMore() {
        this.enableLoadMore = false;
        // Dropping the LoadingView means the next footer bind builds a fresh one for its holder.
        if (this.loadingView != null) {
            this.loadingView.stop();
            this.loadingView = null;
        }
    }

    public void loadMore() {
        if (this.loadMoreImpl != null) {
            // The listener field is read when the runnable runs, 500 ms after the bind. The delay
            // uses the calling thread's looper.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                public void run() {
                    loadMoreImpl.onLoadMore();
                }
            }, 500L);
        }
    }

    /**
     * Stops the spinner and clears both contexts, so the adapter should not be bound again
     * afterwards.
     */
    public void destroy() {
        if (this.loadingView != null) {
            this.loadingView.destroy();
        }
        this.setContext(null);
    }

    public List<T> getData() {
        return data;
    }

    /**
     * Replaces the backing list by reference and does not notify the adapter.
     */
    public void setData(List<T> data) {
        this.data = data;
    }

    @Override
    public void add(int location, T object) {
        data.add(location, object);
    }

    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        return data.addAll(location, collection);
    }

    @Override
    public T remove(int location) {
        return data.remove(location);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return data.removeAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return data.retainAll(collection);
    }

    @Override
    public List<T> subList(int start, int end) {
        return data.subList(start, end);
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public Iterator<T> iterator() {
        return data.iterator();
    }

    @Override
    public void clear() {
        data.clear();
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return data.containsAll(collection);
    }

    @Override
    public ListIterator<T> listIterator() {
        return data.listIterator();
    }

    @Override
    public Object[] toArray() {
        return data.toArray();
    }

    @Override
    public int indexOf(Object object) {
        return data.indexOf(object);
    }

    @Override
    public T set(int location, T object) {
        return data.set(location, object);
    }

    @Override
    public <T1> T1[] toArray(T1[] array) {
        return data.toArray(array);
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        return data.listIterator(location);
    }

    @Override
    public boolean add(T object) {
        return data.add(object);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        // A null collection returns false. The other methods pass their input straight to the
        // list.
        if (collection == null) {
            return false;
        }
        return data.addAll(collection);
    }

    @Override
    public T get(int location) {
        return data.get(location);
    }

    @Override
    public boolean contains(Object object) {
        return data.contains(object);
    }

    @Override
    public int lastIndexOf(Object object) {
        return data.lastIndexOf(object);
    }

    @Override
    public boolean remove(Object object) {
        return data.remove(object);
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        // Stops the spinner when the footer scrolls away. The next bind starts it again.
        if (loadingView != null && holder.getItemViewType() == Resource.getLayout(getContext(), "union_adapter_loading")) {
            loadingView.stop();
        }
        super.onViewDetachedFromWindow(holder);
    }

    private static class LoadingView {
        private View view;
        private MaterialProgressDrawable footerProgress;
        private ImageView ivImageView;
        private Context context;
        private boolean isFinish = false;

        public LoadingView(Context mContext, View loadMoreView) {
            this.context = mContext;
            this.view = loadMoreView;
            // getContext() reads the context field, so the assignment above has to come first.
            this.ivImageView = loadMoreView.findViewById(Resource.getId(getContext(), "iv_image_view"));
        }

        private Context getContext() {
            return this.context;
        }

        /**
         * Built lazily on the first start. It has full alpha, a transparent background and a
         * single color taken from union_theme_red_enable.
         */
        private void initProgressView() {
            this.footerProgress = new MaterialProgressDrawable(getContext(), this.view);
            this.footerProgress.setAlpha(255);
            this.footerProgress.setBackgroundColor(0);
            int color = ContextCompat.getColor(getContext(), Resource.getColor(getContext(), "union_theme_red_enable"));
            this.footerProgress.setColorSchemeColors(color);
        }

        public void start() {
            if (!this.isFinish) {
                if (this.footerProgress == null) {
                    this.initProgressView();
                }
                // A spinner that is already running is left alone, so rebinding does not reset it.
                if (!this.footerProgress.isRunning()) {
                    if (this.ivImageView != null) {
                        this.ivImageView.setImageDrawable(this.footerProgress);
                        this.footerProgress.start();
                    }
                }
            }
        }

        public void stop() {
            // Does nothing until start has built the drawable. Afterwards it also clears the
            // drawable from the image view.
            if (this.footerProgress != null && this.ivImageView != null) {
                this.footerProgress.stop();
                this.ivImageView.setImageDrawable(null);
            }
        }

        public void destroy() {
            this.stop();
            this.context = null;
        }
    }
}
