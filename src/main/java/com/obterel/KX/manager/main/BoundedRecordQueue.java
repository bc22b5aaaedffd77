/*
 * Deque of KeDbRecord items shared with a RedundantDbThread; every method synchronizes on the
 * queue. Producers add at the head with enqueueFirst and consumers take from the tail, which gives
 * first-in first-out order.
 */
package com.obterel.KX.manager.main;

import java.util.LinkedList;

public class BoundedRecordQueue
{
    private static final int MAX_SIZE = 5000;
    private LinkedList<KeDbRecord> items;
    final RedundantDbThread owner;

    public BoundedRecordQueue(RedundantDbThread rdt)
    {
        owner=rdt;
        this.items = new LinkedList<KeDbRecord>();
    }
    
    /**
     * The owner's counter is bumped even when the item is then rejected. At 5000 items the record
     * is dropped and owner.restoring is set, so the overflow message prints only for the first
     * rejection until that flag is cleared elsewhere.
     */
    public synchronized void enqueueFirst(KeDbRecord item){
        owner.incrementCounter();
        
        if (this.items.size() >= MAX_SIZE){
            try{
            if (!owner.restoring){
                System.err.println(" &&&&&  RedundantThread  Queue Full("+MAX_SIZE+") "+item.sql);
            }}catch(Exception e){}
            owner.restoring=true;
            return;
        }
        this.items.addFirst(item);        
        return;
    }
    
    /**
     * Neither checks the limit nor touches the counter, so the queue can grow past 5000 through
     * this path.
     */
    public synchronized void enqueueLast(KeDbRecord item){
        this.items.addLast(item);        
        return;
    }

    /**
     * Like peekLast and peekFirst, this throws NoSuchElementException when the queue is empty;
     * pollLastOrNull is the form that returns null instead.
     */
    public synchronized KeDbRecord removeLastItem()
    {
        return this.items.removeLast();
    }

    public synchronized KeDbRecord peekLast(){
        return this.items.getLast();
    }
    
    public synchronized KeDbRecord peekFirst(){
        return this.items.getFirst();
    }
    //清除items
    public synchronized void clearItems(){
    	this.items.clear();
    }

    public synchronized boolean isEmpty()
    {
        return this.items.isEmpty();
    }

    public synchronized int size()
    {
        return this.items.size();
    }

    public synchronized KeDbRecord pollLastOrNull()
    {
        KeDbRecord result = null;
        if (!this.isEmpty())
            result = this.removeLastItem();
        return result;
    }
}
