/*
 * An immutable row of the customer service history, holding its status as a raw code string and
 * mapping that code to display text.
 */
package sdk.support.ui;

// One customer service question as the history list shows it
public class HistoryItem {
    public final String createDate, sortName, subject, status;

    public HistoryItem(String createDate, String sortName, String subject, String status) {
        this.createDate = createDate;
        this.sortName = sortName;
        this.subject = subject;
        this.status = status;
    }

    // The words shown for a question's status: "0" is still open, any other has been answered
    public static String statusText(String status) {
        // A null status is not "0", so it reads as answered.
        return "0".equals(status) ? "處理中" : "已回覆";
    }
}
