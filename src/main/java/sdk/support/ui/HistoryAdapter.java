/*
 * Binds a list of HistoryItem values to RecyclerView rows inflated from a layout found by name.
 * Each Holder resolves its four text views by id name once and forwards row clicks, with the
 * adapter position, to the public itemClickListener. The list is the caller's own object, so
 * changes to it show after a notify call.
 */
package sdk.support.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// RecyclerView rows of the customer service history: subject, sort, date and status of each question
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {
    public final Context context;
    /**
     * Held by reference, not copied; refresh and the caller both act on the same list.
     */
    public final List<HistoryItem> items;
    /**
     * Must be set before any row is clicked; Holder calls it without a null check.
     */
    public ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public HistoryAdapter(Context context, List<HistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    // Empties the rows (the list given to the constructor)
    public void refresh() {
        // Clears the caller's list as well, since it is the same object.
        items.clear();
        // Requests a full rebind, because no item range is known.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Layout found by its resource name in the host app's package.
        int layoutId = context.getResources().getIdentifier("historyitem", "layout", context.getPackageName());
        return new Holder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        HistoryItem item = items.get(position);
        holder.subject.setText(item.subject);
        holder.sortName.setText(item.sortName);
        holder.createDate.setText(item.createDate);
        // Shows the status through HistoryItem's code-to-text mapping rather than the raw code.
        holder.status.setText(HistoryItem.statusText(item.status));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Non-static so it can reach the adapter's context and click listener.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public final TextView subject, sortName, createDate, status;

        public Holder(View row) {
            super(row);
            subject = row.findViewById(id("historySubject"));
            sortName = row.findViewById(id("historySort"));
            createDate = row.findViewById(id("historyDate"));
            status = row.findViewById(id("historyStatus"));
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed or the adapter has pending changes, and that value is passed on as is.
            row.setOnClickListener(v -> itemClickListener.onItemClick(v, getAdapterPosition()));
        }

        private int id(String name) {
            return context.getResources().getIdentifier(name, "id", context.getPackageName());
        }
    }
}
