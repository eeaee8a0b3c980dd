/*
 * Decides which help popup to show, based on timers. Each PopupHelp has a Timer that expires once
 * its duration has passed since registration and each of its rules finds its event last tracked
 * more than a delay ago. Callers record events with trackEvent, poll getPopupHelpToShow, and call
 * dismiss to stop offering a popup until registerTimer rebuilds all timers. The public methods are
 * synchronized on the helper because they share the timer, event and current-popup state.
 */
package eu.fenteno.bookva3.util.popuphint;

import eu.fenteno.bookva3.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PopupHintHelper {
    private static final String TAG = "PopupHintHelper";

    private static final int MAX_POPUPED_LEVEL = 0;
    /**
     * Each rule reads the latest time of its event, so every newly tracked ACTIVITY restarts the 5
     * s wait of noActivityRule.
     */
    private TimerRule noActivityRule = new EventDrivenTimeRule(5000, Event.ACTIVITY);
    private TimerRule noHintRule = new EventDrivenTimeRule(2000, Event.NOHINT);
    private TimerRule startRule = new EventDrivenTimeRule(1000, Event.START);

    private Set<PopupHelp> alreadyShownPopups = new HashSet<PopupHelp>();
    private Map<PopupHelp, Timer> timers = new HashMap<PopupHelp, Timer>();
    private Map<Event, Date> events = new HashMap<Event, Date>();
    private PopupHelp currentShownPopupHelp;
    private Random random = new Random();

    public PopupHintHelper(){
        registerTimer();
    }

    /**
     * Returns null when no timer has expired. The popup already showing keeps being returned while
     * its timer stays expired. Otherwise one expired popup is chosen at random and remembered.
     */
    public synchronized PopupHelp getPopupHelpToShow(){
        List<PopupHelp> expiredTimers = new ArrayList<PopupHelp>();
        for (PopupHelp popupHelp : PopupHelp.values()){
            Timer timer = timers.get(popupHelp);
            if ((timer != null) && (timer.isExpired())){
                expiredTimers.add(popupHelp);
            }
        }

        if (expiredTimers.isEmpty()){
            return null;
        }else{
            if ((currentShownPopupHelp != null) && (expiredTimers.contains(currentShownPopupHelp))){
                return currentShownPopupHelp;
            }else{
                currentShownPopupHelp = expiredTimers.get(random.nextInt(expiredTimers.size()));
                return currentShownPopupHelp;
            }
        }
    }


    public synchronized void registerTimer() {
        timers.clear();
        // The sign hint needs 7 s since registration, START tracked over 1 s ago and no ACTIVITY
        // for 5 s. The done and restart hints need 5 s, no activity for 5 s and NOHINT over 2 s
        // ago.
        addTimer(PopupHelp.SIGN_BUTTON, 7000, startRule, noActivityRule);
        addTimer(PopupHelp.DONE_BUTTON, 5000, noActivityRule, noHintRule);
        addTimer(PopupHelp.RESTART_BUTTON, 5000, noActivityRule, noHintRule);
    }

    /**
     * Removing the timer stops this popup from being offered until registerTimer runs again.
     * Clearing the current popup lets the next poll choose afresh.
     */
    public synchronized void dismiss(PopupHelp popupHelp){
        alreadyShownPopups.add(popupHelp);
        timers.remove(popupHelp);
        currentShownPopupHelp = null;
    }

    public synchronized void trackEvent(Event event){
        events.put(event, new Date());
    }

    private void addTimer(PopupHelp popupHelp, int duration, TimerRule... rules){
        timers.put(popupHelp, new Timer( duration, rules));
    }

    private void clearTimers(PopupHelp ... popupHelps){
        for (PopupHelp popupHelp : popupHelps){
            timers.remove(popupHelp);
        }
    }

    public static enum PopupHelp{
        SIGN_BUTTON(R.string.popuphelp_signbtn),
        DONE_BUTTON(R.string.popuphelp_donebtn),
        RESTART_BUTTON(R.string.popuphelp_restartbtn);

        int resourceId;

        private PopupHelp(int resourceId) {
            this.resourceId = resourceId;
        }
    }

    /**
     * startTime is fixed at construction, so registerTimer restarts every duration from the moment
     * it is called.
     */
    class Timer{
        int duration;
        long startTime;
        TimerRule[] rules;

        private Timer(int duration) {
            this.duration = duration;
            this.startTime = System.currentTimeMillis();
        }

        private Timer(int duration, TimerRule ... rules) {
            this(duration);
            this.rules = rules;
        }

        /**
         * The duration check is strict, so with 5000 ms the timer is expired at 5001 ms but not at
         * exactly 5000. Even past the duration, any incomplete rule keeps it unexpired, and the
         * rules are re-read on every call.
         */
        boolean isExpired(){
            boolean expired = System.currentTimeMillis()-startTime > duration;
            if (expired && rules != null){
                for (TimerRule rule : rules){
                    if (!rule.isRuleCompleted()){
                        return false;
                    }
                }
            }
            return expired;
        }
    }

    class EventDrivenTimeRule implements TimerRule{
        long delay;
        Event event;

        public EventDrivenTimeRule(long delay, Event event) {
            this.delay = delay;
            this.event = event;
        }

        @Override
        public boolean isRuleCompleted() {
            Date lastEvent = events.get(event);
            // Completed only when the event has been tracked and its last occurrence is strictly
            // older than delay.
            return ((lastEvent != null) && (lastEvent.getTime() < System.currentTimeMillis() - delay));
        }
    }

    interface TimerRule{
        boolean isRuleCompleted();
    }

    public static enum Event{
        START, ACTIVITY, NOHINT
    }
}
