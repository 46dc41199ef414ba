package com.elveren.workqueue;

/**
 * Thin wrapper over wait/notifyAll; a waiter can wake early, so callers recheck their own state
 * after Lock returns. A NotifyAll that finds no waiter is kept, so the next Lock returns at once.
 */
public class HSWorkLock {
    private final Object LockObj = new Object();
    private boolean Notified;
    public void Lock(long timeOut){
        synchronized (LockObj){
            try{
                // A timeout of 0 waits until notified; an interrupt just returns early.
                if(!Notified){
                    LockObj.wait(timeOut);
                }
            }catch (InterruptedException e){

            }
            Notified = false;
        }
    }
    public void NotifyAll(){
        synchronized (LockObj){
            Notified = true;
            LockObj.notifyAll();
        }
    }
}
