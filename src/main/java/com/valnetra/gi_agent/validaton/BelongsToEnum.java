/*
 * Bean Validation constraint for text fields and parameters: initialize merges the enum classes of
 * both attributes into one array, and isValid accepts a value equal to any constant name among
 * them.
 */
package com.valnetra.gi_agent.validaton;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The value must be the name of a constant of one of the given enums; null is accepted.
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = BelongsToEnum.Validator.class)
public @interface BelongsToEnum {

    Class<? extends Enum<?>>[] enumClass() default {};

    // Merged with enumClass, so either attribute or both may list enums.
    Class<? extends Enum<?>>[] enumClasses() default {};

    String message();

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<BelongsToEnum, CharSequence> {

        private Class<? extends Enum<?>>[] enums;

        @Override
        public void initialize(BelongsToEnum annotation) {
            enums = Stream.concat(Arrays.stream(annotation.enumClass()), Arrays.stream(annotation.enumClasses()))
                    .toArray(Class[]::new);
        }

        /**
         * The comparison is exact and case-sensitive: with SourceDatabaseType listed, "GI_LIVE"
         * passes while "gi_live" and "GI_LIVE " fail; if neither attribute lists an enum, every
         * non-null value fails.
         */
        @Override
        public boolean isValid(CharSequence value, ConstraintValidatorContext context) {
            return value == null || Arrays.stream(enums)
                    .flatMap(enumClass -> Arrays.stream(enumClass.getEnumConstants()))
                    .anyMatch(constant -> constant.name().contentEquals(value));
        }
    }
}
