/*
 * Keeps a once-a-second loop on the main looper that counts elapsed play seconds up and the
 * remaining allowance down, and reports to a listener that must be a ZenvaRioManager for the cast
 * calls. Each tick can fire onBeat on multiples of interval and pass one matching config record to
 * handleEvent. The loop ends when the allowance runs out while status isn't 200, or when the game
 * id check fails. configure sets the allowance and the records the loop reads, start begins the
 * loop, and onPause, onResume and onStop pause, resume and halt it.
 */
package app.zenvario;

import android.os.Handler;
import android.os.Looper;

import app.zenvario.model.ConfigItem;
import app.common.util.Logger;
import app.config.ApiConfig;
import app.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 游玩计时控制器
 */
 public class PlayTimeTracker {
    /**
     * 心跳间隔值
     */
    public int interval;
    public static PlayTimeTracker getInstance() {
        return InstanceHolder.instance;
    }
    public boolean running;
    /**
     * HeartbeatTimer shares this handler, so both loops run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A zero or negative interval ends the loop at once, which also keeps the modulo below
            // from dividing by zero.
            if (interval <= 0) {
                mainHandler.removeCallbacks(tickRunnable);
                finished = true;
                running = false;
                return;
            }
            elapsedSeconds++;
            remainingSeconds--;
            if (elapsedSeconds >= interval) {
                // With interval 30, onBeat fires at 30, 60 and 90 elapsed seconds.
                if (elapsedSeconds % interval == 0 && listener != null) {
                    Logger.log("fcm","currentSecond = "+elapsedSeconds+", interval= "+interval);
                    listener.onBeat(elapsedSeconds);
                }
            }
            ConfigItem item;
            for (int i = 0; i < records.size(); i++){
                item = records.get(i);
                // Records are matched against the count after this tick's decrement, and the break
                // handles at most one record per second.
                if (item != null && item.triggerSeconds == remainingSeconds && listener != null){
                    Logger.log("fcm","倒计时 -->" + remainingSeconds);
                    ((ZenvaRioManager) listener).handleEvent(item);
                    break;
                }
            }
            // With status 200 this branch is skipped, so the count goes negative while the ticks
            // continue.
            if (remainingSeconds <= 0 && listener != null && status != 200){
                Logger.log("fcm","remainingTime = " + remainingSeconds);
                finished = true;
                running = false;
                listener.onBeat(elapsedSeconds);
                mainHandler.removeCallbacks(tickRunnable);
            }
            if (!CommonUtil.isAvailable(ApiConfig.gameId)){
                ((ZenvaRioManager) listener).scheduleTipTask();
                finished = true;
                running = false;
            }
            Logger.log("union_sdk", "currentSecond = " + elapsedSeconds+",remainingTime = "+remainingSeconds);
            if (!finished) {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };
    public int status;
    public int elapsedSeconds;        //累计在线时长
    public boolean finished;
    public Listener listener;         //累计在线心跳回调

    private static class InstanceHolder{
        public static final PlayTimeTracker instance = new PlayTimeTracker();
    }
    public interface Listener {
        void onBeat(int total);
    }

    private PlayTimeTracker(){
        remainingSeconds = -1;
        finished = false;
        elapsedSeconds = 0;
    }

    public List<ConfigItem> records = new ArrayList<>();
    public int remainingSeconds;   //OnlineTime

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Records are appended, so those from earlier calls stay, and a null list adds none.
     */
    public void configure(int timeSpanSeconds, List<ConfigItem> timeRecords) {//剩余时长；按剩余秒数触发的配置
        remainingSeconds = timeSpanSeconds;
        if (timeRecords != null){
            records.addAll(timeRecords);
        }
    }

    /**
     * The interval is updated even when already running. The running flag keeps a second post
     * from starting a parallel tick loop.
     */
    public void start(int interval) {
        finished = false;
        this.interval = interval;
        if (running) {
            return;
        }
        mainHandler.post(tickRunnable);
        running = true;
    }
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The app went to the background: the count holds until onResume.
     */
    public void onPause() {
        mainHandler.removeCallbacks(tickRunnable);
    }

    /**
     * Back in front: a running count goes on.
     */
    public void onResume() {
        if (running && !finished) {
            // Removing first keeps the repost from queuing a second tick.
            mainHandler.removeCallbacks(tickRunnable);
            mainHandler.postDelayed(tickRunnable, 1000);
        }
    }

    /**
     * onStop leaves finished unchanged and resets running, so the next start posts the tick again.
     */
    public void onStop() {
        mainHandler.removeCallbacks(tickRunnable);
        running = false;
    }
}
