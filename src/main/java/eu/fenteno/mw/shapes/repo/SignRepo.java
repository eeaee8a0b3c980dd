/*
 * Parses sign shape definitions from a properties stream into signs keyed by character code, then
 * serves lookups by code, category, id, text and group. loadFromProperties turns each 'ch.' key
 * into a Sign built from line and arc tokens via parseShape, files it under its code with a
 * category and index, and keeps each code's list sorted; a second pass resolves 'group.' entries
 * against the loaded signs. A static instance is created once from a stream, injected with
 * setInstance, or reloaded, and getInstance() without arguments needs one of these first.
 */
package eu.fenteno.mw.shapes.repo;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Shape;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.L;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignRepo {
    private static final String TAG = "CharRepo";
    private static SignRepo instance;
    private static L LOG = L.getLog(SignRepo.class.getSimpleName());

    /**
     * Finds each '[x,y]' pair of unsigned decimals in a line token, e.g. '[0.5,1]' gives groups
     * '0.5' and '1'.
     */
    private static final Pattern lineSerializerPattern = Pattern.compile("\\[([0-9]*\\.?[0-9]*),([0-9]*\\.?[0-9]*)\\]");
    /**
     * Must match a whole arc token 'A[a,b,c,d;e,f]': the four values before the semicolon form the
     * bounds, the two after go to Arc, and only a, b and f may be negative.
     */
    private static final Pattern arcSerializerPattern = Pattern.compile("A\\[(-?[0-9]*\\.?[0-9]*),(-?[0-9]*\\.?[0-9]*),([0-9]*\\.?[0-9]*),([0-9]*\\.?[0-9]*);([0-9]*\\.?[0-9]*),(-?[0-9]*\\.?[0-9]*)\\]");

    /**
     * Character code to its signs, each list kept sorted so Simple entries precede Main and lower
     * indices come first.
     */
    private Map<Integer, List<CategorizedSign>> repo = new HashMap<Integer, List<CategorizedSign>>();
    /**
     * One list per 'group.' key, in sorted group-name order.
     */
    private List<List<Sign>> groups = new ArrayList<List<Sign>>();


    /**
     * Filled by the first getAllCharShapes call with a non-null flag, then returned as is by later
     * calls with a non-null flag.
     */
    private Sign[] cachedSignList;

    protected SignRepo() {
    }

    /**
     * Throws IllegalStateException until the shared instance has been created or set.
     */
    public static SignRepo getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SignRepo is not initialized!");
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Builds and loads the shared instance on the first call only; later calls return it and leave
     * the given stream unread.
     */
    public static SignRepo getInstance(InputStream properties) {
        if (instance == null) {
            instance = new SignRepo();
            instance.loadFromProperties(properties);
        }
        return instance;
    }

    public static void setInstance(SignRepo repo) {
        instance = repo;
    }

    /**
     * With reload true, an existing instance loads the stream again into its current maps, which
     * are not cleared, so new signs are added to those already present.
     */
    public static  SignRepo getInstance(InputStream properties, boolean reload) {
        if (instance == null) {
            instance = new SignRepo();
            instance.loadFromProperties(properties);
        } else if (reload) {
            instance.loadFromProperties(properties);
        }
        return instance;
    }

    /**
     * The first Main sign is the lowest-index one because each list is sorted; null when the code
     * has none.
     */
    public Sign getCharShapes(int charCode) {
        List<Sign> result = getSignsForCategory(charCode, SignCategory.Main);
        return result.isEmpty()?null:result.get(0);
    }

    public List<Sign> getSignsForCategory(int charCode, SignCategory category) {
        return getSignsForCategory(charCode, category, false);
    }

    /**
     * A null category accepts every sign; with singleMatchPerCode the first match ends the scan,
     * so the result holds at most one sign. Unknown codes give an empty list.
     */
    public List<Sign> getSignsForCategory(int charCode, SignCategory category, boolean singleMatchPerCode) {
        List<Sign> result = new ArrayList<Sign>();
        List<CategorizedSign> signs = repo.get(charCode);
        if (signs != null) {
            for(CategorizedSign s : signs) {
                if (category==null || s.category == category) {
                    result.add(s.sign);
                    if (singleMatchPerCode) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scans every code's list in HashMap order and returns the first sign whose id equals the
     * argument, or null; cost grows with the whole repo.
     */
    public Sign getSignById(String id) {
        Set<Integer> keySet = repo.keySet();
        for(Integer charcode : keySet) {
            List<CategorizedSign> signs = repo.get(charcode);
            for(CategorizedSign sign : signs) {
                if (sign.sign.getId().equals(id)) {
                    return sign.sign;
                }
            }
        }
        return null;
    }

    /**
     * Doesn't care about alternates actually
     */
    public Sign[] getAllCharShapes() {
        return getAllCharShapes(null);
    }

    /**
     * Builds one slot per code in ascending code order, holding the lowest-index Main sign whose
     * arc flag equals withArcs, or any Main sign when it is null; a code with no such sign leaves
     * its slot null. A null flag always rebuilds and never touches the cache.
     */
    public Sign[] getAllCharShapes(Boolean withArcs) {
        if (cachedSignList == null || withArcs == null) {
            Sign[] signs = new Sign[repo.size()];
            ArrayList<Integer> allKeys = new ArrayList<Integer>(repo.keySet());
            Collections.sort(allKeys);
            Iterator<Integer> keys = allKeys.iterator();
            int i = 0;
            while(keys.hasNext()) {
                List<CategorizedSign> list = repo.get(keys.next());
                for(CategorizedSign cs : list) {
                    if (cs.category == SignCategory.Main && (withArcs==null || cs.withArcs==withArcs)) {
                        signs[i] = cs.sign;
                        break;
                    }
                }
                // The slot index advances even when nothing matched, keeping slot i tied to the
                // i-th sorted code.
                i++;
            }
            if (withArcs==null) {
                return signs;
            }
            cachedSignList = signs;
        }
        return cachedSignList;
    }

    /**
     * Per code, takes all Simple signs if any exist, else all Main signs; codes are visited in
     * HashMap order, so the result is not sorted by code.
     */
    public Sign[] getAllSignsSimple() {
        Iterator<Integer> allKeys = new ArrayList<Integer>(repo.keySet()).iterator();
        List<Sign> resultList = new ArrayList<Sign>();
        while(allKeys.hasNext()) {
            List<CategorizedSign> list = repo.get(allKeys.next());
            List<Sign> simpledSigns = new ArrayList<Sign>();
            List<Sign> mainSigns = new ArrayList<Sign>();
            for(CategorizedSign cs : list) {
                if (cs.category == SignCategory.Simple) {
                    simpledSigns.add(cs.sign);
                } else if (cs.category == SignCategory.Main) {
                    mainSigns.add(cs.sign);
                }
            }
            if (!simpledSigns.isEmpty()) {
                resultList.addAll(simpledSigns);
            } else {
                resultList.addAll(mainSigns);
            }
        }
        return resultList.toArray(new Sign[resultList.size()]);
    }

    /**
     * Takes the lowest-index Main sign of each code and sorts them by char code; codes without a
     * Main sign are left out.
     */
    public Sign[] getAllSignsMain() {
        Iterator<Integer> allKeys = new ArrayList<Integer>(repo.keySet()).iterator();
        List<Sign> resultList = new ArrayList<Sign>();
        while(allKeys.hasNext()) {
            List<CategorizedSign> list = repo.get(allKeys.next());
            for(CategorizedSign cs : list) {
                if (cs.category == SignCategory.Main) {
                    resultList.add(cs.sign);
                    break;
                }
            }
        }
        Collections.sort(resultList, new Comparator<Sign>() {
            @Override
            public int compare(Sign s1, Sign s2) {
                return s1.getCharCode() - s2.getCharCode();
            }
        });
        return resultList.toArray(new Sign[resultList.size()]);
    }

    /**
     * Each char is looked up by its int value; a null entry for a char without a Main sign keeps
     * result index i aligned with text index i, e.g. 'A?' gives the sign for 65 then null if 63
     * has none.
     */
    public List<Sign> getMainSignsForText(String text) {
        List<Sign> result = new ArrayList<Sign>();
        for (int i = 0; i < text.length(); i++) {
            List<Sign> signs = getSignsForCategory(text.charAt(i), SignCategory.Main);
            if (!signs.isEmpty()) {
                result.add(signs.get(0));
            } else {
                result.add(null);
            }
        }
        return result;
    }

    /**
     * Makes two passes over the same Properties, sign keys first and group keys second, so a group
     * can name any sign whatever the key order. An IOException from reading is swallowed and
     * leaves the repo unchanged.
     */
    public void loadFromProperties(InputStream is) {
        Properties properties = new Properties();
        try {
            properties.load(is);
            Enumeration<Object> keys = properties.keys();
            while(keys.hasMoreElements()) {
                String propName = (String)keys.nextElement();
                if (propName.startsWith("ch.")) {
                    try {
                        // Keys are 'ch.<code>' with an optional third part, '<n>' for a Main index
                        // or 's<n>' for a Simple index; e.g. 'ch.0x41.s2' gives code 65, Simple,
                        // index 2, and 'ch.65' gives code 65, Main, index 0.
                        String[] tokens = propName.split("\\.");
                        int charNumber;
                        if (tokens[1].startsWith("0x")) {
                            charNumber = Integer.parseInt(tokens[1].substring(2), 16);
                        } else {
                            charNumber = Integer.parseInt(tokens[1]);
                        }
                        // The key without its 'ch.' prefix, such as '0x41.s2', is passed to the
                        // Sign constructor.
                        Sign sign = new Sign(propName.substring(tokens[0].length() + 1));
                        sign.setCharCode(charNumber);
                        List<CategorizedSign> list = repo.get(charNumber);
                        SignCategory category = SignCategory.Main;
                        int idx = 0;
                        // The list is stored before the index and value are parsed, so a key
                        // skipped later by the NumberFormatException catch still leaves its code
                        // mapped, possibly to an empty list.
                        if (list == null) {
                            list = new ArrayList<CategorizedSign>();
                            repo.put(charNumber, list);
                        }
                        if (tokens.length > 2) {
                            if (tokens[2].startsWith("s")) {
                                category = SignCategory.Simple;
                                idx = Integer.parseInt(tokens[2].substring(1));
                            } else {
                                idx = Integer.parseInt(tokens[2]);
                            }
                        }
                        String propValue = properties.getProperty(propName);
                        // Tokens are split on runs of spaces, so a single shape token holds no
                        // spaces, e.g. 'L[0,0][1,1] (A[0,0,1,1;0,90] L[1,0][1,1])'.
                        String[] shapeTokens = propValue.split(" +");
                        CompositeShape compositeShape = null;
                        boolean lastInComposite = false;
                        // A token starting with '(' opens a group and one ending with ')' closes
                        // it; grouped shapes go into one CompositeShape added when closed or when
                        // tokens run out, while an ungrouped shape is wrapped alone. The example
                        // above yields two composites, the second holding the arc and the line.
                        for(int i = 0; i < shapeTokens.length; i++) {
                            String shapeToken = shapeTokens[i];
                            if (shapeToken.startsWith("(")) {
                                compositeShape = new CompositeShape();
                                shapeToken = shapeToken.substring(1);
                            }
                            if (shapeToken.endsWith(")")) {
                                shapeToken = shapeToken.substring(0, shapeToken.length() - 1);
                                lastInComposite = true;
                            }
                            // parseShape throws IllegalArgumentException for unknown types or
                            // malformed tokens; only its NumberFormatException subclass is caught
                            // below, so other parse errors end the whole load.
                            Shape parsedShape = parseShape(shapeToken.trim());
                            if (compositeShape != null) {
                                compositeShape.addShape(parsedShape);
                                if (lastInComposite || i == shapeTokens.length - 1) {
                                    sign.addShape(compositeShape);
                                    compositeShape = null;
                                    lastInComposite = false;
                                }
                            } else {
                                sign.addShape(new CompositeShape(parsedShape));
                            }
                        }
                        // The wrapper reads the shape list for withArcs, so it is made once the
                        // shapes are added.
                        list.add(new CategorizedSign(sign, category, idx));
                        Collections.sort(list);
                    } catch (NumberFormatException e) {
                        // skip keys that are not valid char codes
                    }
                }
            }

            // Group names are collected and sorted so groups are filled in name order, e.g.
            // 'group.b' after 'group.a'.
            keys = properties.keys();
            final String GROUP = "group.";
            List<String> allGroupNames = new ArrayList<String>();
            while(keys.hasMoreElements()) {
                String propName = (String)keys.nextElement();
                if (propName.startsWith(GROUP)) {
                    String groupName = propName.substring(GROUP.length());
                    allGroupNames.add(groupName);
                }
            }
            Collections.sort(allGroupNames);
            for(String groupName : allGroupNames) {
                // Each group value is a comma list of sign ids, trimmed before lookup; unknown ids
                // are logged and left out, and each found sign is tagged with the group name.
                String[] tokens = ((String)properties.get(GROUP + groupName)).split(",");
                List<Sign> signs = new ArrayList<Sign>(tokens.length);
                for(String token : tokens) {
                    Sign sign = getSignById(token.trim());
                    if (sign != null) {
                        signs.add(sign);
                        sign.addGroup(groupName);
                    } else {
                        LOG.e("Can't find sign with id " + token + " for group " + groupName);
                    }
                }
                groups.add(signs);
            }

        } catch (IOException e) {
        }
    }

    public int getTotalCharCount() {
        return repo.size();
    }

    public List<List<Sign>> getGroups() {
        return groups;
    }

    /**
     * Pairs a sign with its category and index and records whether any entry in its shape list is
     * an Arc.
     */
    private class CategorizedSign implements Comparable<CategorizedSign> {
        boolean withArcs = false;

        CategorizedSign(Sign sign, SignCategory category, int idx) {
            this.sign = sign;
            this.category = category;
            this.idx = idx;
            for(ComparableShape s : sign.getShapeList()) {
                if (s instanceof Arc) {
                    withArcs = true;
                    break;
                }
            }
        }
        Sign sign;
        SignCategory category;
        int idx;


        @Override
        public int compareTo(CategorizedSign another) {
            // Orders by category ordinal times 100 plus index, e.g. Simple index 3 gives 3 and
            // Main index 0 gives 100, so Simple sorts first and lower indices lead within a
            // category.
            return (this.category.ordinal() * 100 + this.idx) - (another.category.ordinal() * 100 + another.idx);
        }
    }

    /**
     * Declaration order sets the ordinals used in compareTo: Simple 0, Main 1.
     */
    public enum SignCategory {
        Simple,
        Main
    }

    /**
     * Chooses the parser by the first character, 'L' for a line and 'A' for an arc; an empty
     * string throws from substring.
     */
    public static Shape parseShape(String serialized) {
        serialized = serialized.trim();
        String lineType = serialized.substring(0, 1);
        Shape shape;
        if (lineType.equals("L")) {
            shape = parseLine(serialized);
        } else if (lineType.equals("A")) {
            shape = parseArc(serialized);
        } else {
            throw new IllegalArgumentException("Can't handle shape of this type: " + serialized);
        }
        return shape;
    }

    /**
     * Collects every '[x,y]' pair found anywhere in the token and requires exactly two, passed in
     * order to Line; e.g. 'L[0,0][1,1]' gives points (0,0) and (1,1).
     */
    private static Line parseLine(String serialized) {
        Matcher matcher = lineSerializerPattern.matcher(serialized);
        List<PointF> points = new ArrayList<PointF>();
        if (matcher.find()) {
            do {
                points.add(new PointF(Float.valueOf(matcher.group(1)), Float.valueOf(matcher.group(2))));
            } while (matcher.find());
        } else {
            throw new IllegalArgumentException("Not a line: " + serialized);
        }
        if (points.size() != 2) {
            throw new IllegalArgumentException("Only 2 points are supported: " + points.size() + ", " + serialized);
        }
        return new Line(points.get(0), points.get(1));
    }

    /**
     * Unlike parseLine, the whole token must match; e.g. 'A[0,0,10,10;0,90]' builds bounds from
     * 0,0,10,10 and passes 0 and 90 with them to Arc.
     */
    private static Arc parseArc(String serialized) {
        Matcher matcher = arcSerializerPattern.matcher(serialized);
        if (matcher.matches()) {
            RectF bounds = new RectF(Float.valueOf(matcher.group(1)), Float.valueOf(matcher.group(2)),
                    Float.valueOf(matcher.group(3)), Float.valueOf(matcher.group(4)));
            return new Arc(Float.valueOf(matcher.group(5)), Float.valueOf(matcher.group(6)), bounds);
        } else {
            throw new IllegalArgumentException("Not an arc: " + serialized);
        }
    }

}
