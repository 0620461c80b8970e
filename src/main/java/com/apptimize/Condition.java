/*
 * Models one targeting rule read from JSON: an operator, a source that yields a runtime value, and
 * an operand, checked against an ExperimentSnapshot to give true, false, or null when the answer
 * cannot be decided. fromJson parses the operator, maps it through operatorTypes to a ValueType,
 * and reads the operand shape that type needs; toJson writes the same shape back. evaluate
 * dispatches on that ValueType: SINGLE, LIST, SET and MAP resolve the value source and then
 * compare, COMPOUND recurses into child conditions with three-valued logic, and ATTRIBUTE queries
 * the snapshot's attribute store directly. Helper methods also build URLs from resolved value
 * formats and compare version strings part by part.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method here reassigns the fields after the constructor runs. A null Boolean from any
 * evaluation method means "undetermined", not false, and the compound operators carry that state
 * upward.
 */
public class Condition
{
    // Encoded string constants, decoded once when the class is loaded
    private static final String[] STRINGS = new String[90];

    /**
     * Runs once at class load, so every STRINGS slot holds decode's interned result before any
     * method indexes into the array.
     */
    static
    {
        for (int i = 0; i < STRINGS.length; i++)
        {
            STRINGS[i] = decode("");
        }
    }

    static final String TAG = Condition.class.getSimpleName();

    /**
     * Derived from the operator by typeOf. It decides which operand shape value holds, which key
     * toJson writes, and which branch of evaluate runs.
     */
    private ValueType valueType;
    private Operator operator;
    /**
     * Supplies the runtime left-hand value. It stays null when the JSON names no source, and then
     * SINGLE, LIST, MAP and SET evaluation logs and returns null.
     */
    private ValueSource valueSource;
    /**
     * The operand. For COMPOUND it is a List of Condition, for LIST an unmodifiable list of
     * String, Number or null, for SET an unmodifiable set, and for MAP an unmodifiable map. For
     * SINGLE and ATTRIBUTE it is a String or Number, and it is null whenever the operand is
     * absent.
     */
    private Object value;
    /**
     * Environment that fromJson hands on to child conditions and to NestedConditionSource.
     */
    private Environment resolver;

    /**
     * Maps each operator to its operand shape. An operator with no entry gets UNKNOWN from typeOf,
     * and evaluate then returns null for it.
     */
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<>();

    /**
     * compareVersions runs this pattern's successive find() hits through Integer.parseInt, so
     * every match must be an integer that fits in an int.
     */
    private static final java.util.regex.Pattern numberPattern = java.util.regex.Pattern.compile(decode(""));


    /**
     * Every operator that should evaluate needs an entry here. A new Operator constant without one
     * parses, but it is typed UNKNOWN and always evaluates to null.
     */
    static
    {
        operatorTypes.put(Operator.EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_OR_EQUAL, ValueType.SINGLE);

        // IS_TRUE is typed SINGLE, so it goes through compareValues. There it gives a direct
        // answer only when the resolved value is a Boolean and the operand is null.
        operatorTypes.put(Operator.IS_TRUE, ValueType.SINGLE);

        operatorTypes.put(Operator.MATCHES_MAP, ValueType.MAP);

        // Both list operators share one membership scan in evaluateList. NOT_IN_LIST only negates
        // a determined result.
        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);

        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

        operatorTypes.put(Operator.AND, ValueType.COMPOUND);
        operatorTypes.put(Operator.OR, ValueType.COMPOUND);
        operatorTypes.put(Operator.NOT, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_INDETERMINATE, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_DETERMINATE, ValueType.COMPOUND);

