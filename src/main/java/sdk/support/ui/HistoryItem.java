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
}
