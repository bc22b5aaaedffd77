/*
 * Parses request parameters into a map that keeps one string per key, either by URL-decoding a
 * query string with Jetty's UrlEncoded or by splitting a raw backslash-separated string, and turns
 * the map back into backslash-separated key=value text. Every constructor ends in load or
 * loadFrom, which copy one value per key into this map. merge fills gaps in one map from another.
 * toEncodedString and toGroupedString end their output with a backslash and return null when no
 * entry qualifies, and toGroupedString first expands group names through
 * DeviceBase2.ALLOWED_PROPERTY_MAP.
 */
package app.manager.facade;

import encoding.EscapingSplitter;
import encoding.StringUtils2;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.PropertyMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

public class QueryParams extends HashMap<String, String> {

    private static final long serialVersionUID = -3218736067261477697L;

    /**
     * Goes between entries and after the last one in toEncodedString and toGroupedString; the
     * parsers split on the regex "\\\\", which matches this single backslash.
     */
    public static final char SEPARATOR = '\\';

    public QueryParams(){

    }

    /**
     * Delegates with decode set to true, so a string such as "a=1&b=x%20y" is form-decoded as
     * UTF-8.
     */
    public QueryParams(String query) {
        this(query,  true);
    }

    /**
     * Adds to whatever the map already holds and never clears it, so a key that is already present
     * has its value replaced by the newly parsed one.
     */
    public void load(String query, boolean decode){
        MultiMap<String> map = new MultiMap<>();
        if (decode){
            UrlEncoded.decodeTo(query, map, "UTF-8");
        } else {
            if (query != null){
                // Splits on each single backslash with no escape handling, so "a=1\b=2" becomes
                // the lines "a=1" and "b=2" for parseLines.
                String[] lines = query.split("\\\\");
                StringUtils2.parseLines(lines, map);
            }
        }
        loadFrom(map);
    }

    public QueryParams(String query, boolean decode) {
        this.load(query, decode);
    }

    public QueryParams(MultiMap<String> map){
        this.loadFrom(map);
    }
    public QueryParams(MultivaluedMap<String, String> map){
        // Keeps only the first value of each key and skips keys whose value list is empty, so
        // a=[1,2] and b=[] give the single entry a=1.
        for (Entry<String, List<String>> entry : map.entrySet()){
            List<String> values = entry.getValue();
            if (values.size() > 0){
                this.put(entry.getKey(), values.get(0));
            }
        }
    }

    /**
     * Copies the first value of each non-null entry, cast to String, overwriting any value this map already holds
     * under the same key.
     */
    private void loadFrom(MultiMap<String> map){
        Iterator<Entry<String, Object>> iterator = map.entrySet().iterator();
        Entry<String, Object> e;
        while (iterator.hasNext()){
            e = iterator.next();
            if (e.getValue() != null){
                this.put(e.getKey(), (String) map.getValue(e.getKey(), 0));
            }
        }
    }

    /**
     * Changes params1 in place and returns it, and leaves params2 alone; keys already in params1
     * win, so {a=1} merged with {a=2,b=3} becomes {a=1,b=3}.
     */
    public static QueryParams merge(QueryParams params1, QueryParams params2){
        Entry<String, String> entry;
        String key;
        Iterator<Entry<String, String>> iterator = params2.entrySet().iterator();
        while(iterator.hasNext()){
            entry = iterator.next();
            key = entry.getKey();
            if (!params1.containsKey(key)){
                params1.put(key, entry.getValue());
            }
        }
        return params1;
    }

    /**
     * Entries come out in HashMap iteration order, not insertion order, with no trailing separator
     * and no escaping; {a=1,b=2} can come out as "a=1\b=2".
     */
    public String toQueryString(){
        StringBuilder sb = new StringBuilder();
        Entry<String, String> entry;
        String key;
        Iterator<Entry<String, String>> iterator = this.entrySet().iterator();
        while(iterator.hasNext()){
            entry = iterator.next();
            key = entry.getKey();
            if (sb.length() > 0){
                sb.append("\\");
            }
            sb.append(String.format("%s=%s", key, entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * 
     * @param mapper optional mapper applied to each key; may be null
     * @return properties string separated and terminated by backslash, or null if empty
     */
    public String toEncodedString(PropertyMapper mapper){
        // Stays null until the first entry is kept, which is how an empty result reaches the
        // caller as null instead of "".
        String result = null;
        Entry<String, String> entry;
        String key;
        String prefix;
        EscapingSplitter splitter = null;
        Iterator<Entry<String, String>> iterator = this.entrySet().iterator();
        while(iterator.hasNext()){
            entry = iterator.next();
            key = entry.getKey();
            if (key != null){
                if (mapper != null){
                    // The mapper can return null for a key, and the null check below then leaves
                    // that entry out of the output.
                    key = mapper.findName(key);
                }
                if (key != null){
                    if (result == null){
                        prefix = "";
                    } else {
                        prefix = result + QueryParams.SEPARATOR;
                    }
                    if (splitter != null){
                        result = prefix + splitter.escape(key) + "=" + splitter.escape(entry.getValue());
                    } else {
                        result = prefix + key + "=" + entry.getValue();
                    }
                }
                
            }
        }
        // Adds the trailing separator only when something was written, so {a=1} gives "a=1\".
        if (result != null){
            result = result + QueryParams.SEPARATOR;
        }
        return result;
    }

    /** toEncodedString as UTF-8 bytes, or null when no entry qualifies. */
    public byte[] toEncodedBytes(PropertyMapper mapper){
        String result = this.toEncodedString(mapper);
        return result == null ? null : StringUtils2.stringToBytes(result);
    }

    /**
     * Expands group names ("G_" entries) into their property names and
     * returns the matching properties separated and terminated by backslash.
     */
    public String toGroupedString(String groupNames){
        // A null argument or exactly "G_all" returns every entry, unmapped, through
        // toEncodedString.
        if (groupNames == null || groupNames.equals("G_all")) {
            return this.toEncodedString(null);
        }
        String[] groups = groupNames.split("\\\\");
        List<String> names = new ArrayList<>(); 
        String[] supported_names;
        for (int i=0; i < groups.length; i++){
            if (groups[i] != null){
                // The lookup key is the name upper-cased, so "G_video" looks up "G_VIDEO"; a name
                // with no group entry is kept in its given case as a plain property name, and
                // names listed twice stay twice.
                supported_names = DeviceBase2.ALLOWED_PROPERTY_MAP.get(groups[i].toUpperCase());
                if (supported_names == null){
                    names.add(groups[i]);
                } else {
                    names.addAll(Arrays.asList(supported_names));
                }
            }
        }
        String result = null;
        String value;
        String prefix;
        for (String name : names){
            // Names with no value in this map are skipped, so a group whose properties are all
            // absent adds nothing, and the method can return null.
            value = this.get(name);
            if (value != null){
                if (result == null){
                    prefix = "";
                } else {
                    prefix = result + QueryParams.SEPARATOR;
                }
                result = prefix + name + "=" + value;
            }
        }
        if (result != null){
            result = result + QueryParams.SEPARATOR;
        }
        return result;
    }
}
