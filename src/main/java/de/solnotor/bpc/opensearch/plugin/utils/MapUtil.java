/*
 * Builds String-keyed maps from alternating arguments and reads typed values out of loosely typed
 * maps, such as those parsed from JSON. Each getValueAs method returns the caller's default when
 * the map, the key or the stored value is null. Otherwise it tries a direct cast and, where the
 * stored type differs, a conversion from String (and for long, also from Integer). When neither
 * works, it falls back to the default. No method here modifies the map it reads.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapUtil {

    public static Map<String, Object> mapOf(Object... keyValuePairs) throws IllegalArgumentException{
        // Example: mapOf("a", 1, "b", null) gives {a=1, b=null}, while three arguments throw. A
        // repeated key overwrites the earlier value because put replaces it.
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("keyValuePairs must be given as pairs of 2");
        }

        Map<String, Object> result = new HashMap<>();
        for(int i=0; i<keyValuePairs.length; i+=2) {
            Object key = keyValuePairs[i];
            Object value = keyValuePairs[i+1];
            if (!(key instanceof String)) {
                throw new IllegalArgumentException("Keys must be of type String");
            }
            result.put((String)key, value);
        }
        return result;
    }

    public static Map<String, Object> getEntriesWithKeyPrefix(Map<String, Object> map, String keyPrefix) {
        Map<String, Object> result = new HashMap<>();

        // This is a case-sensitive startsWith match. A null map throws, and an empty prefix copies
        // every entry.
        for (Map.Entry<String, Object> stringObjectEntry : map.entrySet()) {
            if (stringObjectEntry.getKey().startsWith(keyPrefix)) {
                result.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
        }

        return result;
    }

    public static int getValueAsInt(Map dataMap, String key, int defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        try{
            // Casting an Object to int works only for an Integer. A Long such as 5L or a Double
            // fails the cast and returns the default, because only Strings get a second attempt.
            // Example: "42" gives 42 and "4x" gives defaultValue.
            return (int)value;
        }catch (Exception e){

            if(value instanceof String) {
                try{
                    return Integer.parseInt((String) value);
                }catch (Exception e2){}
            }

            return defaultValue;
        }
    }

    public static Integer getValueAsInteger(Map dataMap, String key, Integer defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        try{
            // The rules are the same as in getValueAsInt, but a null default can come back, so
            // callers must handle null.
            return (Integer)value;
        }catch (Exception e){

            if(value instanceof String) {
                try{
                    return Integer.parseInt((String) value);
                }catch (Exception e2){}
            }

            return defaultValue;
        }
    }

    public static long getValueAsLong(Map dataMap, String key, long defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        try{
            // Casting an Object to long needs a Long, so a JSON number parsed as Integer throws
            // here. The Integer branch below rescues it; for example, 7 stored as an Integer
            // returns 7L.
            return (long)value;
        }catch (Exception e){

            if(value instanceof String) {
                try{
                    return Long.parseLong((String) value);
                }catch (Exception e2){}
            }
            if(value instanceof Integer) {
                return Long.valueOf((int)value);
            }

            return defaultValue;
        }
    }

    public static boolean getValueAsBoolean(Map dataMap, String key, boolean defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        try{
            return (boolean)value;
        }catch (Exception e){

            if(value instanceof String) {
                try{
                    // Boolean.parseBoolean never throws, so any String decides the result. "TRUE"
                    // gives true, and "yes" gives false rather than the default.
                    return Boolean.parseBoolean((String) value);
                }catch (Exception e2){}
            }

            return defaultValue;
        }
    }

    public static String getValueAsString(Map dataMap, String key, String defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        try{
            // A String is returned as it is. Any other type fails the cast and is converted with
            // String.valueOf; for example, Integer 5 becomes "5".
            return (String) dataMap.get(key);
        }catch (Exception e){
            try {
                return String.valueOf(value);
            }catch (Exception e2){
                return defaultValue;
            }
        }
    }

    public static String[] getValueAsStringArray(Map dataMap, String key, String[] defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        try{
            if(value instanceof List){
                // Only a List is accepted. If any element is not a String, toArray throws
                // ArrayStoreException and the default is returned.
                return (String[]) ((List)value).toArray(new String[0]);
            }
            return defaultValue;
        }catch (Exception e){
            return defaultValue;
        }
    }

    public static List getValueAsList(Map dataMap, String key, List defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        // The stored list itself is returned, not a copy, so changes made by the caller show up in
        // the map.
        if(value instanceof  List)
            return (List)value;

        return defaultValue;
    }

    public static Set getValueAsSet(Map dataMap, String key, Set defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        if(value instanceof  Set)
            return (Set)value;

        // A List is copied into a new HashSet, which drops duplicates, while a stored Set is
        // returned itself.
        if(value instanceof List)
            return new HashSet((List)value);

        return defaultValue;
    }
    public static Map getValueAsMap(Map dataMap, String key, Map defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        if(value instanceof  Map)
            return (Map)value;

        return defaultValue;
    }

    public static Object getValueAsObject(Map dataMap, String key, Object defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        return value;
    }

    public static Instant getValueAsInstant(Map dataMap, String key, Instant defaultValue){
        if(dataMap==null || key == null)
            return defaultValue;

        Object value = dataMap.get(key);

        if(value == null)
            return defaultValue;

        if(value instanceof Instant)
            return (Instant)value;

        if(value instanceof String) {
            // Any String is passed to TimestampUtil.parseAsInstant and its result is returned
            // directly. The default is used only for types other than Instant and String.
            return TimestampUtil.parseAsInstant((String)value);
        }

        return defaultValue;
    }
}
