/*
 * Timer task that tells the host view's iconUpdateHandler whether its popupWindow is showing:
 * message 1 when it is shown, message 0 when it is absent or hidden.
 */
package app.lornerex;

public class PopupCheckTask extends java.util.TimerTask {
            public final LorneRexView host;
            public PopupCheckTask(LorneRexView v) {
                host = v;
            }
            @Override
            public void run() {
                if(host.popupWindow != null && host.popupWindow.isShowing()){
                    host.iconUpdateHandler.sendEmptyMessage(1);
                }else{
                    host.iconUpdateHandler.sendEmptyMessage(0);
                }
            }
        }
