/*
 * Sorts every sign into a SignUse state (disabled, completed, open, fresh-opened or closed) using
 * the paid flag, the feature switches and the stored level progress, then picks practice signs
 * from those states. init fills signUses so that it runs parallel to allSigns and also records
 * lastOpenSign. reload rebuilds both after progress changes. getNextSign and getNextRandomSigns
 * filter through getPossibleNextSigns and widen the filter step by step when too few signs match.
 * Every selection method reads signUses, so init must have run first, which the constructor
 * guarantees.
 */
package eu.fenteno.bookva3.util;

import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.bookva3.signselection.SignSelectionEnabled;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.Sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class SignSelectionEnabledRule implements SignSelectionEnabled{
    // Log tags are limited to 23 characters
    private static final String TAG = SignSelectionEnabledRule.class.getSimpleName().substring(0, 23);
    private Random random = new Random();
    /**
     * signUses[i] holds the state of allSigns[i]. init replaces the whole array each time it runs.
     */
    private SignUse[] signUses;
    private Sign[] allSigns;
    private BookvaProperties properties;
    private boolean paid;
    /**
     * Set by init only for a sign it marks OPEN or FRESHOPENED, so it ends as the last such sign
     * in array order. Completed signs never set it.
     */
    private Sign lastOpenSign;

    public SignSelectionEnabledRule(Sign[] allSigns, BookvaProperties properties, boolean paid) {
        this.allSigns = allSigns;
        this.properties = properties;
        this.paid = paid;
        init();
    }

    @Override
    public void reload() {
        init();
    }

    /**
     * Signs are classified in array order, and each decision may look back at entries already
     * filled. The order of allSigns is therefore the unlock order.
     */
    private void init() {
        signUses = new SignUse[allSigns.length];
        // Counts the enabled signs seen so far, completed ones included. The
        // ALL_ENABLED_SIGNS_OPEN path skips the increment.
        int enabled = 0;
        for (int i=0; i< allSigns.length; i++){
            Sign s = allSigns[i];
            if (isSelectionEnabled(s)){
                if (Features.i().ALL_ENABLED_SIGNS_OPEN){
                    signUses[i] = SignUse.OPEN;
                    continue;
                }
                if (isLevelCompleted(s)){
                    signUses[i] = SignUse.COMPLETED;
                }else{
                    // Only the first enabled sign, if it is not completed, starts OPEN. Every
                    // later one starts CLOSED and may be raised below.
                    SignUse signUse = (enabled == 0) ? SignUse.OPEN : SignUse.CLOSED;
                    if (!signUse.open){
                        // Nearest earlier sign that is not disabled. The array is filled in order,
                        // so this index is always already classified.
                        int lastIdx = getLastEnabledIdx(i-1);
                        if (lastIdx !=-1){
                            // Here enabled is 1 or 2, so only the second and third enabled signs
                            // can open this way: a sign opens as soon as its predecessor has been
                            // tried once. For example, if sign A has 1 try, sign B becomes OPEN
                            // even though B itself is untried.
                            if (enabled < 3){
                                LevelProgress levelProgrLast = properties.getLevelProgress(allSigns[lastIdx].getCharCode());
                                if (levelProgrLast.getTotalTries() > 0){
                                    signUse = SignUse.OPEN;
                                }
                            }
                            if (!signUse.open){
                                LevelProgress levelProgress = properties.getLevelProgress(s.getCharCode());
                                // An untried sign right after a completed one becomes FRESHOPENED.
                                // A sign that already has tries becomes OPEN whatever its
                                // predecessor's state. Otherwise it stays CLOSED.
                                if (signUses[lastIdx] == SignUse.COMPLETED && levelProgress.getTotalTries() == 0){
                                    signUse = SignUse.FRESHOPENED;
                                }else if (levelProgress.getTotalTries() > 0){
                                    signUse = SignUse.OPEN;
                                }
                            }
                        }
                    }
                    signUses[i] = signUse;
                    if (signUse.open){
                        lastOpenSign = s;
                    }
                }
                enabled++;
            }else{
                signUses[i] = SignUse.DISABLED;
            }
            Log.d(TAG,"Sign use: " + allSigns[i].getCharCode() +": " +signUses[i]);
        }

        Log.d(TAG, "Last open sign: " + lastOpenSign);
    }

    /**
     * Scans backwards from fromIdx and returns -1 when every earlier entry is DISABLED.
     */
    private int getLastEnabledIdx(int fromIdx) {
        for (int i=fromIdx; i>=0; i--){
            if (signUses[i]!=SignUse.DISABLED){
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isSelectionEnabled(Sign sign) {
        return (!sign.isGroup(Module.PAID_GROUP)) || paid;
    }


    @Override
    public List<Sign> getNextRandomSigns(int[] charProgram, int number) {
        List<Sign> possibleNextSigns = getPossibleNextSigns(charProgram, SignUse.OPEN, SignUse.COMPLETED, SignUse.FRESHOPENED);
        if (possibleNextSigns.size() < number){
            Log.d(TAG,"Get all open without program");
            possibleNextSigns = getPossibleNextSigns(null, SignUse.OPEN, SignUse.COMPLETED, SignUse.FRESHOPENED);
        }
        if (possibleNextSigns.size() < number){
            Log.d(TAG,"Get all not disabled");
            possibleNextSigns = getPossibleNextSigns(charProgram, SignUse.OPEN, SignUse.COMPLETED, SignUse.FRESHOPENED, SignUse.CLOSED);
        }
        if (possibleNextSigns.size() < number){
            Log.d(TAG,"Get all not disabled without program");
            possibleNextSigns = getPossibleNextSigns(null, SignUse.OPEN, SignUse.COMPLETED, SignUse.FRESHOPENED, SignUse.CLOSED);
        }
        if (possibleNextSigns.size() < number){
            Log.d(TAG,"Get all signed");
            possibleNextSigns = getAllSigns();
        }

        // Random removals trim the list to exactly number signs and keep the survivors in array
        // order. In the example above, two removals leave 3.
        while(possibleNextSigns.size() > number){
            possibleNextSigns.remove(random.nextInt(possibleNextSigns.size()));
        }

        return possibleNextSigns;
    }

    @Override
    public Sign getNextSign(int[] charProgram) {
        Sign result;
        if ((lastOpenSign != null) && (charProgram!=null) && !isInProgram(charProgram, lastOpenSign)){
            Log.d(TAG,"Return the last open sign: " + lastOpenSign );
            result = lastOpenSign;
        }else{
            List<Sign> possibleNextSigns = getPossibleNextSigns(charProgram, SignUse.FRESHOPENED);
            if (!possibleNextSigns.isEmpty()){
                result = possibleNextSigns.get(0);
                return result;
            }
            Log.d(TAG,"No fresh open signs outside the char program found");
            possibleNextSigns = getPossibleNextSigns(charProgram, SignUse.OPEN);
            // Fewer than three OPEN signs counts as too few, so that the random pick below has
            // three to choose from.
            if (possibleNextSigns.isEmpty() || (possibleNextSigns.size()<3)){
                Log.d(TAG,"No open signs outside the char program found");
                possibleNextSigns = getPossibleNextSigns(null, SignUse.OPEN);
            }
            if (possibleNextSigns.isEmpty() || (possibleNextSigns.size()<3)){
                Log.d(TAG,"No OPEN or only several signs found");
                possibleNextSigns = getPossibleNextSigns(null, SignUse.OPEN, SignUse.COMPLETED);
            }
            if (possibleNextSigns.isEmpty()){
                Log.w(TAG,"No open or completed signs found!");
                result = allSigns[0];
            }else{
                Collections.sort(possibleNextSigns, new Comparator<Sign>() {
                    @Override
                    public int compare(Sign o1, Sign o2) {
                        // Signs with at most 3 tries sort before signs with more tries. Within the
                        // same group, a lower average success sorts first. For example, 2 tries at
                        // 90% comes before 10 tries at 20%. Math.signum turns the difference into
                        // -1, 0 or 1.
                        LevelProgress l1 = properties.getLevelProgress(o1.getCharCode());
                        LevelProgress l2 = properties.getLevelProgress(o2.getCharCode());
                        if ((l1.getTotalTries()<=3) && (l2.getTotalTries()>3)) return -1;
                        if ((l2.getTotalTries()<=3) && (l1.getTotalTries()>3)) return 1;

                        double avgSuccessPercent1 = (l1 != null) ? l1.getAvgSuccessPercent() : 0;
                        double avgSuccessPercent2 = (l2 != null) ? l2.getAvgSuccessPercent() : 0;
                        double signum = Math.signum(avgSuccessPercent1-avgSuccessPercent2);
                        return (int) signum;
                    }
                });
                Log.d(TAG,"Return one of the most bad sign from open");
                // The index is drawn over the three weakest at the front of the sorted list, the
                // pool size the widening above keeps for some randomness.
                int idx = random.nextInt(Math.min(3, possibleNextSigns.size()));
                Log.d(TAG,"Return " + idx + " from total " + possibleNextSigns.size());
                result = possibleNextSigns.get(idx);
            }
        }
        Log.d(TAG,"getNextSign :" + result);
        return result;
    }

    /**
     * Keeps signs whose use matches any of uses and, when charProgram is non-null, excludes those
     * whose char code is in it. Order follows allSigns. A fresh list is returned each time, which
     * getNextRandomSigns then shrinks in place.
     */
    private List<Sign> getPossibleNextSigns(int[] charProgram, SignUse... uses) {
        List<Sign> possibleNextSigns = new ArrayList<Sign>(allSigns.length);
        for (int j=0; j<allSigns.length; j++) {
            Sign sign = allSigns[j];
            SignUse signUse = signUses[j];
            boolean found = false;
            for (SignUse use : uses) {
                if (signUse == use){
                    found = true;
                    break;
                }
            }
            if (found && ((charProgram==null) || (!isInProgram(charProgram, sign)))){
                possibleNextSigns.add(sign);
            }
        }
        return possibleNextSigns;
    }

    /**
     * Linear match on char code. Any entry equal to the sign's code counts.
     */
    private boolean isInProgram(int[] charProgram, Sign sign) {
        for (int i=0; i<charProgram.length; i++){
            if (charProgram[i] == sign.getCharCode()){
                return true;
            }
        }
        return false;
    }

    private List<Sign> getAllSigns() {
        List<Sign> allSignsList = new ArrayList<Sign>(allSigns.length);
        for (int i=0; i<allSigns.length; i++){
            allSignsList.add(allSigns[i]);
        }
        return allSignsList;
    }

    /**
     * Completed means more than 2 tries and an average above 70 percent. For example, 3 tries at
     * 71 is completed, but 2 tries at 100 is not. The ALL_SIGNS_ACCESSIBLE switch makes every sign
     * completed.
     */
    public boolean isLevelCompleted(Sign sign) {
        if (Features.i().ALL_SIGNS_ACCESSIBLE){
            return true;
        }

        LevelProgress levelProgress = properties.getLevelProgress(sign.getCharCode());
        return ((levelProgress != null) && (levelProgress.getTotalTries() > 2) && (levelProgress.getAvgSuccessPercent() > 70));
    }

    @Override
    public SignUse getUse(Sign sign) {
        for (int i=0; i<allSigns.length; i++){
            if (sign.getCharCode() == allSigns[i].getCharCode()){
                return signUses[i];
            }
        }
        return null;
    }

    @Override
    public Sign getLastOpenSign() {
        return lastOpenSign;
    }


    @Override
    public Sign getNextSign(int[] charProgram, SignUse signUse) {
        List<Sign> result = getPossibleNextSigns(charProgram, signUse);
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public int getOpenLevelsCount() {
        int c=0;
        for (SignUse su : signUses){
            if (su.open){
                c++;
            }
        }
        return c;
    }

    /**
     * The open flag marks the states that count as playable: OPEN, COMPLETED and FRESHOPENED.
     */
    public enum SignUse{
        OPEN(true), COMPLETED(true), CLOSED(false), DISABLED(false), FRESHOPENED(true);
        boolean open;

        private SignUse(boolean open) {
            this.open = open;
        }

        public boolean isOpen() {
            return open;
        }
    }
}
