// Shim: short library names RecyclerView.a_2 = real RecyclerView.Adapter and RecyclerView.x = real RecyclerView.ViewHolder (served library recyclerview-v7 28.0.0); a real class cannot take new nested classes, so they sit in this holder.
package android.support.v7.widget;

import android.view.View;
import android.view.ViewGroup;

public final class RecyclerViewShim {

    private RecyclerViewShim() {
    }

    /** Short name RecyclerView.a_2 = RecyclerView.Adapter. */
    public abstract static class a_2 extends RecyclerView.Adapter<x> {

        @Override
        public int getItemCount() {
            return a();
        }

        @Override
        public int getItemViewType(int position) {
            return a(position);
        }

        @Override
        public x onCreateViewHolder(ViewGroup parent, int viewType) {
            return a(parent, viewType);
        }

        @Override
        public void onBindViewHolder(x holder, int position) {
            a(holder, position);
        }

        /** getItemCount() */
        public abstract int a();

        /** getItemViewType(int) */
        public abstract int a(int position);

        /** onCreateViewHolder(ViewGroup, int) */
        public abstract x a(ViewGroup parent, int viewType);

        /** onBindViewHolder(ViewHolder, int) */
        public abstract void a(x holder, int position);
    }

    /** Short name RecyclerView.x = RecyclerView.ViewHolder. */
    public static class x extends RecyclerView.ViewHolder {
        /** itemView */
        public final View a;

        public x(View itemView) {
            super(itemView);
            a = itemView;
        }
    }
}
