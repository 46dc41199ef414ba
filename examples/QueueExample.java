/*
 * Runs a two-worker queue named "example": it posts two command works, two delayed works and one
 * delayed work that loops forever under a 1500 ms timeout, waits three seconds, then calls
 * ForceStopAll. Each work prints the milliseconds elapsed since START, so the output shows when
 * each one actually ran.
 */
import com.elveren.workqueue.HSWorkQueue;

/** Posts command, delayed and overrunning works to a queue of two workers, then stops it. */
public class QueueExample {
    static final long START = System.currentTimeMillis();

    static Runnable print(String line) {
        // The time is read when the returned Runnable runs, not when print is called, so a line's
        // stamp is its work's run time.
        return () -> System.out.printf("%5d ms  %s%n", System.currentTimeMillis() - START, line);
    }

    public static void main(String[] args) throws InterruptedException {
        HSWorkQueue queue = HSWorkQueue.getInstance(2, "example");
        queue.PostCommandWork("command 1", print("command 1"));
        queue.PostCommandWork("command 2", print("command 2"));
        queue.PostDelayWork("delay 800", print("delay 800"), 800);
        queue.PostDelayWork("delay 400", print("delay 400"), 400);
        queue.PostDelayWork("overrun", () -> {
            print("overrun starts, timeout 1500 ms").run();
            try {
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                print("overrun abandoned").run();
            }
        }, 100, 1500);
        // 3000 ms is longer than the 800 ms delay and longer than the overrun's 100 ms delay plus
        // its 1500 ms timeout (1600 ms).
        Thread.sleep(3000);
        queue.ForceStopAll();
        print("stopped").run();
    }
}
