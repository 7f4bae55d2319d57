/*
 * Thread base with stop and pause flags and a Handler for subclasses. Continue clears pause and
 * wakes one thread waiting on this object, which is why it holds the monitor to call notify.
 */
package com.fennolor.tools;

import android.os.Handler;

public	class BaseThread extends Thread {

    protected Handler mHandler;
    protected boolean stop=false;
    protected boolean pause=false;

    public void Stop(){
        stop=true;
    }

    public void Pause(){
        pause=true;
    }

    public synchronized void Continue(){
        pause=false;
        this.notify();
    }

    public void setHandler(Handler handler){
        mHandler=handler;
    }
}
