package com.valnetra.gi_agent.acc_dbutils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utils
 */
public class CommonUtils {

    private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * Utility method to return a default value if obj is null
     *
     * @param obj          the object
     * @param defaultValue the default value
     * @param <T>          the object type
     * @return the object or default value if obj is null
     */
    public static <T> T getOrElse(T obj, T defaultValue) {
        return obj == null ? defaultValue : obj;
    }

    /**
     * Convert all enum values  into String comma separated values
     *
     * @param enumm the enum
     * @return converted String
     */
    public static String convertEnumValuesToCommaSeparatedString(Class enumm) {
        if (!enumm.isEnum()) {
            throw new IllegalArgumentException("The class " + enumm + " is not enum");
        }
        String result = "";
        Object[] list = enumm.getEnumConstants();
        for (Object currValue : list) {
            result += currValue.toString() + ",";
        }

        // An enum with no constants leaves result empty, so this substring throws
        // StringIndexOutOfBoundsException. Otherwise it drops the trailing comma: constants A and
        // B build "A,B," and return "A,B".
        result = result.substring(0, result.length() - 1);

        return result;
    }


    /**
     * Stream Predicate based in key which is retrieved byt keyExtractor function
     *
     * @param keyExtractor function to get object uniquely identified  key from the streamed object
     * @param <T>          the object type
     * @return Predicate  that using used in stream
     */

    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {

        // The seen set belongs to the returned predicate, so reusing one predicate across streams
        // keeps keys from earlier streams. A concurrent set lets parallel streams use it. The
        // first element for each key passes. ConcurrentHashMap rejects null keys, so a null key
        // throws NullPointerException.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Close AutoCloseable resources
     *
     * @param autoCloseables the autoCloseables
     */
    public static void close(AutoCloseable... autoCloseables) {
        // A null array and null elements are skipped. A failing close is only logged, and the loop
        // goes on so the remaining resources still get closed.
        if (null != autoCloseables) {
            for (AutoCloseable c : autoCloseables) {
                if (null != c) {
                    try {
                        c.close();
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.getStackTrace(e));
                    }
                }
            }
        }
    }

    private CommonUtils() {
    }
}
