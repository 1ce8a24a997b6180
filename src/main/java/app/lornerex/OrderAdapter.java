/*
 * Feeds a ListView from a list of OrderItem values. Each row is inflated from a layout found by
 * name, or reused, and its four text views are filled by id name from the item at that position.
 */
package app.lornerex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// ListView adapter of the order records: one "orderitem" row per order
public class OrderAdapter extends ArrayAdapter<OrderItem> {

    public OrderAdapter(Context context, List<OrderItem> orders) {
        // Resource 0 works because getView is overridden and inflates its own layout, so
        // ArrayAdapter never uses its default row.
        super(context, 0, orders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        String pkg = context.getPackageName();
        // Reuses the recycled row when the ListView offers one; attachToRoot is false because the
        // ListView attaches rows itself.
        View row = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(context.getResources().getIdentifier("orderitem", "layout", pkg), parent, false);
        OrderItem order = getItem(position);
        setText(row, "orderId", order.orderId);
        setText(row, "orderDate", order.payDate);
        setText(row, "orderPoint", order.point);
        setText(row, "orderServer", order.serverName);
        return row;
    }

    /**
     * Each call resolves the id name anew, once for each field of each bound row.
     */
    private void setText(View row, String idName, String text) {
        Context context = getContext();
        ((TextView) row.findViewById(context.getResources().getIdentifier(idName, "id", context.getPackageName()))).setText(text);
    }
}
