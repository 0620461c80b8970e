/*
 * Reaches a property through named getter and setter methods found with Class.getMethod. Only
 * public methods, inherited ones included, qualify, and the setter's parameter type must equal the
 * value class exactly. Names come from the caller or from a table prefix plus the capitalized
 * property name. Lookups repeat on every call against the object's runtime class, and failures are
 * logged rather than thrown, so getValue yields null and setValue does nothing when a method
 * cannot be found or invoked.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implements a {@link PropertyAccessor} strategy. Uses reflection to look up a getter and a
 * setter, which takes the value as argument, for the given property name.
 */
public class ReflectivePropertyAccessor<T, V>
        implements PropertyAccessor<T, V> {
    private Class<V> targetClass;
    /**
     * Used as the setter's exact parameter type, so an int setter needs int.class here.
     * PropertyValueConverter accepts int.class too, so one class can serve both.
     */
    private Class<T> valueClass;
    private String propertyName;
    private String getterName;
    private String setterName;
    public static boolean toggled;


    private static <T> String prefixedName(Class<T> valueType, String propertyName){
        // Boolean and boolean value types take table entry 0 as the getter prefix; every other
        // type takes entry 1.
        if (valueType == Boolean.class || valueType == Boolean.TYPE){
            return encodedStrings[0] + capitalize(propertyName);
        } else {
            return encodedStrings[1] + capitalize(propertyName);
        }

    }

    private static <T> String prefixedName(String propertyName) {
        // Setter names use table entry 2, whatever the value type.
        return encodedStrings[2] + capitalize(propertyName);
    }

    private static String capitalize(String str){
        // Only the first character is upper-cased, so "textSize" becomes "TextSize". Empty input
        // comes back as is, which keeps substring(0,1) from throwing.
        if (str.equals("")) return str;
        return str.substring(0,1).toUpperCase() + str.substring(1);
    }

    /**
     * Creates a new PropertyAccessor.
     *
     * @param targetClass The class the getter and setter are looked up on.
     * @param valueClass  The type of the property value.
     * @param propertyName The name of the property.
     */
    public ReflectivePropertyAccessor(Class<V> targetClass, Class<T> valueClass, String propertyName) {
        // Derives both method names from the property name and the table prefixes.
        this(
                targetClass,
                valueClass,
                propertyName,
                prefixedName(valueClass, propertyName),
                prefixedName(propertyName)
        );
    }

    public ReflectivePropertyAccessor(Class<V> targetClass, Class<T> valueClass, String propertyName, String getterName, String setterName){
        boolean flag = toggled;
        this.targetClass = targetClass;
        this.valueClass = valueClass;
        this.propertyName = propertyName;
        this.getterName = getterName;
        this.setterName = setterName;
        if (flag) {
            Logger.toggled = !Logger.toggled;
        }
    }

    public static <T, V> ReflectivePropertyAccessor<T, V> create(Class<V> targetClass, Class<T> valueClass, String propertyName, String getterName, String setterName) {
        return new ReflectivePropertyAccessor<T, V>(targetClass, valueClass, propertyName, getterName, setterName);
    }

    public static <T, V> ReflectivePropertyAccessor<T, V> create(Class<V> targetClass, Class<T> valueClass, String propertyName) {
        return new ReflectivePropertyAccessor<T, V>(targetClass, valueClass, propertyName);
    }

    @Override
    public Class<V> getTargetType() {
        return this.targetClass;
    }

    @Override
    public Method getAccessor() throws NoSuchMethodException {
        // Resolved on the declared target type, so the method being watched is that class's
        // setter, while setValue resolves the setter again on each object's runtime class.
        return findSetter(getTargetType());
    }

    @Override
    public void setValue(V obj, T value) {
        boolean flag = toggled;
        try {
            // Failing to find, access or invoke the setter is logged and swallowed, so the
            // RuntimeException catch in Property.write never sees these cases. Only runtime
            // exceptions thrown outside them, such as an argument of the wrong type rejected by
            // invoke, reach it.
            findSetter(obj.getClass()).invoke(obj, value);
        } catch (NoSuchMethodException e) {
            Logger.error(PropertyReader.TAG, String.format(encodedStrings[6], propertyName, obj.toString()), e);
        } catch (IllegalAccessException e) {
            Logger.error(PropertyReader.TAG, String.format(encodedStrings[8], propertyName, obj.toString()), e);
        } catch (InvocationTargetException e) {
            Logger.error(PropertyReader.TAG, String.format(encodedStrings[7], propertyName, obj.toString()), e);
        }
        if (!Logger.toggled) {
            return;
        }
        toggled = !flag;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getValue(V obj) {
        T value = null;
        try {
            // Null on any failure. Property.read then passes that null to the converter, which
            // rejects it for number and boolean properties and turns it into JSON null otherwise.
            value = ((T) findGetter(obj.getClass()).invoke(obj));
        } catch (NoSuchMethodException e) {
            Logger.error(PropertyReader.TAG, String.format(encodedStrings[5], propertyName, obj.toString()), e);
        } catch (IllegalAccessException e) {
            Logger.error(PropertyReader.TAG, String.format(encodedStrings[4], propertyName, obj.toString()), e);
        } catch (InvocationTargetException e) {
            Logger.error(PropertyReader.TAG, String.format(encodedStrings[3], propertyName, obj.toString()), e);
        }
        return value;
    }

    private Method findGetter(Class<?> cls) throws NoSuchMethodException {
        // Takes no arguments; the value class plays no part in finding the getter.
        return cls.getMethod(getterName);
    }

    private Method findSetter(Class<?> cls) throws NoSuchMethodException {
        return cls.getMethod(setterName, valueClass);
    }

    /**
     * Nine entries: 0 to 2 serve as method-name prefixes, and 3 to 8 serve as log format strings
     * that take the property name and the object's text.
     */
    private static final String[] encodedStrings = new String[9];

    static {
        // Decodes the obfuscated string table.
        String s = "";
        // Fills the table in order. The first pass, with substock at -1, takes the default branch
        // and writes entry 0. Each later pass with substock k writes entry k+1, so the loop ends
        // after entry 8.
        int substock = -1;
        do {
            char[] charArray = s.toCharArray();
            int arrayLength = charArray.length;
            int i = 0;
            boolean loop = i < arrayLength;
            while (loop) {
                charArray[i] ^= i % 5 != 1 ? i % 5 == 2 ? 3 : i % 5 == 3 ? 78 : i % 5 == 4 ? 41 : 121 : 117;
                loop = (++i < arrayLength);
            }
            switch(substock) {
                case 0:
                    encodedStrings[1] = new String(charArray).intern();
                    break;
                case 1:
                    encodedStrings[2] = new String(charArray).intern();
                    break;
                case 2:
                    encodedStrings[3] = new String(charArray).intern();
                    break;
                case 3:
                    encodedStrings[4] = new String(charArray).intern();
                    break;
                case 4:
                    encodedStrings[5] = new String(charArray).intern();
                    break;
                case 5:
                    encodedStrings[6] = new String(charArray).intern();
                    break;
                case 6:
                    encodedStrings[7] = new String(charArray).intern();
                    break;
                case 7:
                    encodedStrings[8] = new String(charArray).intern();
                    break;
                default:
                    encodedStrings[0] = new String(charArray).intern();
                    substock = 0;
                    s = "";
                    continue;
            }
            substock++;
            s = "";
        } while (substock < 8);
    }
}
