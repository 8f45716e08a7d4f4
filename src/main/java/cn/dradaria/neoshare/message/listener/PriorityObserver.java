/*
 * Wraps a MessageListener with a bit mask and a priority. notifyFlag and notifyMessage forward to
 * the listener only when the flag shares a bit with the mask and a listener is set. Instances sort
 * by priority through compareTo.
 */
package cn.dradaria.neoshare.message.listener;

import cn.dradaria.neoshare.message.model.NeoMessage;

public class PriorityObserver implements Comparable{

    public static int LEVEL_LOW = 0;
    public static int LEVEL_MID = 1;
    public static int LEVEL_HIGH = 2;
    
    /** priority mask */
    private long mask = 0;
    /** priority */
    private int priority = 0;
    
    private MessageListener listener = null;
    
    @Override
    public int compareTo(Object another) {
        // Any argument that is not a PriorityObserver throws ClassCastException; an ascending sort
        // puts lower priorities first.
        return this.comparePriority((PriorityObserver)another);
    }
    
    public PriorityObserver(long mask, int priority) {
        this.mask = mask;
        this.priority = priority;
    }
    
    public int comparePriority(PriorityObserver another) {
        if (this.priority > another.priority) {
            return 1;
        } else if (this.priority < another.priority) {
            return -1;
        } else {
            return 0;
        }
    }
    
    public void notifyFlag(long flag) {
        // For example, mask 5 and flag 4 share a bit, so the flag is forwarded, while flag 2 gives
        // 0 and is dropped.
        if ((mask&flag) != 0 && listener != null) {
            listener.onFlagChanged(flag);
        }
    }
    
    public void notifyMessage(long flag, NeoMessage message) {
        if ((mask&flag) != 0 && listener != null) {
            listener.onMessageFlagChanged(flag, message);
        }
    }
    
    public void setListener(MessageListener listener){
        this.listener = listener;
    }
    
    public void clearListener () {
        this.listener = null;
    }
    
    
}