        operatorTypes.put(Operator.IS_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_NOT_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.EXISTS, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.NOT_EXISTS, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.VALID_OPERATOR, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.INVALID_OPERATOR, ValueType.ATTRIBUTE);
    }

    /**
     * Private, so fromJson is the only way to build an instance. Arguments are stored as given,
     * without checks.
     */
    private Condition(ValueType type, ValueSource valueSource, Operator operator, Object value, Environment resolver)
    {
        this.valueType = type;
        this.valueSource = valueSource;
        this.operator = operator;
        this.value = value;
        this.resolver = resolver;
    }

    /**
     * Any Throwable, including a checked JSONException, is rethrown unchanged through sneakyThrow,
     * so callers can see JSON errors that the signature does not declare.
     */
    public static Condition fromJson(org.json.JSONObject json, Environment resolver)
    {
        try
        {
            ValueSource valueSource = null;
            // optString with a null default returns null when the key is missing. The non-null
            // checks below therefore test whether each source key is present.
            String staticValue = json.optString(STRINGS[58], null);
            if (staticValue != null)
            {
                valueSource = new StaticValueSource(staticValue);
            }

            // The source keys are checked in a fixed order and each hit overwrites valueSource.
            // When several keys are present, the last one found wins.
            String attributeName = json.optString(STRINGS[57], null);
            if (attributeName != null)
            {
                valueSource = new AttributeValueSource(attributeName);
            }

            String listValue = json.optString(STRINGS[69], null);
            if (listValue != null)
            {
                valueSource = new ListValueSource(listValue);
            }

            String nestedCondition = json.optString(STRINGS[63], null);
            if (nestedCondition != null)
            {
                valueSource = new NestedConditionSource(nestedCondition, resolver);
            }

            // Checked last, so a resolved-value key takes precedence over every other source key
            // in the same object.
            String resolvedValue = json.optString(STRINGS[66], null);
            if (resolvedValue != null)
            {
                valueSource = new ResolvedValueSource(resolvedValue);
            }

            // An unrecognised operator name becomes Operator.UNKNOWN, with a severe log. Its type
            // is UNKNOWN, so it lands in the final else branch below.
            Operator operator = Condition.parseOperator(json.optString(STRINGS[65]));

            ValueType valueType = Condition.typeOf(operator);
            Object value = null;
            if (valueType == ValueType.COMPOUND)
            {
                // Children are parsed recursively. A child that throws is stored as null rather
                // than failing the parent, and evaluateCompound treats a null child as
                // undetermined. For example, under AND, one good child that evaluates true plus
                // one bad child gives null.
                JSONArray valueJson = json.optJSONArray(STRINGS[64]);
                if (valueJson == null)
                {
                    value = null;
                } else
                {
                    List<Condition> result = new ArrayList<>();
                    for (int i = 0; i != valueJson.length(); i++)
                    {
                        try
                        {
                            result.add(Condition.fromJson(valueJson.getJSONObject(i), resolver));
                        } catch (Exception ignored)
                        {
                            result.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(result);
                }
            } else if (valueType == ValueType.LIST)
            {
                JSONArray valueJson = json.optJSONArray(STRINGS[62]);
                if (valueJson == null)
                {
                    value = null;
                } else
                {
                    List<Object> result = new ArrayList<>();
                    for (int i = 0; i != valueJson.length(); i++)
                    {
                        // Only String and Number elements are kept. Booleans, objects and nested
                        // arrays become null, just like JSON nulls, and evaluateList treats such
                        // an element as undetermined.
                        if (valueJson.isNull(i))
                        {
                            result.add(null);
                        } else
                        {
                            Object elem = valueJson.get(i);
                            if ((elem instanceof String) || (elem instanceof Number))
                            {
                                result.add(valueJson.get(i));
                            } else
                            {
                                result.add(null);
                            }
                        }
                    }
                    value = Collections.unmodifiableList(result);
                }
            } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS)
            {
                JSONArray valueJson = json.optJSONArray(STRINGS[61]);
                if (valueJson == null)
                {
                    value = null;
                } else
                {
                    Set<Object> result = new HashSet<>();
                    for (int i = 0; i != valueJson.length(); i++)
                    {
                        if (valueJson.isNull(i))
                        {
                            result.add(null);
                        } else
                        {
                            Object rawItem = valueJson.get(i);
                            if (rawItem instanceof String)
                            {
                                result.add(valueJson.get(i));
                            } else if (rawItem instanceof Integer || rawItem instanceof Number)
                            {
                                result.add(valueJson.get(i).toString());
                            } else
                            {
                                result.add(null);
                            }
                        }
                    }
                    value = Collections.unmodifiableSet(result);
                }
            } else if (valueType == ValueType.MAP && operator == Operator.MATCHES_MAP)
            {
                JSONObject valueJson = json.optJSONObject(STRINGS[60]);
                if (valueJson == null)
                {
                    value = null;
                } else
                {
                    // The JSON object is converted to a Map, filtered by
                    // ExceptionUtils.filterByType with String.class, and wrapped read-only.
                    value = Collections.unmodifiableMap(ExceptionUtils.filterByType(JsonMapper.toMap(valueJson), String.class));
                }
            } else if (valueType == ValueType.SINGLE || valueType == ValueType.ATTRIBUTE)
            {
                // A Boolean or an object operand is replaced by null here. A null operand later
                // sends ATTRIBUTE evaluation into its no-name branch.
                if (json.isNull(STRINGS[68]))
                {
                    value = null;
                } else
                {
                    Object elem = json.get(STRINGS[67]);
                    if ((elem instanceof String) || (elem instanceof Number))
                    {
                        value = elem;
                    } else
                    {
                        value = null;
                    }
                }
            } else
            {
                // UNKNOWN-typed operators keep whatever raw value is under the key, so toJson can
                // still write it back out.
                Logger.debug(Condition.TAG, STRINGS[56]);
                value = json.opt(STRINGS[70]);
            }

            // Mutual-exclusion check on the source keys. If more than one counted key is present,
            // a JSONException is thrown and surfaces to the caller through the catch below.
            int count = ExceptionUtils.countNonNull(
                    staticValue,
                    attributeName,
                    nestedCondition,
                    null
            );
            if (count > 1)
            {
                throw new JSONException(STRINGS[59]);
            }

            return new Condition(valueType, valueSource, operator, value, resolver);
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Mirrors fromJson: first the source via writeTo, then the operator name, then the operand
     * under the key for its shape. A null operand leaves out the operand key entirely.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONObject json = new JSONObject();

            if (valueSource != null)
            {
                valueSource.writeTo(json);
            }

            json.put(STRINGS[28], Condition.operatorName(operator));

            if (value == null)
            {
                return json;
            }

            if (valueType == ValueType.COMPOUND)
            {
                List<Condition> list = (List<Condition>) value;
                JSONArray array = new JSONArray();
                for (Condition condition : list)
                {
                    if (condition == null)
                    {
                        // Null children are written as JSON null, so positions in the list survive
                        // a round trip through fromJson.
                        array.put(JSONObject.NULL);
                    } else
                    {
                        array.put(condition.toJson());
                    }
                }
                json.put(STRINGS[30], array);
            } else if (valueType == ValueType.LIST)
            {
                List<Object> list = (List<Object>) value;
                JSONArray array = new JSONArray();
                for (Object obj : list)
                {
                    array.put(obj);
                }
                json.put(STRINGS[27], array);
            } else if (valueType == ValueType.SET)
            {
                Set<Object> set = (Set<Object>) value;
                JSONArray array = new JSONArray();
                for (Object obj : set)
                {
                    array.put(obj);
                }
                json.put(STRINGS[26], array);
            } else if (valueType == ValueType.MAP && operator == Operator.MATCHES_MAP)
            {
                Map<String, Object> map = (Map<String, Object>) value;
                // The map is copied into a new JSONObject, leaving the unmodifiable map untouched.
                json.put(STRINGS[29], new JSONObject(map));
            } else
            {
                // SINGLE, ATTRIBUTE and UNKNOWN operands are all written raw under one key.
                json.put(STRINGS[25], value);
            }

            return json;
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Keeps the list order. A null element throws a NullPointerException on c.toJson().
     */
    public static JSONArray toJsonArray(List<Condition> conds)
    {
        JSONArray rv = new JSONArray();
        for (Condition c : conds)
        {
            rv.put(c.toJson());
        }
        return rv;
    }

    /**
     * Returns the plain serialization plus the resolved runtime value, only for SINGLE and LIST;
     * other shapes give null, which toJsonArrayWithValues skips. org.json's put removes the key
     * when given null, so the key is absent when there is no source or the value resolves to null.
     * Resolving can also trigger valueSource.reportMissing.
     */
    public JSONObject toJsonWithValue(ExperimentSnapshot ctx)
    {
        try
        {
            if (valueType != ValueType.SINGLE && valueType != ValueType.LIST)
            {
                return null;
            }
            JSONObject json = toJson();
            json.put(STRINGS[37], valueSource == null ? null : resolveValue(ctx));
            return json;
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Keeps only conditions that evaluate to a definite TRUE; false and null are both left out.
     * Condition does not override equals, so the set holds distinct instances by identity.
     */
    public static Set<Condition> filterMatching(List<Condition> conds,
                                                ExperimentSnapshot ctx)
    {
        Set<Condition> result = new HashSet<>();
        for (Condition c : conds)
        {
            Boolean eval = c.evaluate(ctx);
            if (eval != null && eval)
            {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * The complement of filterMatching, so it holds both false and undetermined conditions. Each
     * condition is evaluated once, inside filterMatching.
     */
    public static Set<Condition> filterNonMatching(List<Condition> conds,
                                                   ExperimentSnapshot ctx)
    {
        Set<Condition> result = new HashSet<>(conds);
        result.removeAll(filterMatching(conds, ctx));
        return result;
    }

    public static JSONArray toJsonArrayWithValues(Collection<Condition> conds,
                                                  ExperimentSnapshot ctx)
    {
        JSONArray rv = new JSONArray();
        for (Condition c : conds)
        {
            JSONObject json = c.toJsonWithValue(ctx);
            if (json != null)
            {
                rv.put(json);
            }
        }
        return rv;
    }

    /**
     * Three-valued result: TRUE, FALSE, or null when the shape is unknown, the source is missing,
     * the value does not resolve, or a comparison cannot be made.
     */
    public Boolean evaluate(ExperimentSnapshot ctx)
    {
        if (valueType == ValueType.UNKNOWN)
        {
            Logger.debug(Condition.TAG, STRINGS[74]);
            return null;
        }
        if (valueType == ValueType.SINGLE
                || valueType == ValueType.LIST
                || valueType == ValueType.MAP
                || valueType == ValueType.SET)
        {
            if (valueSource == null)
            {
                Logger.severe(Condition.TAG, STRINGS[73]);
                return null;
            }
            // isVersion is asked of the source before resolving. It switches string comparisons
            // from case-insensitive equality to numeric version ordering.
            boolean isVersion = valueSource.isVersion(ctx);
            Object resolvedValue = resolveValue(ctx);
            // An unresolved runtime value makes the whole condition undetermined, whichever
            // operator is used.
            if (resolvedValue == null)
            {
                return null;
            } else
            {
                if (valueType == ValueType.SINGLE)
                {
                    return matchesWithValue(resolvedValue, isVersion);
                } else if (valueType == ValueType.LIST)
                {
                    return evaluateList(resolvedValue, isVersion);
                } else if (valueType == ValueType.SET)
                {
                    return evaluateSet(resolvedValue);
                } else
                {
                    return evaluateMap(resolvedValue);
                }
            }
        } else if (valueType == ValueType.COMPOUND)
        {
            return evaluateCompound(ctx);
        } else if (valueType == ValueType.ATTRIBUTE)
        {
            // ATTRIBUTE conditions ignore valueSource. The operand itself is the attribute name,
            // looked up in the snapshot's attribute store.
            return evaluateValue(ctx.getAttributes());
        }
        // Reached for any ValueType not handled above.
        Logger.warn(Condition.TAG, STRINGS[75] + valueType);
        return null;
    }

    private Boolean matchesWithValue(Object value, boolean isVersion)
    {
        // Guard against being called for a non-SINGLE condition. It can only fire if evaluate's
        // dispatch is changed.
        if (this.valueType != ValueType.SINGLE)
        {
            throw new IllegalStateException();
        }

        if (value == null)
        {
            Logger.debug(TAG, STRINGS[76]);
            return null;
        }

        return compareValues(value, operator, this.value, isVersion);
    }

    /**
     * Mixed String and Number pairs are coerced to numbers first. For example, left 3 with right
     * "3.0" becomes 3.0 vs 3.0, so EQUALS is true. If parsing fails the String stays a String, and
     * the type-mismatch branch returns null.
     */
    private static Boolean compareValues(Object left, Operator operator, Object right, boolean isVersion)
    {
        if (left == null)
        {
            return null;
        }
        // Only the right side is coerced here, and only when it parses as a Double; otherwise it
        // is left unchanged.
        if ((left instanceof Number) && (right instanceof String))
        {
            try
            {
                right = Double.valueOf((String)right);
            } catch (NumberFormatException e)
            {
            }
        }
        if ((left instanceof String) && (right instanceof Number))
        {
            try
            {
                left = Double.valueOf((String)left);
            } catch (NumberFormatException e)
            {
            }
        }
        if (left instanceof String)
        {
            if (right == null)
            {
                Logger.error(TAG, STRINGS[87]);
                return null;
            }
            else if (right instanceof String)
            {
                return compareStrings((String) left, operator, (String) right, isVersion);
            }
            else
            {
                Logger.error(TAG, STRINGS[82] + right + STRINGS[81] + right.getClass() + STRINGS[84]);
                return null;
            }
        } else if (left instanceof Number)
        {
            if (right == null)
            {
                Logger.error(TAG, STRINGS[80]);
                return null;
            }
            else if (right instanceof Number)
            {
                return compareNumbers(((Number) left).doubleValue(), operator, ((Number) right).doubleValue());
            }
            else
            {
                Logger.error(TAG, STRINGS[86] + right + STRINGS[83] + right.getClass() + STRINGS[79]);
                return null;
            }
        } else if (left instanceof Boolean && right == null)
        {
            if (operator == Operator.IS_TRUE)
            {
                return (Boolean) left;
            }
        }

        if (!(left instanceof Boolean))
        {
            return null;
        }

        if (!(right instanceof String))
        {
            return null;
        }

        boolean rightb;
        // The operand must equal one of two fixed constants. Any other text is logged and gives
        // null rather than false.
        if (right.equals(STRINGS[78])) {
            rightb = true;
        }
        else if (right.equals(STRINGS[85])) {
            rightb = false;
        }
        else
        {
            Logger.error(TAG, STRINGS[77] + right);
            return null;
        }

        return compareBooleans(((Boolean) left).booleanValue(), operator, rightb);
    }

    private static Boolean compareBooleans(boolean left, Operator operator, boolean right)
    {
        Logger.verbose(TAG, STRINGS[34] + Condition.operatorName(operator) + STRINGS[31] + left + STRINGS[32] + right);

        // EQUALS is the only operator for booleans; NOT_EQUALS and all others give null.
        if (operator == Operator.EQUALS)
        {
            return left == right;
        }
        else
        {
            Logger.error(TAG, STRINGS[33] + operator);
            return null;
        }
    }

    private static Boolean compareNumbers(double left, Operator operator, double right)
    {
        Logger.verbose(TAG, STRINGS[18] + Condition.operatorName(operator) + STRINGS[17] + left + STRINGS[19] + right);

        // The tolerance absorbs floating-point error. For example, 0.1+0.2 vs 0.3 differs by about
        // 5.5e-17, so EQUALS is true and GREATER_THAN is false.
        final double epsilon = 0.00000001;
        double diff = left - right;

        if (operator == Operator.EQUALS)
        {
            return Math.abs(diff) < epsilon;
        } else if (operator == Operator.NOT_EQUALS)
        {
            return Math.abs(diff) > epsilon;
        } else if (operator == Operator.GREATER_THAN)
        {
            return diff > epsilon;
        } else if (operator == Operator.GREATER_OR_EQUAL)
        {
            // Values within epsilon count as equal, so GREATER_OR_EQUAL accepts a diff of, say,
            // -1e-9.
            return diff > -epsilon;
        } else if (operator == Operator.LESS_THAN)
        {
            return diff < -epsilon;
        } else if (operator == Operator.LESS_OR_EQUAL)
        {
            return diff < epsilon;
        } else
        {
            // Non-numeric operators such as MATCHES_REGEX or IN_LIST give null on numbers.
            return null;
        }
    }

    private static Boolean compareStrings(String left, Operator operator, String right, boolean isVersion)
    {
        Logger.verbose(TAG, STRINGS[23] + Condition.operatorName(operator) + STRINGS[22] + left + STRINGS[24] + right);

        // The regex operators are checked before isVersion, so they apply to version strings as
        // well.
        if (operator == Operator.MATCHES_REGEX)
        {
            return regexMatches(left, right);
        } else if (operator == Operator.NOT_MATCHES_REGEX)
        {
            // An invalid pattern stays null instead of flipping to true.
            Boolean result = regexMatches(left, right);
            if (result == null)
            {
                return null;
            }
            return !result;
        }

        // Non-version strings support only case-insensitive EQUALS and NOT_EQUALS. Ordering
        // operators give null for them.
        if (!isVersion)
        {
            if (operator == Operator.EQUALS)
            {
                return left.toLowerCase().equals(right.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS)
            {
                return !left.toLowerCase().equals(right.toLowerCase());
            }
            return null;
        }

        try
        {
            if (operator == Operator.EQUALS)
            {
                return compareVersions(left, right) == 0;
            } else if (operator == Operator.NOT_EQUALS)
            {
                return compareVersions(left, right) != 0;
            } else if (operator == Operator.GREATER_THAN)
            {
                return compareVersions(left, right) > 0;
            } else if (operator == Operator.GREATER_OR_EQUAL)
            {
                return compareVersions(left, right) >= 0;
            } else if (operator == Operator.LESS_THAN)
            {
                return compareVersions(left, right) < 0;
            } else if (operator == Operator.LESS_OR_EQUAL)
            {
                return compareVersions(left, right) <= 0;
            }
        } catch (NumberFormatException e)
        {
            Logger.exception(TAG, STRINGS[21], e);
        }

        return null;
    }

    private static Boolean regexMatches(String input, String pattern)
    {
        try
        {
            // The pattern is compiled case-insensitively on every call, and matches() needs the
            // whole input to match. For example, "ABC" against "a.c" is true, but against "b" is
            // false.
            java.util.regex.Pattern compiled = java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.CASE_INSENSITIVE);
            java.util.regex.Matcher matcher = compiled.matcher(input);
            return matcher.matches();
        } catch (java.util.regex.PatternSyntaxException e)
        {
            Logger.critical(TAG, STRINGS[89] + pattern);
            return null;
        }
    }

    /**
     * Only a ResolvedValueSource produces a string; every other source returns null. A key missing
     * from the config's resolved values throws ConditionException, rethrown unchecked.
     */
    private String resolveStringValue(ExperimentSnapshot ctx)
    {
        try
        {
            String urlFormat = null;

            if (valueSource instanceof ResolvedValueSource)
            {
                String key = ResolvedValueSource.getKey((ResolvedValueSource) valueSource);
                if (key != null)
                {
                    urlFormat = ((String) ctx.getConfig().getResolvedValues().get(key));
                }

                if (urlFormat == null)
                {
                    throw new ConditionException(STRINGS[49]);
                }
            } else
            {
                return null;
            }

            return buildUrl(urlFormat, ctx.getFormatValues(), ctx.getVariantId());
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null when any placeholder cannot be filled. Otherwise it appends the variant id as a
     * query parameter named by STRINGS[88]. A MalformedURLException from new URL is rethrown
     * unchecked.
     */
    public static String buildUrl(String urlFormat, Map<String, Object> formatValues, int variantId)
    {
        try
        {
            String url = substitutePlaceholders(urlFormat, formatValues);
            if (url == null)
            {
                return null;
            }
            return appendQuery(new URL(url), STRINGS[88], Integer.toString(variantId)).toString();
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    static String substitutePlaceholders(String url, Map<String, Object> formatValues)
    {
        try
        {
            // Group 1 of this pattern is the placeholder name looked up in formatValues.
            Pattern p = Pattern.compile(STRINGS[42]);
            Matcher m = p.matcher(url);
            while (m.find())
            {
                Object value = formatValues.get(m.group(1));
                // One missing or null value aborts the whole substitution with null, even if other
                // placeholders could be filled.
                if (value == null)
                {
                    return null;
                }
                value = URLEncoder.encode(value.toString(), STRINGS[43]);
                // The value is URL-encoded before insertion, so the inserted text is
                // percent-escaped.
                url = m.replaceFirst((String) value);
                // Scanning resumes just past the inserted text, so it is never rescanned for
                // placeholders. For example, a match starting at 9 with inserted "x+y" resumes at
                // 12.
                int offset = m.start(0) + ((String) value).length();
                m = p.matcher(url);
                m.region(offset, url.length());
            }
            return url;
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Name and value are URL-encoded separately, appended after the full existing URL text, and
     * reparsed. A malformed result surfaces as a MalformedURLException, rethrown unchecked.
     */
    static URL appendQuery(URL url, String name, String value)
    {
        try
        {
            String parameter;

            String query = url.getQuery();

            if (query == null || query.length() == 0)
            {
                parameter = "";
            } else
            {
                parameter = "";
            }
            parameter += URLEncoder.encode(name.toString(), STRINGS[54]) + "" + URLEncoder.encode(value.toString(), STRINGS[55]);

            return new URL(url.toString() + parameter);
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Holds at most one URL. It is empty when the source is not a ResolvedValueSource, when a
     * placeholder has no value, or when the built URL is an empty string.
     */
    public Set<String> getStringValues(ExperimentSnapshot ctx)
    {
        Set<String> result = new HashSet<>();
        String value = resolveStringValue(ctx);
        if (value != null && !"".equals(value))
        {
            result.add(value);
        }
        return result;
    }

    // Compares the numeric parts of both strings pairwise, missing parts count as 0
    static int compareVersions(String version1, String version2)
    {
        // Each pass reads the next match from both sides; a side with no more matches contributes
        // 0. The loop stops at the first difference, or once both sides run out. For matches
        // 1,2,10 against 1,2,9 the third pass returns 1; for 1,2 against 1,2,0 every pass ties and
        // the result is 0.
        Matcher matcher1 = numberPattern.matcher(version1);
        Matcher matcher2 = numberPattern.matcher(version2);
        boolean left = true;
        boolean right = true;

        while (left || right)
        {
            int number1 = 0;
            left = matcher1.find();
            if (left)
            {
                number1 = Integer.parseInt(matcher1.group());
            }
            int number2 = 0;
            right = matcher2.find();
            if (right)
            {
                number2 = Integer.parseInt(matcher2.group());
            }

            if (number1 < number2)
            {
                return -1;
            }

            if (number1 > number2)
            {
                return 1;
            }
        }
        return 0;
    }

    private Boolean evaluateList(Object value, boolean isVersion)
    {
        if (this.valueType != ValueType.LIST)
        {
            throw new IllegalStateException();
        }
        // A LIST condition whose operand array was missing in the JSON cannot be decided.
        if (this.value == null)
        {
            return null;
        }
        List<Object> stringList = (List<Object>) this.value;
        if (value == null)
        {
            Logger.debug(Condition.TAG, STRINGS[15]);
            return null;
        }
        Logger.verbose(Condition.TAG, STRINGS[13] + Condition.operatorName(this.operator) + STRINGS[11] + value + STRINGS[9] + stringList);

        // Starts at FALSE. A null element or an undetermined comparison downgrades the result to
        // null, but a later match still breaks out with TRUE.
        Boolean anyListItemIsTrue = Boolean.FALSE;
        for (Object listItem : stringList)
        {
            if (listItem == null)
            {
                anyListItemIsTrue = null;
                Logger.verbose(Condition.TAG, STRINGS[10] + value + STRINGS[12]);
                continue;
            }
            // A fast identity-of-value check. When it misses, the full comparison below applies
            // number coercion and case-insensitive string equality: value "A" against element "a"
            // fails equals but matches through compareValues.
            if (value.equals(listItem))
            {
                anyListItemIsTrue = Boolean.TRUE;
                Logger.verbose(Condition.TAG, STRINGS[14] + value + STRINGS[16] + listItem);
                break;
            }
            Boolean partialResult = compareValues(value, Operator.EQUALS, listItem, isVersion);
            if (partialResult == null)
            {
                anyListItemIsTrue = null;
            } else if (partialResult)
            {
                anyListItemIsTrue = Boolean.TRUE;
                break;
            }
        }

        // For example, ["b", null] with value "a" is undetermined under both list operators. An
        // empty list gives FALSE, so IN_LIST is false and NOT_IN_LIST is true.
        if (anyListItemIsTrue == null)
        {
            return null;
        }
        if (operator == Operator.NOT_IN_LIST)
        {
            return !anyListItemIsTrue;
        } else if (operator == Operator.IN_LIST)
        {
            return anyListItemIsTrue;
        } else
        {
            return null;
        }
    }

    private Boolean evaluateSet(Object value)
    {
        if (this.valueType != ValueType.SET)
        {
            throw new IllegalStateException();
        }
        if (this.value == null)
        {
            return null;
        }
        Set<Object> stringSet = (Set<Object>) this.value;
        if (value == null)
        {
            Logger.debug(Condition.TAG, STRINGS[41]);
            return null;
        }
        Logger.verbose(Condition.TAG, STRINGS[40] + Condition.operatorName(this.operator) + STRINGS[38] + value + STRINGS[39] + stringSet);

        // The runtime value must be a Set, otherwise the cast throws ClassCastException. The
        // result is true when the two sets share any element by equals, so an empty set on either
        // side gives false.
        Set<Object> left = (Set<Object>) value;
        Set<Object> right = stringSet;
        HashSet<Object> intersection = new HashSet<>(right);
        intersection.retainAll(left);
        return new Boolean(!intersection.isEmpty());
    }

    private Boolean evaluateMap(Object value)
    {
        if (this.valueType != ValueType.MAP)
        {
            throw new IllegalStateException();
        }
        if (operator != Operator.MATCHES_MAP)
        {
            Logger.severe(Condition.TAG, STRINGS[7] + this.operator);
            return null;
        }
        if (this.value == null)
        {
            return null;
        }
        Map<String, Object> valueMap = (Map<String, Object>) this.value;
        // The runtime value must be a List of maps. Each one is wrapped in an AttributeMap and
        // checked against the operand.
        List<Map<String, Object>> left = (List<Map<String, Object>>) value;
        if (value == null)
        {
            Logger.debug(Condition.TAG, STRINGS[8]);
            return null;
        }

        Logger.verbose(Condition.TAG, STRINGS[4] + Condition.operatorName(operator) + STRINGS[5] + value + STRINGS[6] + valueMap);

        AttributeMap right = new AttributeMap(valueMap);
        for (Map<String, Object> leftMap : left)
        {
            AttributeMap leftAttrMap = new AttributeMap(leftMap);
            // A non-negative countMatches result counts as a match, and the first matching map
            // decides true. An empty list gives false.
            if (right.countMatches(leftAttrMap, new EmptyValueLookup()) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    private Boolean evaluateCompound(ExperimentSnapshot ctx)
    {
        if (this.valueType != ValueType.COMPOUND)
        {
            throw new IllegalStateException();
        }
        if (value == null)
        {
            return null;
        }
        // The children were parsed by fromJson, and unparseable ones are stored as null.
        List<Condition> conds = (List<Condition>) value;

        if (conds.size() < 1)
        {
            Logger.info(TAG, STRINGS[53]);
            return null;
        }

        // A false child short-circuits to false, even after earlier null children, and later
        // children are not evaluated. Otherwise any null child makes the result null. For example,
        // [true, null, false] gives false and [true, null] gives null.
        if (operator == Operator.AND)
        {
            Boolean result = true;
            for (Condition condition : conds)
            {
                if (condition == null)
                {
                    result = null;
                } else
                {
                    Boolean conditionResult = condition.evaluate(ctx);
                    if (conditionResult == null)
                    {
                        result = null;
                    } else if (!conditionResult)
                    {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        } else if (operator == Operator.OR)
        {
            Boolean result = false;
            for (Condition condition : conds)
            {
                if (condition == null)
                {
                    result = null;
                } else
                {
                    Boolean conditionResult = condition.evaluate(ctx);
                    if (conditionResult == null)
                    {
                        result = null;
                    } else if (conditionResult)
                    {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        } else if (operator == Operator.NOT)
        {
            // NOT needs exactly one child. Negation keeps an undetermined child undetermined.
            if (conds.size() != 1)
            {
                Logger.warn(TAG, STRINGS[51]);
                return null;
            }
            Condition condition = conds.get(0);
            if (condition == null)
            {
                return null;
            }
            Boolean result = condition.evaluate(ctx);
            if (result == null)
            {
                return null;
            } else
            {
                return !result;
            }
        } else if (operator == Operator.IS_INDETERMINATE || operator == Operator.IS_DETERMINATE)
        {
            if (conds.size() != 1)
            {
                Logger.warn(TAG, STRINGS[50] + Condition.operatorName(operator) + STRINGS[52]);
                return null;
            }

            Condition condition = conds.get(0);
            if (condition == null)
            {
                return operator == Operator.IS_INDETERMINATE;
            } else
            {
                Boolean result = condition.evaluate(ctx);
                if (result == null)
                {
                    return operator == Operator.IS_INDETERMINATE;
                } else
                {
                    return operator != Operator.IS_INDETERMINATE;
                }
            }
        } else
        {
            return null;
        }
    }

    /**
     * The operand is the attribute name. IS_NULL is true both when the key is absent and when it
     * maps to null, while EXISTS tests only containsKey. VALID_OPERATOR and INVALID_OPERATOR test
     * whether the operand text parses as an operator name, and a failed parse also logs a severe
     * message.
     */
    private Boolean evaluateValue(AttributeStore attributeSource)
    {
        if (value != null && value instanceof String)
        {
            if (operator == Operator.IS_NULL)
            {
                return lookupValue((String) value, attributeSource) == null;
            } else if (operator == Operator.IS_NOT_NULL)
            {
                return lookupValue((String) value, attributeSource) != null;
            } else if (operator == Operator.EXISTS)
            {
                return checkPresent((String) value, attributeSource);
            } else if (operator == Operator.NOT_EXISTS)
            {
                return !checkPresent((String) value, attributeSource);
            } else if (operator == Operator.VALID_OPERATOR)
            {
                return parseOperator((String) value) != Operator.UNKNOWN;
            } else if (operator == Operator.INVALID_OPERATOR)
            {
                return parseOperator((String) value) == Operator.UNKNOWN;
            } else
            {

                Logger.error(TAG, STRINGS[35] + operatorName(operator));
                return null;
            }
        } else
        {
            // Without a String name there is nothing to look up. IS_NULL, NOT_EXISTS and
            // INVALID_OPERATOR are true, and IS_NOT_NULL, EXISTS and VALID_OPERATOR are false.
            if (operator == Operator.IS_NULL || operator == Operator.NOT_EXISTS || operator == Operator.INVALID_OPERATOR)
            {
                return Boolean.TRUE;
            } else if (operator != Operator.IS_NOT_NULL && operator != Operator.EXISTS && operator != Operator.VALID_OPERATOR)
            {
                Logger.error(TAG, STRINGS[36] + operatorName(operator));
                return null;
            } else
            {
                return Boolean.FALSE;
            }
        }
    }

    /**
     * A null result calls reportMissing on the source. Both evaluate and toJsonWithValue resolve,
     * so each call can report again. Callers guard against the throwing branch by checking the
     * shape first.
     */
    private Object resolveValue(ExperimentSnapshot ctx)
    {
        if (valueType == ValueType.SINGLE || valueType == ValueType.LIST
                || valueType == ValueType.MAP || valueType == ValueType.SET)
        {
            Object rv = valueSource.resolve(ctx);
            if (rv == null)
            {
                valueSource.reportMissing();
            }
            return rv;
        }
        throw new IllegalStateException(STRINGS[20]);
    }

    private static Object lookupValue(String key, AttributeStore attributeSource)
    {
        // Absent keys return null without calling getValue. A RuntimeException from getValue is
        // logged and also returns null, so IS_NULL is true for an attribute that fails to load.
        if (!Condition.checkPresent(key, attributeSource))
        {
            return null;
        }
        try
        {
            Object obj = attributeSource.getValue(key);
            if (obj == null)
            {
                Logger.info(Condition.TAG, STRINGS[44] + key);
            }
            return obj;
        } catch (RuntimeException e)
        {
            Logger.exception(Condition.TAG, STRINGS[45] + key, e);
            Logger.info(Condition.TAG, STRINGS[46] + key);
            return null;
        }
    }

    private static boolean checkPresent(String key, AttributeStore attributeSource)
    {
        boolean exists = attributeSource.containsKey(key);
        if (!exists)
        {
            Logger.info(Condition.TAG, STRINGS[47] + key + STRINGS[48]);
        }
        return exists;
    }

    static Operator parseOperator(String string)
    {
        // Shared by fromJson and the VALID_OPERATOR and INVALID_OPERATOR checks, so both log the
        // same severe message for unknown names.
        Operator op = Operator.fromString(string);
        if (op == Operator.UNKNOWN)
        {
            Logger.severe(Condition.TAG, STRINGS[71] + string + STRINGS[72]);
        }
        return op;
    }

    static String operatorName(Operator op)
    {
        // UNKNOWN is logged but still returns its toString, so serialization and logging carry on.
        if (op == Operator.UNKNOWN)
        {
            Logger.error(Condition.TAG, STRINGS[1] + op + STRINGS[0]);
        }
        return op.toString();
    }

    static ValueType typeOf(Operator op)
    {
        // An operator missing from operatorTypes gives UNKNOWN, which evaluate answers with null.
        if (operatorTypes.containsKey(op))
        {
            return operatorTypes.get(op);
        }
        Logger.error(Condition.TAG, STRINGS[2] + op + STRINGS[3]);
        return ValueType.UNKNOWN;
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded)
    {
        // Each char is XORed with a key that cycles through five values by position. For example,
        // index 7 uses slot 7 % 5 = 2, key 108. The result is interned, so equal decoded strings
        // share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original throwable, checked or not,
        // propagates unchanged. The RuntimeException return type lets callers write "throw
        // sneakyThrow(t)", although the method never returns.
        throw (T) thrown;
    }
}
