/*
 * Keeps a process-wide table of alert rules by class name and a table of raised alerts by entity
 * id. registerAlert installs a rule. checkAlerts finds the matching rule, reads the attribute
 * through reflection, tests it, records it and fires the callback when a raised value changes.
 * setAlertValue raises or clears an entry directly, and getAlertClasses reads back the class
 * stored with each raised entry. All access to the two static maps happens under a lock on
 * AlertRegistry.class, so the inner HashMaps are only touched under that lock.
 */
package com.obterel.KX.manager.devices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class AlertRegistry {
    /**
     * Maps class name to attribute name to a map with condition, value, callback and callbackArg
     * keys.
     */
    private static volatile ConcurrentHashMap<String, HashMap<String, HashMap<String, Object>>> alertsByClass = new ConcurrentHashMap<>();
    /**
     * Maps entity id to attribute name to the record last stored for it; the record is read back
     * as a map with value and class entries.
     */
    private static volatile ConcurrentHashMap<String, HashMap<String, HashMap<String, Object>>> alertValues = new ConcurrentHashMap<>();

    public static void registerAlert(String clazz, String attribute, String condition, Object value, BiConsumer<Object, Object> callback, Object callbackArg) {
        HashMap<String, Object> alertValues = new HashMap();
        alertValues.put("condition", condition);
        alertValues.put("value", value);
        alertValues.put("callback", callback);
        alertValues.put("callbackArg", callbackArg);
        // Each call adds or replaces the rule for this attribute in the class's attribute map, so
        // rules for other attributes of the class are kept. The local alertValues here hides the static field.
        synchronized(AlertRegistry.class) {
            alertsByClass.computeIfAbsent(clazz, k -> new HashMap()).put(attribute, alertValues);
        }
    }

    /**
     * Unknown conditions return false. Ordering tests need both operands to be Comparable and use
     * a raw compareTo, so mismatched types such as Integer and Long throw ClassCastException;
     * checkAlerts prints that and moves on to the next attribute.
     */
    private static Boolean evaluateCondition(String condition, Object object, Object value) {
        if ("ne".equals(condition)) {
            return !Objects.equals(object, value);
        } else if ("eq".equals(condition)) {
            return Objects.equals(object, value);
        } else if ("ge".equals(condition)) {
            return object instanceof Comparable && value instanceof Comparable && ((Comparable)object).compareTo(value) >= 0;
        } else if ("gt".equals(condition)) {
            return object instanceof Comparable && value instanceof Comparable && ((Comparable)object).compareTo(value) > 0;
        } else if ("le".equals(condition)) {
            return object instanceof Comparable && value instanceof Comparable && ((Comparable)object).compareTo(value) <= 0;
        } else if ("lt".equals(condition)) {
            return object instanceof Comparable && value instanceof Comparable && ((Comparable)object).compareTo(value) < 0;
        } else if ("btw".equals(condition)) {
            // btw needs an Object[] holding at least two Comparables and is inclusive at both
            // ends: 5 with {1, 5} is true.
            if (!(object instanceof Comparable) || value == null || !value.getClass().isArray()) return false;
            Object[] values = (Object[]) value;
            if(values.length < 2 || !(values[0] instanceof Comparable && values[1] instanceof Comparable)) {
            	return false;
            }
            Comparable<Object> less = (Comparable)values[0];
            Comparable<Object> more = (Comparable)values[1];
            return ((Comparable<Object>)object).compareTo(less) >= 0 && ((Comparable<Object>)object).compareTo(more) <= 0;
        } else {
            // like matches a substring in either direction: "abc" with "b" and "b" with "abc" are
            // both true.
            return "like".equals(condition) && object instanceof String && value instanceof String && (((String)object).contains((String)value) || ((String)value).contains((String)object));
        }
    }

    /**
     * Returns true as soon as one attribute meets its condition, so later attributes are not
     * checked in that call. An exception outside the per-attribute block, such as a class name
     * that Class.forName cannot load, is printed and gives false.
     */
    public static Boolean checkAlerts(Object object) {
        try {
            Class<?> clazz = object.getClass();
            String className = clazz.getName();
            synchronized(AlertRegistry.class) {
                HashMap<String, HashMap<String, Object>> alertObjects = null;
                if (alertsByClass.containsKey(className)) {
                    alertObjects = alertsByClass.get(className);
                } else {
                    // fall back to alerts registered for a supertype of the object's class
                    Iterator<String> iter = alertsByClass.keySet().iterator();

                    while(iter.hasNext()) {
                        String alertClassName = iter.next();
                        // The first registered class assignable from the object's class wins, in
                        // the map's iteration order, which is not defined when several supertypes
                        // are registered.
                        Class<?> alertClass = Class.forName(alertClassName);
                        Class<?> objectClass = Class.forName(className);
                        if (alertClass.isAssignableFrom(objectClass)) {
                            alertObjects = alertsByClass.get(alertClassName);
                            break;
                        }
                    }
                }

                if (alertObjects == null) {
                    return false;
                }
                for (String attr : alertObjects.keySet()) {
                    HashMap alertAttrs = (HashMap)alertObjects.get(attr);
                    String comparison = (String)alertAttrs.get("condition");
                    Object compareTo = alertAttrs.get("value");
                    if (comparison == null) {
                        continue;
                    }

                    try {
                        // The object needs a public getId returning String and a getter named get
                        // plus the attribute exactly as registered, so attribute Status calls
                        // getStatus.
                        String id = (String)clazz.getMethod("getId").invoke(object);
                        Object value = clazz.getMethod("get" + attr).invoke(object);
                        AttributeRecord valueDesc = new AttributeRecord(className, attr, value);
                        HashMap previous = null;
                        // A value that does not meet the condition is skipped and leaves any
                        // stored record untouched.
                        if (!evaluateCondition(comparison, value, compareTo)) {
                            continue;
                        }
                        // -1 means there is no record yet for this id and attribute, 0 means an
                        // equal value is stored, and 1 means a different one; the new record is
                        // stored in every case.
                        int result = -1;
                        if (alertValues.containsKey(id)) {
                            if (((HashMap)alertValues.get(id)).containsKey(attr)) {
                                result = 0;
                                previous = (HashMap)((HashMap)alertValues.get(id)).get(attr);
                                if (!Objects.equals(valueDesc.get("value"), previous.get("value"))) {
                                    result = 1;
                                }
                            }
                        } else {
                            alertValues.put(id, new HashMap());
                        }

                        ((HashMap)alertValues.get(id)).put(attr, valueDesc);
                        // A first match only prints. The callback fires only on a changed value,
                        // so a value seeded with setAlertValue makes the next differing match call
                        // back.
                        if (result == -1) {
                            System.err.printf("New alert: [%s][%s]=%s %s %s%n", id, attr, String.valueOf(value), comparison, String.valueOf(compareTo));
                        } else if (result != 0 && result == 1) {
                            System.err.printf("Alert changed: [%s][%s]=%s[%s] %s %s%n", id, attr, String.valueOf(value), String.valueOf(previous.get("value")), comparison, String.valueOf(compareTo));
                            BiConsumer<Object, Object> callback = (BiConsumer)alertAttrs.get("callback");
                            if (callback != null) {
                                // The callback runs while the class lock is held, so other threads
                                // calling into AlertRegistry wait until it returns.
                                callback.accept(object, alertAttrs.get("callbackArg"));
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * active must be non-null, because it is unboxed. Clearing removes the attribute, then removes
     * the id once it has no attributes left; setting stores a fresh record over any earlier one.
     */
    public static void setAlertValue(String clazz, String id, String attribute, Object attributeValue, Boolean active) {
        synchronized(AlertRegistry.class) {
            if (!active) {
                if (alertValues.containsKey(id)) {
                    if (((HashMap)alertValues.get(id)).get(attribute) != null) {
                        ((HashMap)alertValues.get(id)).remove(attribute);
                    }

                    if (((HashMap)alertValues.get(id)).isEmpty()) {
                        alertValues.remove(id);
                    }
                }

            } else {
                HashMap previous = null;
                if (alertValues.containsKey(id)) {
                    previous = (HashMap)((HashMap)alertValues.get(id)).get(attribute);
                } else {
                    alertValues.put(id, new HashMap());
                }

                AttributeRecord value = new AttributeRecord(clazz, attribute, attributeValue);
                ((HashMap)alertValues.get(id)).put(attribute, value);
            }
        }
    }

    /**
     * The parameter is used as an attribute key into the raised-alert table. For each id holding a
     * record under it, the record's class entry is copied into a new map keyed by id.
     */
    public static HashMap<String, String> getAlertClasses(String condition) {
        HashMap<String, String> alertAttrs = new HashMap();
        synchronized(AlertRegistry.class) {
            Iterator<String> iter = alertValues.keySet().iterator();

            while(iter.hasNext()) {
                String id = iter.next();
                if (alertValues.get(id).containsKey(condition)) {
                    alertAttrs.put(id, (String) alertValues.get(id).get(condition).get("class"));
                }
            }

            return alertAttrs;
        }
    }
}
