/*
 * pause records the calling thread as the one wake interrupts, and the synchronized sleeping flag
 * limits interrupts to the span around Thread.sleep; an early wake simply ends the sleep.
 */
package app.system;

/**
* Sleeps the calling thread and lets another thread wake it early.
*/
public class Sleeper
{
    private boolean sleeping;
    private Thread worker;

    public Sleeper(Thread worker){
        this.worker = worker;
    }
    public void wake(){
        synchronized(this) {
            if (sleeping) worker.interrupt();
        }
    }
    public void pause(int milliseconds){
        worker = Thread.currentThread();
        synchronized(this) { sleeping = true; }
        try { Thread.sleep(milliseconds); } catch(InterruptedException ie){}
        synchronized(this) { sleeping = false; }
    }
}
