/*
 * Counts a number of seconds down on the handler PlayTimeTracker shares, once a second, passing
 * each count to the listener's onStateChange and, when it reaches zero or below, making a last
 * call with true before stopping. The listener must be a ZenvaRioManager, since tick casts it.
 */
package app.zenvario;

import app.common.util.Logger;

/**
 * 开始前倒计时器，结束后重新请求心跳接口
 */
public class HeartbeatTimer {

    public boolean finished = false;
    public int remainingSeconds = -1;

    public boolean paused = false;
    public TimerListener listener;

    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Logger.log("union_sdk", "beforeStart = " + remainingSeconds + ",listener = " + listener);
            if (remainingSeconds > 0 && listener != null) {
                // Only the tick that sees exactly 3600 passes true; every other counting tick
                // passes false.
                boolean sendBeat = remainingSeconds == 3600;
                ((ZenvaRioManager) listener).onStateChange(sendBeat, remainingSeconds);
                remainingSeconds--;
            }
            // Starting from 2, the calls are (false, 2), (false, 1), then (true, 0) in that same
            // tick; starting from -1, the only call is (true, -1).
            if (remainingSeconds <= 0 &&  listener != null) {
                Logger.log("union_sdk", "beforeStart = 0 倒计时结束，进入可玩阶段，重新请求心跳接口");
                ((ZenvaRioManager) listener).onStateChange(true, remainingSeconds);
                PlayTimeTracker.mainHandler.removeCallbacks(tick);
                finished = true;
            }
            if (!finished) {
                PlayTimeTracker.mainHandler.postDelayed(tick, 1000);
            }
        }
    };

    static class InstanceHolder{
        public static final HeartbeatTimer instance = new HeartbeatTimer();
    }

    public static HeartbeatTimer getInstance() {
        return InstanceHolder.instance;
    }

    public void setRemainingSeconds(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    /**
     * Counts down from the remaining seconds, one tick a second.
     */
    public void start() {
        // Removing a queued tick first keeps repeated starts from running two loops.
        PlayTimeTracker.mainHandler.removeCallbacks(tick);
        paused = false;
        finished = false;
        PlayTimeTracker.mainHandler.post(tick);
    }

    private HeartbeatTimer(){}

    public interface TimerListener {
    }



    public void stop() {
        PlayTimeTracker.mainHandler.removeCallbacks(tick);
        paused = false;
        finished = true;
    }
}
