/**
 * Updates timeLabel with the elapsed time every 250 ms while not paused, and exits once stop is
 * set.
 */
public class counterUpdater implements Runnable {
    MahJongg parent;
    /**
     * The three flags are volatile because this thread reads them while the event and loading
     * threads write them.
     */
    volatile boolean stop;
    volatile boolean paused;
    volatile long starter;

    public counterUpdater(MahJongg parent) {
        this.parent = parent;
        stop = false;
    }

    public void reset() {
        // Moving starter to now makes the next update show 0:00:00.
        starter = System.currentTimeMillis();
        paused = false;
    }

    public void run() {
        reset();
        while (true) {
            if (!paused) {
                // For example, 3725000 ms gives 3725 s, which is 1 hour, then 125 s is 2 minutes,
                // leaving 5 seconds, shown as 1:02:05. Hours are never zero-padded.
                int temp = (int) (System.currentTimeMillis() - starter) / 1000;
                int hours = temp / 3600;
                temp -= hours * 3600;
                int minutes = temp / 60;
                temp -= minutes * 60;
                int seconds = temp;
                String hr = new Integer(hours).toString();
                String min = new Integer(minutes).toString();
                if (minutes < 10)
                    min = "0" + min;
                String sec = new Integer(seconds).toString();
                if (seconds < 10)
                    sec = "0" + sec;
                String output = hr + ":" + min + ":" + sec;
                parent.timeLabel.setText("Time: " + output);
            }

            try {
                // stop is checked after the sleep, so shutdown waits up to 250 ms.
                Thread.sleep(250);
            } catch (Exception e) {
            }
            if (stop)
                break;
        }
    }
}
