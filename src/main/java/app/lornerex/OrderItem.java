/*
 * An immutable record of one order's id, pay date, point amount and server name, all kept as text.
 */
package app.lornerex;

// One paid order as the order records list shows it
public class OrderItem {
    public final String orderId, payDate, point, serverName;

    public OrderItem(String orderId, String payDate, String point, String serverName) {
        this.orderId = orderId;
        this.payDate = payDate;
        this.point = point;
        this.serverName = serverName;
    }
}
