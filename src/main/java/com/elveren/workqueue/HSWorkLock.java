package com.elveren.workqueue;

/**
 * Thin wrapper over wait/notifyAll; a waiter can wake early, so callers recheck their own state
 * after Lock returns.
 */
public class HSWorkLock {
    private final Object LockObj = new Object();
    public void Lock(long timeOut){
        synchronized (LockObj){
            try{
                // A timeout of 0 waits until notified; an interrupt just returns early.
                LockObj.wait(timeOut);
            }catch (InterruptedException e){

            }
        }
    }
    public void NotifyAll(){
        synchronized (LockObj){
            LockObj.notifyAll();
        }
    }
}
